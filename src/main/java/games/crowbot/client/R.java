package games.crowbot.client;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int crowbot_icon = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int CrowBotTheme = 0x7f090000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0b0000;
        public static int native_update_paths = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0002;
    }
}

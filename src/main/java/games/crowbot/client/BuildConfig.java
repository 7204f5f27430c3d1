package games.crowbot.client;

public final class BuildConfig {
  public static final String INSTALLATION_ID = "04dc1eb7298684084e8d35d6";
  public static final String APPLICATION_ID = "games.crowbot.android.i04dc1eb7298684084e8d35d6";
  public static final String APP_DISPLAY_NAME = "CrowBot";
  public static final String INSTALLATION_MODE = "hosted";
  public static final String INSTALLATION_ORIGIN = "https://hub.example";
  public static final boolean ALLOW_LOOPBACK = false;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.47";
  public static final int VERSION_CODE = 48;
}

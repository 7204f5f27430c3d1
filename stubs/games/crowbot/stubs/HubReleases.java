// Stand-in for the hub's Android releases (https://hub.example), which can't be had here: one APK
// published as the current release. GET /crowbot-android-release.json describes it
// (crowbot-android-release/v1, with bytes and sha256 computed from the file) and GET
// /downloads/CrowBot-Android-<version>.apk serves the file. Routed on HubStandIn.
package games.crowbot.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class HubReleases {
    private static final String RELEASE = "/crowbot-android-release.json";
    /** The file served at the published path; described once, at publish. */
    private static volatile byte[] served;

    private HubReleases() {
    }

    /** Publishes apk as the hub's release version/versionCode, described from the file itself. */
    public static void publish(String version, long versionCode, byte[] apk) throws Exception {
        String path = "/downloads/CrowBot-Android-" + version + ".apk";
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
            sha256.append(String.format("%02x", b & 0xff));
        }
        byte[] release = String.format("{\"schema\":\"crowbot-android-release/v1\",\"version\":\"%s\","
                + "\"versionCode\":%d,\"apk\":\"%s\",\"bytes\":%d,\"sha256\":\"%s\"}",
                version, versionCode, path, apk.length, sha256).getBytes(StandardCharsets.UTF_8);
        served = apk.clone();
        HubStandIn.route(RELEASE, exchange -> send(exchange, RELEASE, "application/json", release));
        HubStandIn.route(path, exchange ->
                send(exchange, path, "application/vnd.android.package-archive", served));
    }

    /** The file at the published path changes on the hub; its release description stays. */
    public static void replaceFile(byte[] apk) {
        served = apk.clone();
    }

    /** GET of exactly the routed path; anything below it is not found. */
    private static void send(HttpExchange exchange, String path, String type, byte[] body)
            throws IOException {
        try {
            if (!path.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }
}

// Stand-in for the hub's account service (https://hub.example), which can't be had here: the
// native-app sign-in that NativeAccountHandoff runs. The authorize page, opened in the browser,
// signs a new account in and redirects to the app's loopback callback with a one-time code bound
// to the PKCE challenge and the redirect URI; the exchange checks the verifier against that
// challenge, opens a session and sets its two cookies; the session check answers the account of
// the session those cookies name. Served on HubStandIn's HTTPS server.
package games.crowbot.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class HubAccounts {
    static final String BROWSER = "crowbot_session", ACCOUNT = "crowbot_account_session";
    static final String ATTRIBUTES = "; Path=/; HttpOnly; Secure; SameSite=Lax";

    /** A fault of the hub that a test switches on; NONE serves the contract. */
    public enum Fault {
        NONE,
        /** The exchange's cookies carry a Domain attribute. */
        DOMAIN_COOKIE,
        /** The session check rotates the browser cookie with a second Set-Cookie. */
        SECOND_SET_COOKIE,
        /** The exchange answers another account's id than the session's. */
        OTHER_ACCOUNT,
        /** The exchange answers only after the app's 15-second read timeout. */
        SLOW_EXCHANGE
    }

    public static volatile Fault fault = Fault.NONE;

    private record Grant(String challenge, String redirectUri, String account) {}

    /** One-time codes, and sessions by "browser;account" cookie values. */
    private static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private HubAccounts() {
    }

    /** Routes the account paths to this stand-in, with no fault. */
    public static void install() {
        fault = Fault.NONE;
        HubStandIn.route("/account-native-authorize.html", HubAccounts::authorize);
        HubStandIn.route("/api/account/native-app/exchange", HubAccounts::exchange);
        HubStandIn.route("/api/account/session", HubAccounts::session);
    }

    private static void authorize(HttpExchange http) throws java.io.IOException {
        Map<String, String> query = pairs(http.getRequestURI().getRawQuery(), "&");
        String redirect = query.get("redirect_uri"), challenge = query.get("code_challenge"),
                state = query.get("state");
        if (!"GET".equals(http.getRequestMethod()) || redirect == null
                || !redirect.matches("http://127\\.0\\.0\\.1:\\d{1,5}/callback")
                || !token(challenge) || !token(state)) {
            send(http, 400, new JSONObject(Map.of("ok", false)));
            return;
        }
        // The browser's user signs in as a new account; the code is bound to this request.
        String code = random();
        CODES.put(code, new Grant(challenge, redirect, "acct-" + random().substring(0, 16)));
        http.getResponseHeaders().add("Location", redirect + "?code=" + code + "&state="
                + URLEncoder.encode(state, StandardCharsets.UTF_8));
        send(http, 302, null);
    }

    private static void exchange(HttpExchange http) throws java.io.IOException {
        try {
            if (fault == Fault.SLOW_EXCHANGE) Thread.sleep(16_000);
            JSONObject body = new JSONObject(new String(http.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            Grant grant = "POST".equals(http.getRequestMethod())
                    ? CODES.remove(body.optString("code")) : null;
            if (grant == null || !grant.redirectUri.equals(body.optString("redirectUri"))
                    || !MessageDigest.isEqual(grant.challenge.getBytes(StandardCharsets.US_ASCII),
                            challenge(body.optString("codeVerifier")).getBytes(StandardCharsets.US_ASCII))) {
                send(http, 400, new JSONObject(Map.of("ok", false)));
                return;
            }
            String browser = random(), account = random();
            SESSIONS.put(browser + ";" + account, grant.account);
            String domain = fault == Fault.DOMAIN_COOKIE ? "; Domain=hub.example" : "";
            http.getResponseHeaders().add("Set-Cookie", BROWSER + "=" + browser + ATTRIBUTES + domain);
            http.getResponseHeaders().add("Set-Cookie", ACCOUNT + "=" + account + ATTRIBUTES + domain);
            send(http, 200, new JSONObject(Map.of("ok", true, "accountId",
                    fault == Fault.OTHER_ACCOUNT ? "acct-" + random().substring(0, 16) : grant.account)));
        } catch (Exception malformed) {
            send(http, 400, new JSONObject(Map.of("ok", false)));
        }
    }

    private static void session(HttpExchange http) throws java.io.IOException {
        String header = http.getRequestHeaders().getFirst("Cookie");
        Map<String, String> cookies = pairs(header, ";");
        String key = cookies.get(BROWSER) + ";" + cookies.get(ACCOUNT);
        String account = "GET".equals(http.getRequestMethod()) ? SESSIONS.get(key) : null;
        if (account == null) {
            send(http, 401, new JSONObject(Map.of("authenticated", false)));
            return;
        }
        if (fault == Fault.SECOND_SET_COOKIE) {
            String browser = random();
            SESSIONS.remove(key);
            SESSIONS.put(browser + ";" + cookies.get(ACCOUNT), account);
            http.getResponseHeaders().add("Set-Cookie", BROWSER + "=" + browser + ATTRIBUTES);
        }
        send(http, 200, new JSONObject(Map.of("authenticated", true,
                "account", new JSONObject(Map.of("id", account)))));
    }

    private static void send(HttpExchange http, int status, JSONObject body) throws java.io.IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) http.getResponseHeaders().add("Content-Type", "application/json");
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> pairs(String text, String separator) {
        Map<String, String> result = new HashMap<>();
        if (text == null) return result;
        for (String pair : text.split(separator)) {
            int equals = pair.indexOf('=');
            if (equals > 0) result.put(URLDecoder.decode(pair.substring(0, equals).trim(), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1).trim(), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static boolean token(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String challenge(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                .getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }
}

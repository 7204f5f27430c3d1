package games.crowbot.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.CookieManager;

import androidx.webkit.CookieManagerCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Instance state is guarded by the instance monitor, and the two static maps are guarded by
 * ACTIVE_INSTALLATIONS. beginWhenIdle acquires the static lock while holding the instance lock,
 * while finish releases the barrier only after leaving it.
 */
public final class NativeAccountHandoff {
    /**
     * If a handoff for the same id holds the barrier, onIdle is queued and re-posted on release.
     * Otherwise a check is posted, so onIdle never runs inline on the caller's stack.
     */
    public static void awaitIdle(InstallationPolicy policy, Handler main, Runnable onIdle) {
        if (policy == null || main == null || onIdle == null) throw new IllegalArgumentException("Idle barrier arguments are required");
        synchronized (ACTIVE_INSTALLATIONS) {
            if (ACTIVE_INSTALLATIONS.containsKey(policy.id)) {
                IDLE_WAITERS.computeIfAbsent(policy.id, key -> new ArrayList<>()).add(new IdleWaiter(main, onIdle));
                return;
            }
        }
        // The posted check tests the barrier again, because another handoff may acquire it between
        // this post and the moment it runs.
        main.post(() -> runWhenIdle(policy.id, main, onIdle));
    }

    /**
     * Runs on the waiter's own handler. If the barrier was taken again since the post, the waiter
     * is queued again, so onIdle runs only when no holder is present at the moment of the check.
     */
    private static void runWhenIdle(String id, Handler main, Runnable onIdle) {
        synchronized (ACTIVE_INSTALLATIONS) {
            if (ACTIVE_INSTALLATIONS.containsKey(id)) {
                IDLE_WAITERS.computeIfAbsent(id, key -> new ArrayList<>()).add(new IdleWaiter(main, onIdle));
                return;
            }
        }
        onIdle.run();
    }

    /**
     * Test-and-set under the map lock. false means another instance already holds this id.
     */
    private static boolean acquireBarrier(String id) {
        synchronized (ACTIVE_INSTALLATIONS) {
            if (ACTIVE_INSTALLATIONS.containsKey(id)) return false;
            ACTIVE_INSTALLATIONS.put(id, Boolean.TRUE);
            return true;
        }
    }

    /**
     * Removes the holder and takes all queued waiters in one locked step, then posts them outside
     * the lock. Each waiter rechecks through runWhenIdle, so if the first one to run acquires the
     * barrier again, the others queue again.
     */
    private static void releaseBarrier(String id) {
        List<IdleWaiter> waiters;
        synchronized (ACTIVE_INSTALLATIONS) {
            ACTIVE_INSTALLATIONS.remove(id);
            waiters = IDLE_WAITERS.remove(id);
        }
        if (waiters == null) return;
        for (IdleWaiter waiter : waiters) {
            waiter.main.post(() -> runWhenIdle(id, waiter.main, waiter.onIdle));
        }
    }

    /**
     * Every outcome is delivered by a post to the main Handler. onRecoveryRequired falls back to
     * onError, so a listener that does not override it still hears about the failure.
     */
    public interface Listener {
        void onOpenBrowser(String url);
        void onComplete();
        void onError(String message);
        default void onCancelled() {}
        default void onRecoveryRequired(String message) { onError(message); }
    }

    private static final String RECOVERY_PREFERENCES = "crowbot_native_account_handoff";
    /**
     * The stored key is this prefix plus the policy id, so each installation keeps its own pending
     * flag.
     */
    private static final String RECOVERY_PREFIX = "cookie_transaction_pending_";

    /**
     * Reports true while a cookie commit has marked the flag and nothing has cleared it since. The
     * flag is cleared only when clearRecoveryAfter allows it and the clearing write succeeds.
     */
    public static boolean needsRecovery(InstallationPolicy policy, Context context) {
        if (policy == null || context == null) {
            throw new IllegalArgumentException("Recovery arguments are required");
        }
        return recoveryPreferences(context).getBoolean(RECOVERY_PREFIX + policy.id, false);
    }

    private static SharedPreferences recoveryPreferences(Context context) {
        // Always goes through the application context, so any Context passed in reads the same
        // private preferences file.
        return context.getApplicationContext()
                .getSharedPreferences(RECOVERY_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Uses commit() rather than apply(), so the caller learns synchronously whether the flag was
     * persisted. Without a context there is nowhere to store it, so the method reports success and
     * the commit is allowed to go ahead.
     */
    private boolean setRecoveryPending(boolean pending) {
        Context context = appContext;
        if (context == null) return true;
        return recoveryPreferences(context)
                .edit()
                .putBoolean(RECOVERY_PREFIX + policy.id, pending)
                .commit();
    }

    private static final class IdleWaiter {
        final Handler main;
        final Runnable onIdle;

        IdleWaiter(Handler main, Runnable onIdle) {
            this.main = main;
            this.onIdle = onIdle;
        }
    }

    /**
     * Signals from commitCookies to connect: the first leads to onCancelled, the second to
     * onRecoveryRequired.
     */
    private static final class CookieCancelledException extends Exception {}
    private static final class CookieRecoveryException extends Exception {}

    /**
     * Shared by all instances. ACTIVE_INSTALLATIONS is used as a set of ids that currently hold
     * the barrier, and IDLE_WAITERS holds the callbacks to re-post for each id, in insertion
     * order.
     */
    private static final Map<String, List<IdleWaiter>> IDLE_WAITERS = new LinkedHashMap<>();
    private static final Map<String, Boolean> ACTIVE_INSTALLATIONS = new LinkedHashMap<>();

    private final InstallationPolicy policy;
    private final Handler main;
    private final Listener listener;
    private final Context appContext;
    /**
     * Incremented by each start, so the first attempt is 1. Workers and posted callbacks capture
     * it, and any mismatch marks them as stale.
     */
    private long generation;
    /**
     * Set to the generation whose cookies were committed. From then on, cancel() returns at once
     * because the account session has already been replaced. -1 never matches a started
     * generation.
     */
    private long committedGeneration = -1;
    private boolean running;
    private boolean cancelRequested;
    /**
     * true only when this instance acquired the barrier, so finish releases it only in that case
     * and releases it only once.
     */
    private boolean barrierHeld;
    /**
     * Resources published for cancel() so it can close them from another thread and unblock the
     * worker. finish clears them.
     */
    private ServerSocket server;
    private Socket activeSocket;
    private HttpURLConnection activeConnection;
    private CookieCommitTransaction cookieTransaction;

    public NativeAccountHandoff(InstallationPolicy policy, Handler main, Listener listener) {
        this(policy, main, listener, null);
    }

    /**
     * The context is optional. Without it, setRecoveryPending stores nothing and commitCookies
     * treats no earlier recovery as pending.
     */
    public NativeAccountHandoff(InstallationPolicy policy, Handler main, Listener listener, Context context) {
        this.policy = policy;
        this.main = main;
        this.listener = listener;
        this.appContext = context == null ? null : context.getApplicationContext();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * The worker's single test for going on. It turns false after cancel, after finish, or once a
     * newer start has changed the generation.
     */
    private synchronized boolean active(long expected) {
        return running && generation == expected && !cancelRequested;
    }

    /**
     * Does nothing while an attempt is running. Once cancel() has finished an attempt, a new start
     * can begin even if the old worker has not yet exited, because that worker's generation checks
     * now fail.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        cancelRequested = false;
        committedGeneration = -1;
        long expected = ++generation;
        beginWhenIdle(expected);
    }

    /**
     * Checks again that the generation was neither replaced nor cancelled while it waited. If the
     * barrier is busy, it retries through awaitIdle on the main Handler. Network work runs on a
     * daemon thread, never on the main thread.
     */
    private void beginWhenIdle(long expected) {
        synchronized (this) {
            if (generation != expected || !running || cancelRequested) return;
            if (!acquireBarrier(policy.id)) {
                awaitIdle(policy, main, () -> beginWhenIdle(expected));
                return;
            }
            barrierHeld = true;
        }
        Thread worker = new Thread(() -> connect(expected), "CrowBot account connection");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Takes the resources under the lock and closes them outside it, which makes a blocked accept,
     * read or HTTP call in the worker throw. While a cookie transaction is open, the worker
     * finishes the attempt according to the transaction's outcome, so a half-written store is not
     * reported as cancelled. Otherwise the attempt is finished as cancelled at once.
     */
    public void cancel() {
        long expected;
        CookieCommitTransaction transaction;
        ServerSocket serverToClose;
        Socket socketToClose;
        HttpURLConnection connectionToClose;
        synchronized (this) {
            if (!running || committedGeneration == generation) return;
            expected = generation;
            cancelRequested = true;
            transaction = cookieTransaction;
            serverToClose = server;
            socketToClose = activeSocket;
            connectionToClose = activeConnection;
        }
        if (transaction != null) transaction.cancel();
        if (serverToClose != null) try { serverToClose.close(); } catch (Exception ignored) {}
        if (socketToClose != null) try { socketToClose.close(); } catch (Exception ignored) {}
        if (connectionToClose != null) connectionToClose.disconnect();
        if (transaction == null) {
            finishCancelled(expected);
        }
    }

    /**
     * 32 random bytes encode to 43 base64url characters without padding, which is the exact length
     * callbackCode requires for state. The same method produces the verifier.
     */
    private static String token() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The challenge is the base64url form, without padding, of the SHA-256 digest of the
     * verifier's UTF-8 bytes. The 32-byte digest encodes to 43 characters.
     */
    static String challenge(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
    }

    static String callbackCode(String target, String host, String origin, int port, String expectedState) {
        String expectedHost = "127.0.0.1:" + port;
        if (origin != null || !host.equals(expectedHost) || target.length() > 2048 || !target.startsWith("/callback?")) return null;
        try {
            URI uri = new URI(target);
            Map<String, String> params;
            // state is compared with MessageDigest.isEqual rather than String.equals, which avoids
            // timing that depends on how many leading characters match.
            if (!"/callback".equals(uri.getRawPath()) || uri.getRawFragment() != null || uri.isAbsolute() ||
                    (params = InstallationPolicy.query(uri)) == null || params.size() != 2 ||
                    !InstallationPolicy.token(params.get("code"), 43, 43) ||
                    !InstallationPolicy.token(params.get("state"), 43, 43) ||
                    !MessageDigest.isEqual(expectedState.getBytes(StandardCharsets.UTF_8),
                            params.get("state").getBytes(StandardCharsets.UTF_8))) return null;
            return params.get("code");
        } catch (Exception ignored) {
            return null;
        }
    }

    private void connect(long expected) {
        // Port 0 lets the system choose a free port, and the address is fixed to IPv4 loopback.
        // try-with-resources closes the listener on every exit path.
        try (ServerSocket serverSocket = new ServerSocket(0, 8, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}))) {
            synchronized (this) {
                // A cancel between beginWhenIdle and this point ends the worker here. cancel() has
                // already finished the attempt, so nothing more is reported.
                if (!active(expected)) return;
                server = serverSocket;
            }
            int port = serverSocket.getLocalPort();
            // accept wakes every second, so the loop notices a cancel or the deadline even when
            // nothing connects.
            serverSocket.setSoTimeout(1000);
            String verifier = token(), state = token();
            String redirectUri = "http://127.0.0.1:" + port + "/callback";
            String url = policy.authorizationUrl(port, challenge(verifier), state);
            main.post(() -> {
                // The browser opens only if the attempt is still current when the post runs on the
                // main thread.
                if (active(expected)) listener.onOpenBrowser(url);
            });
            // The same five-minute deadline also limits header reading in requestHeaders.
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
            boolean completed = false;
            // A bad request gets a 400 reply and the loop goes on listening. Only a request that
            // yields a code leaves the loop through the exchange.
            while (active(expected) && System.nanoTime() < deadline) {
                Socket accepted;
                try {
                    accepted = serverSocket.accept();
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                // Each connection serves one request and is then closed. There is no keep-alive.
                try (Socket socket = accepted) {
                    synchronized (this) {
                        if (!active(expected)) return;
                        // Published so that cancel() can close a socket the worker is blocked
                        // reading.
                        activeSocket = socket;
                    }
                    // A stalled client raises SocketTimeoutException after 3 seconds. The handler
                    // below then drops only that connection.
                    socket.setSoTimeout(3000);
                    if (!socket.getInetAddress().isLoopbackAddress()) {
                        reply(socket, 400, "Invalid connection.");
                        continue;
                    }
                    String code = null;
                    try {
                        // The first line is the request line, for example "GET /callback?…
                        // HTTP/1.1", which splits into exactly three parts.
                        String[] lines = requestHeaders(socket.getInputStream(), deadline).split("\r\n");
                        String[] request = lines[0].split(" ");
                        String host = null, origin = null;
                        boolean malformedHeader = false;
                        // A non-empty line without a colon at index 1 or later marks the request
                        // malformed. Header names compare case-insensitively, and a second Host
                        // line also marks it malformed. Origin is only recorded, since
                        // callbackCode rejects any value.
                        for (int i = 1; i < lines.length; i++) {
                            int colon = lines[i].indexOf(':');
                            if (colon <= 0) {
                                if (!lines[i].isEmpty()) malformedHeader = true;
                                continue;
                            }
                            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
                            String value = lines[i].substring(colon + 1).trim();
                            if (name.equals("host")) {
                                if (host != null) malformedHeader = true;
                                host = value;
                            }
                            if (name.equals("origin")) origin = value;
                        }
                        if (!malformedHeader && host != null && request.length == 3 && request[0].equals("GET"))
                            code = callbackCode(request[1], host, origin, port, state);
                    } catch (IllegalArgumentException ignored) {
                        reply(socket, 400, "Invalid callback.");
                        continue;
                    }
                    if (code == null) {
                        reply(socket, 400, "This request does not match the CrowBot account connection.");
                        continue;
                    }
                    // A cancel during parsing ends the worker without a reply, and
                    // try-with-resources closes the socket.
                    if (!active(expected)) return;
                    try {
                        exchange(code, verifier, redirectUri, expected);
                    } catch (Exception exception) {
                        // A code is tried once: a failed exchange answers the browser and ends the
                        // whole attempt instead of listening for another callback. A browser that
                        // has gone does not replace the exchange's own failure, and a timed-out
                        // hub call is not taken for a stalled callback below.
                        try {
                            reply(socket, 400, "CrowBot could not verify the connection. Return to the app and check your account.");
                        } catch (Exception ignored) {
                        }
                        if (exception instanceof SocketTimeoutException) throw new IOException(exception);
                        throw exception;
                    }
                    try {
                        // The cookies are already committed at this point, so a failure to reach
                        // the browser does not undo success.
                        reply(socket, 200, "CrowBot is connected. Return to the Android app.");
                    } catch (Exception ignored) {
                    }
                    completed = true;
                    break;
                } catch (SocketTimeoutException ignored) {
                    // A stalled callback only drops its own connection; keep listening
                } finally {
                    synchronized (this) {
                        // Cleared only for this generation, so a socket published by a newer
                        // attempt is left in place.
                        if (generation == expected) activeSocket = null;
                    }
                }
            }
            // Reaching here while still active means the deadline passed. The "expired" message is
            // matched below to choose the text shown. If the loop ended because the attempt became
            // inactive, control falls through to the checks after the try.
            if (active(expected) && !completed) throw new IllegalStateException("expired");
        } catch (Exception exception) {
            synchronized (this) {
                // Failures from a replaced or finished attempt are dropped.
                if (generation != expected || !running) return;
            }
            // Checked before cancellation, so a cookie store that may be half-written is reported
            // even if the user also cancelled.
            if (exception instanceof CookieRecoveryException) {
                finishRecoveryRequired(expected, "CrowBot could not restore the previous account session. Close the app and verify the account before continuing.");
                return;
            }
            synchronized (this) {
                // Closing sockets during cancel makes the worker throw, so a requested cancel is
                // reported as cancelled rather than as an error.
                if (cancelRequested || exception instanceof CookieCancelledException) {
                    finishCancelled(expected);
                    return;
                }
            }
            // Every exception other than "expired" collapses into one generic message.
            String message = "expired".equals(exception.getMessage()) ? "The account connection expired. Start it again from CrowBot." : "CrowBot could not verify the account connection. Check the installation and try again.";
            finishError(expected, message);
            return;
        }
        // Reached after a completed exchange, or after the loop ended because the attempt became
        // inactive. A commit resets cancelRequested, so a completed attempt reports success here.
        synchronized (this) {
            if (generation != expected || !running) return;
            if (cancelRequested) {
                finishCancelled(expected);
                return;
            }
        }
        finishComplete(expected);
    }

    private void finishComplete(long expected) {
        finish(expected, listener::onComplete);
    }

    private void finishCancelled(long expected) {
        finish(expected, listener::onCancelled);
    }

    private void finishError(long expected, String message) {
        finish(expected, () -> listener.onError(message));
    }

    private void finishRecoveryRequired(long expected, String message) {
        finish(expected, () -> listener.onRecoveryRequired(message));
    }

    /**
     * Runs at most once per generation: the first caller sets running to false under the lock, and
     * later callers return. The barrier is released after leaving the instance lock. The posted
     * callback checks again and is dropped if start() began a new attempt before it ran.
     */
    private void finish(long expected, Runnable callback) {
        boolean releaseBarrier;
        synchronized (this) {
            if (generation != expected || !running) return;
            running = false;
            server = null;
            activeSocket = null;
            activeConnection = null;
            cookieTransaction = null;
            releaseBarrier = barrierHeld;
            barrierHeld = false;
        }
        if (releaseBarrier) releaseBarrier(policy.id);
        main.post(() -> {
            synchronized (this) {
                if (generation != expected || running) return;
            }
            callback.run();
        });
    }

    /**
     * Reads one byte at a time, so no bytes beyond the header block are consumed. marker keeps the
     * last four bytes in one int, with older bytes shifted out, and equals 0x0D0A0D0A right after
     * the CR LF CR LF that ends the headers. End of stream, 8192 bytes or the deadline without
     * that sequence all count as invalid headers. The deadline is checked only between reads, and
     * the socket timeout bounds each read.
     */
    private static String requestHeaders(InputStream input, long deadline) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int marker = 0;
        while (out.size() < 8192 && System.nanoTime() < deadline) {
            int value = input.read();
            if (value < 0) break;
            out.write(value);
            marker = marker << 8 | value;
            if (marker == 0x0D0A0D0A) return out.toString("US-ASCII");
        }
        throw new IllegalArgumentException("Invalid callback headers");
    }

    /**
     * Any status other than 200 is labelled Bad Request. The body is sent as a fixed-length UTF-8
     * payload with no-store and no-referrer headers, and the connection is then closed.
     */
    private static void reply(Socket socket, int status, String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request") +
                "\r\nContent-Type: text/plain; charset=utf-8\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * A fresh AttemptCookies means only cookies set during this attempt's two calls are used. The
     * exchange must return ok and an accountId of 1 to 128 characters. The session call, which
     * sends the captured cookies, must report the same account id. Any mismatch throws before the
     * WebView cookie store is touched.
     */
    private void exchange(String code, String verifier, String redirectUri, long expected) throws Exception {
        AttemptCookies cookies = new AttemptCookies(policy.origin);
        JSONObject exchange = api("/api/account/native-app/exchange", new JSONObject()
                .put("code", code).put("codeVerifier", verifier).put("redirectUri", redirectUri)
                .put("deviceLabel", "CrowBot Android"), expected, cookies);
        String accountId = exchange.optString("accountId", "");
        if (!exchange.optBoolean("ok") || accountId.isEmpty() || accountId.length() > 128) throw new IllegalArgumentException("Unverified connection");
        JSONObject session = api("/api/account/session", null, expected, cookies);
        if (!session.optBoolean("authenticated") || session.optJSONObject("account") == null ||
                !accountId.equals(session.getJSONObject("account").optString("id"))) throw new IllegalArgumentException("Account mismatch");
        commitCookies(cookies, expected);
    }

    /**
     * Collects the two named session cookies from Set-Cookie headers during one attempt. It keeps
     * the bare values for the request Cookie header and the full header strings for the commit.
     */
    static final class AttemptCookies {
        private static final String BROWSER = "crowbot_session";
        private static final String ACCOUNT = "crowbot_account_session";
        private final Map<String, String> values = new LinkedHashMap<>();
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final boolean secure;

        /**
         * The origin must be https, or http on a loopback host. secure remembers https, and in
         * that case capture requires the Secure attribute.
         */
        AttemptCookies(String origin) {
            URI uri;
            try {
                uri = new URI(origin);
            } catch (Exception exception) {
                throw new IllegalArgumentException("Invalid cookie origin", exception);
            }
            secure = "https".equals(uri.getScheme());
            boolean local = "http".equals(uri.getScheme()) && ("localhost".equals(uri.getHost()) ||
                    "127.0.0.1".equals(uri.getHost()) || "::1".equals(uri.getHost()));
            if (!secure && !local) throw new IllegalArgumentException("Session cookies require HTTPS");
        }

        boolean secure() { return secure; }

        /**
         * Ignores every cookie except the two session names, and checks those strictly. Only one
         * header per name is allowed across both API calls, and the value must pass
         * InstallationPolicy.token with bounds 40 to 64. Path must be exactly "/", HttpOnly is
         * required, and Secure is also required on https. Domain and any unknown attribute are
         * rejected. For example, "crowbot_session=<48 chars>; Path=/; HttpOnly; Secure;
         * SameSite=Lax" is accepted on https, but adding "; Domain=x" rejects it.
         */
        void capture(String header) {
            if (header == null) return;
            int first = header.indexOf(';');
            String pair = (first < 0 ? header : header.substring(0, first)).trim();
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                // A session name with no "=" is rejected, while other bare names are skipped.
                if (BROWSER.equals(pair) || ACCOUNT.equals(pair)) invalid();
                return;
            }
            String name = pair.substring(0, equals).trim();
            if (!BROWSER.equals(name) && !ACCOUNT.equals(name)) return;
            if (header.length() > 4096 || header.indexOf('\r') >= 0 || header.indexOf('\n') >= 0) invalid();
            // The same instance serves both the exchange and the session call, so the session call
            // may not set a cookie again.
            if (headers.containsKey(name)) throw new IllegalArgumentException("Duplicate account session cookie");
            String value = pair.substring(equals + 1).trim();
            if (!InstallationPolicy.token(value, 40, 64)) invalid();
            boolean httpOnly = false, pathValid = false, secureFlag = false;
            Map<String, Boolean> seenAttributes = new LinkedHashMap<>();
            // The -1 limit keeps trailing empty pieces, so a trailing ";" produces an empty
            // attribute, which is invalid.
            String[] parts = header.split(";", -1);
            for (int i = 1; i < parts.length; i++) {
                String attribute = parts[i].trim();
                if (attribute.isEmpty()) invalid();
                int split = attribute.indexOf('=');
                String key = (split < 0 ? attribute : attribute.substring(0, split)).trim().toLowerCase(Locale.ROOT);
                String attributeValue = split < 0 ? "" : attribute.substring(split + 1).trim();
                // Attribute names compare case-insensitively, and a repeated attribute such as two
                // Path entries is invalid.
                if (key.isEmpty() || seenAttributes.put(key, Boolean.TRUE) != null) invalid();
                switch (key) {
                    case "path" -> {
                        pathValid = "/".equals(attributeValue);
                        if (!pathValid) invalid();
                    }
                    case "max-age" -> {
                        try {
                            if (Long.parseLong(attributeValue) <= 0) invalid();
                        } catch (NumberFormatException ignored) {
                            invalid();
                        }
                    }
                    case "expires" -> {
                        try {
                            // Expires must parse as RFC 1123 and lie in the future, and Max-Age
                            // must be positive, so a cookie that is already expired is rejected.
                            if (!ZonedDateTime.parse(attributeValue, DateTimeFormatter.RFC_1123_DATE_TIME)
                                    .isAfter(ZonedDateTime.now())) invalid();
                        } catch (DateTimeParseException ignored) {
                            invalid();
                        }
                    }
                    case "domain" -> invalid();
                    case "httponly" -> {
                        if (split >= 0) invalid();
                        httpOnly = true;
                    }
                    case "secure" -> {
                        if (split >= 0) invalid();
                        secureFlag = true;
                    }
                    case "samesite" -> {
                        if (!"lax".equalsIgnoreCase(attributeValue) && !"strict".equalsIgnoreCase(attributeValue) &&
                                !"none".equalsIgnoreCase(attributeValue)) invalid();
                    }
                    default -> invalid();
                }
            }
            if (!pathValid || !httpOnly || (secure && !secureFlag)) invalid();
            // The maps change only after every check has passed.
            values.put(name, value);
            headers.put(name, header);
        }

        private static void invalid() {
            throw new IllegalArgumentException("Invalid account session cookie");
        }

        /**
         * Always lists the browser cookie before the account cookie. It returns an empty string
         * when neither was captured, and api then sends no Cookie header.
         */
        String requestHeader() {
            StringBuilder output = new StringBuilder();
            for (String name : new String[]{BROWSER, ACCOUNT}) {
                String value = values.get(name);
                if (value == null) continue;
                if (output.length() > 0) output.append("; ");
                output.append(name).append('=').append(value);
            }
            return output.toString();
        }

        /**
         * Both cookies must have been captured. The returned map holds full header strings,
         * attributes included, in a fixed order.
         */
        Map<String, String> commitValues() {
            if (!headers.containsKey(BROWSER) || !headers.containsKey(ACCOUNT)) {
                throw new IllegalStateException("Account service did not return both session cookies");
            }
            Map<String, String> output = new LinkedHashMap<>();
            output.put(BROWSER, headers.get(BROWSER));
            output.put(ACCOUNT, headers.get(ACCOUNT));
            return output;
        }
    }

    /**
     * A null body sends a GET, and otherwise the JSON body is POSTed. The attempt is checked
     * before and after opening, and the connection is published so cancel() can disconnect it.
     * Redirects are not followed, and any status other than 200 is rejected before cookies are
     * read. Set-Cookie values are read from the header map, where the status line's entry has a
     * null key. The body is capped at 65536 bytes, so a reply of 65537 bytes fails.
     */
    private JSONObject api(String path, JSONObject body, long expected, AttemptCookies cookies) throws Exception {
        if (!active(expected)) throw new IllegalStateException("Cancelled");
        HttpURLConnection connection = (HttpURLConnection) new URL(policy.origin + path).openConnection();
        synchronized (this) {
            if (!active(expected)) {
                connection.disconnect();
                throw new IllegalStateException("Cancelled");
            }
            activeConnection = connection;
        }
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            String cookie = cookies.requestHeader();
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("Account service rejected the connection");
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie"))
                    for (String value : entry.getValue()) {
                        if (!active(expected)) {
                            throw new IllegalStateException("Cancelled");
                        }
                        cookies.capture(value);
                    }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (!active(expected) || output.size() + read > 65536) throw new IllegalStateException("Invalid account response");
                    output.write(buffer, 0, read);
                }
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            synchronized (this) {
                // Cleared only if it still refers to this connection. The connection is
                // disconnected either way.
                if (activeConnection == connection) activeConnection = null;
            }
            connection.disconnect();
        }
    }

    /**
     * Runs on the worker thread, starts the transaction on the main Handler and blocks on the
     * latch until the outcome callback runs. The wrapped store passes every call through, except
     * that it persists the recovery flag before the first write. If that persisting fails,
     * beforeFirstWrite throws.
     */
    private void commitCookies(AttemptCookies cookies, long expected) throws Exception {
        Map<String, String> replacement = cookies.commitValues();
        AtomicReference<CookieCommitTransaction.Result> result = new AtomicReference<>();
        // Records whether an earlier attempt left the flag pending, so clearRecoveryAfter can
        // avoid hiding it after this attempt ends without a commit.
        boolean installationRecoveryPending = appContext != null && needsRecovery(policy, appContext);
        AtomicBoolean transactionMarkedPending = new AtomicBoolean(false);
        CountDownLatch done = new CountDownLatch(1);
        CookieManager manager = CookieManager.getInstance();
        CookieCommitTransaction.Store store = cookieStore(policy, manager);
        CookieCommitTransaction transaction = new CookieCommitTransaction(
                new CookieCommitTransaction.Store() {
                    @Override
                    public Map<String, String> snapshot() {
                        return store.snapshot();
                    }

                    @Override
                    public void beforeFirstWrite() {
                        if (!setRecoveryPending(true)) {
                            throw new IllegalStateException("Could not persist account recovery state");
                        }
                        // Set only when a context exists, because without one setRecoveryPending
                        // stored nothing.
                        transactionMarkedPending.set(appContext != null);
                    }

                    @Override
                    public String read() {
                        return store.read();
                    }

                    @Override
                    public void write(String value, CookieCommitTransaction.Completion completion) {
                        store.write(value, completion);
                    }

                    @Override
                    public void flush() {
                        store.flush();
                    }
                },
                replacement, cookies.secure(), outcome -> {
                    // If the flag should be cleared but clearing fails, the outcome becomes
                    // RECOVERY_REQUIRED, so the result reported matches the flag left on disk.
                    if (clearRecoveryAfter(outcome, transactionMarkedPending.get(),
                            installationRecoveryPending) && !setRecoveryPending(false)) {
                        outcome = CookieCommitTransaction.Result.RECOVERY_REQUIRED;
                    }
                    // Once committed, later cancel() calls are ignored, and any earlier cancel
                    // request is dropped so that connect reports success.
                    if (outcome == CookieCommitTransaction.Result.COMMITTED) {
                        synchronized (this) {
                            if (generation == expected && running) {
                                committedGeneration = expected;
                                cancelRequested = false;
                            }
                        }
                    }
                    result.set(outcome);
                    done.countDown();
                });
        // Published only while the attempt is current, so cancel() can reach the transaction.
        synchronized (this) {
            if (generation != expected || !running || cancelRequested) {
                throw new CookieCancelledException();
            }
            cookieTransaction = transaction;
        }
        // Handler.post returns false when the looper is quitting. The transaction would then never
        // run and the latch would never count down, so the method throws instead of waiting.
        if (!main.post(transaction::start)) {
            synchronized (this) {
                if (cookieTransaction == transaction) cookieTransaction = null;
            }
            throw new IllegalStateException("Account storage unavailable");
        }
        boolean interrupted = false;
        // Waits without giving up. An interrupt cancels the transaction but still waits for its
        // outcome, and the interrupt status is restored afterwards.
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException exception) {
                interrupted = true;
                transaction.cancel();
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        synchronized (this) {
            if (cookieTransaction == transaction) cookieTransaction = null;
        }
        if (result.get() == CookieCommitTransaction.Result.COMMITTED) return;
        if (result.get() == CookieCommitTransaction.Result.CANCELLED) throw new CookieCancelledException();
        if (result.get() == CookieCommitTransaction.Result.RECOVERY_REQUIRED) {
            throw new CookieRecoveryException();
        }
        // Any other outcome becomes a generic error.
        throw new IllegalStateException("Account cookie was not stored");
    }

    /**
     * Tells whether this transaction's pending flag may be cleared. It must have set the flag, and
     * the outcome must not be RECOVERY_REQUIRED. It must also have committed or found no earlier
     * flag. For example, marked and COMMITTED with an earlier flag gives true; marked and
     * CANCELLED with an earlier flag gives false, which keeps that flag; marked and CANCELLED
     * without one gives true.
     */
    static boolean clearRecoveryAfter(
            CookieCommitTransaction.Result result, boolean transactionMarkedPending,
            boolean installationRecoveryPendingBeforeTransaction) {
        return transactionMarkedPending
                && result != CookieCommitTransaction.Result.RECOVERY_REQUIRED
                && (result == CookieCommitTransaction.Result.COMMITTED
                || !installationRecoveryPendingBeforeTransaction);
    }

    /**
     * Adapts CookieManager to the transaction's store for the policy origin. Snapshots need the
     * GET_COOKIE_INFO WebView feature and throw when it is missing. A setCookie result that is not
     * TRUE, null included, completes the write as false.
     */
    static CookieCommitTransaction.Store cookieStore(
            InstallationPolicy policy, CookieManager manager) {
        if (policy == null || manager == null) {
            throw new IllegalArgumentException("Cookie store arguments are required");
        }
        return new CookieCommitTransaction.Store() {
            @Override
            public Map<String, String> snapshot() {
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.GET_COOKIE_INFO)) {
                    throw new IllegalStateException("Exact cookie recovery is unavailable");
                }
                return snapshotCookies(CookieManagerCompat.getCookieInfo(manager, policy.origin));
            }

            @Override
            public String read() { return manager.getCookie(policy.origin); }

            @Override
            public void write(String value, CookieCommitTransaction.Completion completion) {
                manager.setCookie(policy.origin, value,
                        result -> completion.complete(Boolean.TRUE.equals(result)));
            }

            @Override
            public void flush() { manager.flush(); }
        };
    }

    /**
     * Keeps the full header strings for the two session names and skips other cookies and entries
     * with no name. A null list, or any header over 4096 characters or containing CR or LF, fails
     * the whole snapshot. Two entries with the same session name also fail, because either one
     * could be the cookie to restore.
     */
    private static Map<String, String> snapshotCookies(List<String> headers) {
        Map<String, String> values = new LinkedHashMap<>();
        if (headers == null) throw new IllegalStateException("Cookie snapshot unavailable");
        for (String header : headers) {
            if (header == null || header.length() > 4096 ||
                    header.indexOf('\r') >= 0 || header.indexOf('\n') >= 0) {
                throw new IllegalStateException("Invalid cookie snapshot");
            }
            int attribute = header.indexOf(';');
            String pair = (attribute < 0 ? header : header.substring(0, attribute)).trim();
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String name = pair.substring(0, equals).trim();
            if ((AttemptCookies.BROWSER.equals(name) || AttemptCookies.ACCOUNT.equals(name)) &&
                    values.put(name, header) != null) {
                throw new IllegalStateException("Ambiguous account cookie snapshot");
            }
        }
        return values;
    }
}

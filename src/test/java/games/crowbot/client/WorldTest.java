/*
 * Tests pairing and relaying between a main page and a world page that the main page opens in a
 * second WebView. Frames are JSON objects with contract, version and type, posted through each
 * page's bridge; helpers read back each page's replies as type strings or as parsed objects. open
 * loads the app, has main announce readiness and open WORLD, then drives the world view's client
 * through page start and commit. pair exchanges world.connect and main.paired and returns the
 * session id that later RPC frames carry. The tests cover one RPC relayed each way with acks and
 * visibility changes, origin checks, a digest mismatch, and the pairing and intake timers.
 */
package games.crowbot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.crowbot.stubs.WebViewProviderStandIn;
import games.crowbot.stubs.WebViewProviderStandIn.Page;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The world view: the main page opens a world page, they pair and relay RPC frames. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {
    /**
     * Must be https: an http URL on the same host is refused as world_url_invalid.
     */
    static final String WORLD = "https://world.example/play";
    /**
     * Sent by the world in world.connect and echoed by main in main.paired: the prefix and then 64
     * hex characters.
     */
    static final String OWNER = "crowbot-owner:" + "ab".repeat(32);
    /**
     * Set by open, or by a test directly, and read by the helpers.
     */
    App app;
    Page main, world;
    WebView worldView;

    @Test
    public void mainOpensPairsRelaysAndBackCloses() throws Exception {
        open();
        // The reply carries the world's origin, scheme and host without WORLD's path.
        assertEquals("ok=true origin=https://world.example", opened());
        assertEquals(WORLD, shadowOf(worldView).getLastLoadedUrl());
        String sid = pair("nonce-0123456789ab");
        // After pairing, main has seen world.opened and main.pair, the world has seen only
        // world.connected, and that reply reports ok.
        assertEquals("world.opened main.pair", seen(main));
        assertEquals("world.connected", seen(world));
        assertTrue(last(world).getBoolean("ok"));
        assertEquals(View.VISIBLE, worldView.getVisibility());

        // The world's rpc.begin, chunk and rpc.end are acked with indexes -1, 0 and 1, and the
        // world view is hidden while main handles the request.
        send(world, sid, "q1", "{\"ask\":\"status\"}");
        assertEquals("world.connected rpc.ack:-1 rpc.ack:0 rpc.ack:1", seen(world));
        assertEquals(View.GONE, worldView.getVisibility());
        // Main gets main.focus first and receives the relayed request only after confirming with
        // main.focused; the chunk carries the request body in base64.
        main.post(frame("main.focused", "sessionId", sid, "id", "q1", "ok", true));
        assertEquals(b64("{\"ask\":\"status\"}"), find(main, "rpc.chunk").getString("data"));
        send(main, sid, "q1", "{\"ok\":1}");
        // Main's rpc.end is not acked yet: its ack, with index 1, comes only after the world posts
        // rpc.delivered below, and the world view shows again once the reply reaches it.
        assertEquals("world.opened main.pair main.focus rpc.begin rpc.chunk:0 rpc.end rpc.ack:-1 rpc.ack:0",
                seen(main));
        assertEquals(b64("{\"ok\":1}"), find(world, "rpc.chunk").getString("data"));
        assertEquals(View.VISIBLE, worldView.getVisibility());
        world.post(frame("rpc.delivered", "sessionId", sid, "id", "q1"));
        assertEquals(1, last(main).getInt("index"));

        // A back press ends the session: the view hides, main is told world_back and the world is
        // sent session.close.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, worldView.getVisibility());
        assertEquals("world_back", last(main).getString("reason"));
        assertEquals("session.close", last(world).getString("type"));
    }

    @Test
    public void otherOriginsAreRefused() throws Exception {
        app = App.launch().load(App.ORIGIN + "/");
        main = app.page(AndroidWorldHost.MAIN_BRIDGE);
        // Neither a foreign origin nor the app's origin with false as the third argument gets any
        // reply, so nothing is opened.
        main.post(frame("main.ready"), "https://evil.example", true);
        main.post(frame("world.open", "requestId", "r1", "url", WORLD), "https://evil.example", true);
        main.post(frame("main.ready"), App.ORIGIN, false);
        main.post(frame("world.open", "requestId", "r1", "url", WORLD), App.ORIGIN, false);
        assertEquals("", seen(main));
        // The default post is accepted, so main.ready counts; an http world URL is then refused
        // and no second view is added to the parent.
        main.post(frame("main.ready"));
        main.post(frame("world.open", "requestId", "r2", "url", "http://world.example/"));
        assertEquals("ok=false error=world_url_invalid", opened());
        assertEquals(1, ((ViewGroup) app.webView.getParent()).getChildCount());

        open();
        // A world.connect from a foreign origin is ignored: main never gets main.pair.
        world.post(frame("world.connect", "nonce", "nonce-0123456789ab", "emptyWorld", true),
                "https://evil.example", true);
        assertEquals("world.opened", seen(main));
        WebViewClient client = shadowOf(worldView).getWebViewClient();
        // Navigations inside the world origin load in the view, while a foreign URL makes
        // shouldOverrideUrlLoading return true, so the view does not load it.
        assertFalse(client.shouldOverrideUrlLoading(worldView,
                App.request("https://world.example/next", true, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(worldView,
                App.request("https://evil.example/", true, "GET")));
        pair("nonce-0123456789ab");
        // A foreign page that still starts after pairing ends the session: main gets
        // world_navigated and the toast names world_origin_changed.
        client.onPageStarted(worldView, "https://evil.example/", null);
        assertEquals("world_navigated", last(main).getString("reason"));
        assertEquals("The world view closed: world_origin_changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badDigestEndsTheSession() throws Exception {
        open();
        String sid = pair("nonce-0123456789ab");
        // The digest is of "{}" while the chunk carries "[]", which has the same 2 bytes, so only
        // the hash differs; begin and the chunk are acked, then rpc.end closes the session.
        world.post(frame("rpc.begin", "sessionId", sid, "id", "q1", "method", "status",
                "bytes", 2, "parts", 1, "digest", sha256("{}".getBytes(StandardCharsets.UTF_8))));
        world.post(frame("rpc.chunk", "sessionId", sid, "id", "q1", "index", 0, "data", b64("[]")));
        world.post(frame("rpc.end", "sessionId", sid, "id", "q1"));
        assertEquals("world.connected rpc.ack:-1 rpc.ack:0 session.close", seen(world));
        assertEquals("world_protocol_error", last(main).getString("reason"));
        assertEquals("The world view closed: world_protocol_error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairingAndIntakeTimeOutOnTheSessionClock() throws Exception {
        open();
        world.post(frame("world.connect", "nonce", "nonce-0123456789ab", "emptyWorld", false,
                "ownerId", OWNER));
        // No main.paired follows, so at 59 seconds main has still seen only main.pair; by 61
        // seconds the session clock has closed it as world_timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("world.opened main.pair", seen(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("world_timeout", last(main).getString("reason"));
        assertEquals("The world view closed: world_timeout", ShadowToast.getTextOfLatestToast());

        // A fresh nonce pairs again after the timeout.
        String sid = pair("nonce-abcdef0123456789");
        world.post(frame("rpc.begin", "sessionId", sid, "id", "q1", "method", "status",
                "bytes", 2, "parts", 1, "digest", sha256("{}".getBytes(StandardCharsets.UTF_8))));
        // An rpc.begin with no chunk is still open at 9 seconds, with its ack as the world's last
        // reply, and has timed out by 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("rpc.ack", last(world).getString("type"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("world_timeout", last(world).getString("reason"));
    }

    /** The main page is ready and opens WORLD; the world page starts and commits. */
    private void open() throws Exception {
        app = App.launch().load(App.ORIGIN + "/");
        main = app.page(AndroidWorldHost.MAIN_BRIDGE);
        main.post(frame("main.ready"));
        main.post(frame("world.open", "requestId", "r1", "url", WORLD));
        // The world view is the second child of the app web view's parent.
        worldView = (WebView) ((ViewGroup) app.webView.getParent()).getChildAt(1);
        WebViewClient client = shadowOf(worldView).getWebViewClient();
        client.onPageStarted(worldView, WORLD, null);
        client.onPageCommitVisible(worldView, WORLD);
        // The world bridge is looked up only after the start and commit callbacks for WORLD.
        world = WebViewProviderStandIn.page(worldView, AndroidWorldHost.WORLD_BRIDGE);
    }

    private String pair(String nonce) throws Exception {
        // world.connect makes the host send main.pair with the nonce and a session id it chose;
        // main confirms by echoing both with the owner id.
        world.post(frame("world.connect", "nonce", nonce, "emptyWorld", false, "ownerId", OWNER));
        JSONObject pair = last(main);
        assertEquals(nonce, pair.getString("nonce"));
        main.post(frame("main.paired", "sessionId", pair.getString("sessionId"), "nonce", nonce,
                "ok", true, "ownerId", OWNER));
        return pair.getString("sessionId");
    }

    /** One body as rpc.begin, one rpc.chunk and rpc.end. */
    private static void send(Page from, String sid, String id, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The byte count and digest come from the same UTF-8 bytes the chunk carries; for "{}"
        // bytes is 2.
        from.post(frame("rpc.begin", "sessionId", sid, "id", id, "method", "status",
                "bytes", bytes.length, "parts", 1, "digest", sha256(bytes)));
        from.post(frame("rpc.chunk", "sessionId", sid, "id", id, "index", 0, "data", b64(body)));
        from.post(frame("rpc.end", "sessionId", sid, "id", id));
    }

    private String opened() throws Exception {
        // Uses the first world.opened reply and formats it as ok=true origin=... or ok=false
        // error=....
        JSONObject reply = find(main, "world.opened");
        return "ok=" + reply.getBoolean("ok") + (reply.getBoolean("ok")
                ? " origin=" + reply.getString("worldOrigin") : " error=" + reply.getString("error"));
    }

    static String frame(String type, Object... pairs) throws Exception {
        JSONObject frame = new JSONObject().put("contract", "crowbot.world.native")
                .put("version", 1).put("type", type);
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) frame.put((String) pairs[i], pairs[i + 1]);
        return frame.toString();
    }

    /** The page's replies as "type" or "type:index", space separated. */
    static String seen(Page page) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String reply : page.replies()) {
            JSONObject frame = new JSONObject(reply);
            // Replies stay in order; for example {"type":"rpc.ack","index":-1} shows as
            // rpc.ack:-1.
            out.append(out.length() == 0 ? "" : " ").append(frame.getString("type"))
                    .append(frame.has("index") ? ":" + frame.getInt("index") : "");
        }
        return out.toString();
    }

    static JSONObject last(Page page) throws Exception {
        // The newest reply; a page with no replies makes get(-1) throw.
        List<String> replies = page.replies();
        return new JSONObject(replies.get(replies.size() - 1));
    }

    static JSONObject find(Page page, String type) throws Exception {
        for (String reply : page.replies()) {
            // Returns the first reply of that type, parsed; if none matches, the error lists every
            // reply.
            if (new JSONObject(reply).getString("type").equals(type)) return new JSONObject(reply);
        }
        throw new AssertionError("No " + type + " in " + page.replies());
    }

    static String b64(String text) {
        // Standard Base64 of the UTF-8 bytes; "[]" gives "W10=".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex of the SHA-256 hash, 64 characters, as rpc.begin's digest field carries
        // it.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}

/*
 * Exercises the activity's navigation through the App harness: which link loads stay in the
 * WebView, go to another app or are swallowed, and how back asks the page before going back or
 * finishing. It also covers fullscreen video taking over back, the Body shortcut intent waiting on
 * the page's answer, and replies to the page's website.open request. Page answers are simulated by
 * finding the scripts the activity evaluated in WebViewProviderStandIn and calling answer on them.
 * Timed fallbacks are driven by idling the main looper with pass.
 */
package games.crowbot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;

import games.crowbot.stubs.WebViewProviderStandIn;
import games.crowbot.stubs.WebViewProviderStandIn.Script;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Link routing, back, fullscreen, the Body shortcut and opening the website. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Root of the app's origin; same-origin loads under it stay inside the WebView.
     */
    static final String HUB = App.ORIGIN + "/";
    /**
     * Smallest valid website.open request; assertReply expects its requestId r1 echoed back.
     */
    static final String OPEN = "{\"v\":1,\"action\":\"website.open\",\"requestId\":\"r1\"}";
    /**
     * Mask of the status and navigation bars, compared against what the window asks to show.
     */
    static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    /**
     * The view intent the Body shortcut sends, carrying the quiet body entry URI.
     */
    static final Intent BODY = new Intent(Intent.ACTION_VIEW, Uri.parse(NativeQuietBodyEntry.URI));

    /**
     * route returns shouldOverrideUrlLoading, so false lets the WebView load the link itself. A
     * foreign subframe load is left alone and starts nothing. A foreign https main-frame load and
     * a plain mailto go out as ACTION_VIEW. A mailto with an encoded line break, javascript: and
     * plain http are swallowed with nothing started.
     */
    @Test
    public void linksStayOpenOutsideOrAreBlocked() {
        App app = App.launch().load(HUB);
        assertFalse(route(app, HUB + "settings", true));
        assertFalse(route(app, "https://elsewhere.example/x", false));
        assertNull(started(app));
        assertTrue(route(app, "https://elsewhere.example/x", true));
        assertView("https://elsewhere.example/x", started(app));
        assertTrue(route(app, "mailto:crow@bot.example?subject=Hi", true));
        assertView("mailto:crow@bot.example?subject=Hi", started(app));
        assertTrue(route(app, "mailto:crow@bot.example%0D%0ABcc:x@evil.example", true));
        assertTrue(route(app, "javascript:alert(1)", true));
        assertTrue(route(app, "http://elsewhere.example/", true));
        assertNull(started(app));
    }

    @Test
    public void missingBrowserIsANoticeAndAFailedReply() throws Exception {
        App app = App.launch().load(HUB);
        // Makes startActivity throw when no activity can handle the intent, as on a device with no
        // browser.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        assertTrue(route(app, "https://elsewhere.example/", true));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
        WebViewProviderStandIn.Page page = app.page(NativeWebsiteAction.BRIDGE);
        page.post(OPEN);
        App.idle();
        // The same missing handler turns website.open into a failed reply with
        // browser_unavailable.
        assertReply(page, false, "browser_unavailable");
    }

    @Test
    public void backAsksThePageThenGoesBackOrLeaves() {
        App app = App.launch().load(HUB);
        shadowOf(app.webView).setCanGoBack(true);
        back(app);
        last(app, NativeBackNavigation.SCRIPT).answer("\"fallback\"");
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        back(app);
        last(app, NativeBackNavigation.SCRIPT).answer("\"handled\"");
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        shadowOf(app.webView).setCanGoBack(false);
        back(app);
        last(app, NativeBackNavigation.SCRIPT).answer("\"root\"");
        assertTrue(app.activity.isFinishing());
        // A page without a back handler answers "fallback": on the root document that leaves too.
        App bare = App.launch().load(HUB);
        back(bare);
        last(bare, NativeBackNavigation.SCRIPT).answer("\"fallback\"");
        assertEquals(0, shadowOf(bare.webView).getGoBackInvocations());
        assertTrue(bare.activity.isFinishing());
    }

    @Test
    public void backWithoutAnAnswerFallsBackAfterTheTimeoutOnce() {
        App app = App.launch().load(HUB);
        shadowOf(app.webView).setCanGoBack(true);
        back(app);
        back(app);
        assertEquals(1, scripts(app, NativeBackNavigation.SCRIPT).size());
        pass(NativeBackNavigation.TIMEOUT_MS - 1);
        assertEquals(0, shadowOf(app.webView).getGoBackInvocations());
        pass(1);
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        last(app, NativeBackNavigation.SCRIPT).answer("\"fallback\"");
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        // An answer for a document that has gone, or after a pause, does nothing.
        back(app);
        app.load(HUB + "settings");
        scripts(app, NativeBackNavigation.SCRIPT).get(1).answer("\"fallback\"");
        back(app);
        app.controller.pause();
        pass(NativeBackNavigation.TIMEOUT_MS);
        // Still the single goBack from the timeout, and neither stale case finished the activity.
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void backHidesTheKeyboardFirst() {
        App app = App.launch().load(HUB);
        InputMethodManager keyboard = app.activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(app.webView, 0);
        ViewRootImpl window = app.webView.getViewRootImpl();
        // Copies the window's insets state with a visible IME source over most of the window, so
        // the activity sees the keyboard as shown.
        InsetsState state = new InsetsState(window.getInsetsController().getState(), true);
        InsetsSource ime = state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime());
        ime.setFrame(new Rect(0, 200, 10_000, 10_000));
        ime.setVisible(true);
        window.getInsetsController().onStateChanged(state);
        App.idle();
        back(app);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // Back was spent hiding the keyboard, so the page was never asked.
        assertTrue(scripts(app, NativeBackNavigation.SCRIPT).isEmpty());
    }

    @Test
    public void fullscreenHidesBarsAndBackRestoresThemCallingBackOnce() {
        App app = App.launch().load(HUB + "settings");
        int[] hidden = {0};
        View video = new View(app.activity);
        WebChromeClient chrome = shadowOf(app.webView).getWebChromeClient();
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertTrue(video.isAttachedToWindow());
        assertFalse(app.toolbarShown());
        assertEquals(0, barsRequested(app));
        back(app);
        assertFalse(video.isAttachedToWindow());
        assertTrue(app.toolbarShown());
        assertEquals(BARS, barsRequested(app));
        assertTrue(scripts(app, NativeBackNavigation.SCRIPT).isEmpty());
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        // The page leaves fullscreen itself; a second view while one shows is refused.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        chrome.onShowCustomView(new View(app.activity), () -> hidden[0] += 10);
        // The refused second view's callback runs at once: 1 + 10 = 11. Hiding the first adds one
        // more, making 12.
        assertEquals(11, hidden[0]);
        chrome.onHideCustomView();
        assertEquals(12, hidden[0]);
        assertFalse(video.isAttachedToWindow());
        assertEquals(BARS, barsRequested(app));
        back(app);
        // With no custom view left, back goes to the page query again.
        assertEquals(1, scripts(app, NativeBackNavigation.SCRIPT).size());
    }

    @Test
    public void bodyShortcutWaitsForThePageThenLoadsTheBootstrapWhenUnavailable() {
        App app = new App(CrowBotActivity.class, BODY);
        assertEquals(HUB, shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(scripts(app, NativeQuietBodyEntry.SCRIPT).isEmpty());
        app.load(HUB);
        last(app, NativeQuietBodyEntry.SCRIPT).answer("\"unavailable\"");
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(app.webView).getLastLoadDataWithBaseURL();
        assertEquals(HUB, loaded.baseUrl);
        assertEquals(NativeQuietBodyEntry.BOOTSTRAP, loaded.data);
        assertEquals("text/html", loaded.mimeType);
    }

    @Test
    public void bodyShortcutAnswersAcceptedBusyPendingAndTimeout() {
        App app = App.launch().load(HUB);
        app.controller.newIntent(BODY);
        last(app, NativeQuietBodyEntry.SCRIPT).answer("\"accepted\"");
        app.controller.newIntent(BODY);
        last(app, NativeQuietBodyEntry.SCRIPT).answer("\"busy\"");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Body controls are busy"));
        assertNull(shadowOf(app.webView).getLastLoadDataWithBaseURL());
        app.controller.newIntent(BODY);
        last(app, NativeQuietBodyEntry.SCRIPT).answer("\"pending\"");
        assertEquals(3, scripts(app, NativeQuietBodyEntry.SCRIPT).size());
        pass(100);
        assertEquals(4, scripts(app, NativeQuietBodyEntry.SCRIPT).size());
        pass(NativeQuietBodyEntry.TIMEOUT_MS);
        assertEquals(NativeQuietBodyEntry.BOOTSTRAP,
                shadowOf(app.webView).getLastLoadDataWithBaseURL().data);
        assertEquals(4, scripts(app, NativeQuietBodyEntry.SCRIPT).size());
    }

    @Test
    public void openWebsiteOpensTheHubAndReplies() throws Exception {
        App app = App.launch().load(HUB);
        WebViewProviderStandIn.Page page = app.page(NativeWebsiteAction.BRIDGE);
        page.post(OPEN);
        App.idle();
        assertView(HUB, started(app));
        assertReply(page, true, null);
    }

    @Test
    public void openWebsiteRefusesOtherSourcesBadRequestsAndStaleDocuments() throws Exception {
        App app = App.launch().load(HUB);
        WebViewProviderStandIn.Page page = app.page(NativeWebsiteAction.BRIDGE);
        page.post(OPEN, "https://elsewhere.example", true);
        page.post(OPEN, App.ORIGIN, false);
        App.idle();
        assertTrue(page.replies().isEmpty());
        page.post("{\"v\":1,\"action\":\"website.open\",\"requestId\":\"r1\",\"url\":\"https://x.example/\"}");
        App.idle();
        assertReply(page, false, "invalid_request");
        page.post(OPEN);
        app.load(HUB + "settings");
        assertEquals(1, page.replies().size());
        assertNull(started(app));
    }

    private static boolean route(App app, String url, boolean mainFrame) {
        return app.client().shouldOverrideUrlLoading(app.webView, App.request(url, mainFrame, "GET"));
    }

    /**
     * Pops the next started intent, so each call consumes one; it is null when none is left.
     */
    private static Intent started(App app) {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void assertReply(WebViewProviderStandIn.Page page, boolean ok, String error)
            throws Exception {
        List<String> replies = page.replies();
        JSONObject reply = new JSONObject(replies.get(replies.size() - 1));
        // A reply must hold exactly requestId, ok and error, with error as JSON null on success.
        assertEquals(3, reply.length());
        assertEquals("r1", reply.getString("requestId"));
        assertEquals(ok, reply.getBoolean("ok"));
        assertEquals(error == null ? JSONObject.NULL : error, reply.get("error"));
    }

    private static void back(App app) {
        // Goes through the dispatcher so the activity's registered back callbacks run in order, as
        // for a system back.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private static int barsRequested(App app) {
        // Gives BARS while the bars are requested visible and 0 while they are hidden.
        return app.activity.getWindow().getInsetsController().getRequestedVisibleTypes()
                & BARS;
    }

    private static List<Script> scripts(App app, String script) {
        // Every script evaluated on this WebView in order, keeping only exact matches of the given
        // text.
        return WebViewProviderStandIn.scripts(app.webView).stream()
                .filter(s -> script.equals(s.script)).collect(Collectors.toList());
    }

    private static Script last(App app, String script) {
        List<Script> found = scripts(app, script);
        return found.get(found.size() - 1);
    }

    private static void pass(long ms) {
        // Moves the main looper clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

package games.crowbot.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

import games.crowbot.stubs.WebViewProviderStandIn;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app as Android starts it, with the page played through the WebView stand-in. */
final class App {
    static final String ORIGIN = BuildConfig.INSTALLATION_ORIGIN;
    final ActivityController<? extends CrowBotActivity> controller;
    final CrowBotActivity activity;
    final WebView webView;

    App(Class<? extends CrowBotActivity> type, Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        webView = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        idle();
    }

    /** The launcher intent. */
    static App launch() {
        return new App(CrowBotActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits at most 20 s for a real background thread to make the condition true. */
    static void until(java.util.function.BooleanSupplier condition) {
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Waits at most 20 s for a real background thread's result (non-null), idling the main looper. */
    static <T> T await(Supplier<T> result) {
        for (long end = System.nanoTime() + 20_000_000_000L; ; ) {
            idle();
            T value = result.get();
            if (value != null) return value;
            if (System.nanoTime() > end) throw new AssertionError("Timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** The page starts and commits a new document at url. */
    App load(String url) {
        WebViewProviderStandIn.newDocument(webView);
        client().onPageStarted(webView, url, null);
        client().onPageCommitVisible(webView, url);
        client().onPageFinished(webView, url);
        idle();
        return this;
    }

    WebViewProviderStandIn.Page page(String bridge) {
        return WebViewProviderStandIn.page(webView, bridge);
    }

    boolean toolbarShown() {
        idle();
        return activity.getActionBar().isShowing();
    }

    /** A request of the page, as the WebView hands it to the client. */
    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return mainFrame; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The replies since mark, each as its type and its error or reason: "type:detail,...". */
    static String since(WebViewProviderStandIn.Page page, int mark) throws Exception {
        java.util.List<String> replies = page.replies(), out = new java.util.ArrayList<>();
        for (String reply : replies.subList(mark, replies.size())) {
            org.json.JSONObject value = new org.json.JSONObject(reply);
            String detail = value.optString("error", value.optString("reason"));
            out.add(value.getString("type") + (detail.isEmpty() ? "" : ":" + detail));
        }
        return String.join(",", out);
    }

    static org.json.JSONObject last(WebViewProviderStandIn.Page page) throws Exception {
        java.util.List<String> replies = page.replies();
        return new org.json.JSONObject(replies.get(replies.size() - 1));
    }
}

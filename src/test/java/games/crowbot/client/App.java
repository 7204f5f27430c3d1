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
}

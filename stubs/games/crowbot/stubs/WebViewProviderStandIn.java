// Stand-in for the web page a real WebView provider would run, which Robolectric's host lacks:
// the test-facing side of the shadows in this folder. Tests play the page through it: post to
// the app's bridges, read the replies, answer evaluated scripts. Main (Robolectric) thread only.
package games.crowbot.stubs;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import androidx.webkit.JavaScriptExecutionException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewOutcomeReceiver;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class WebViewProviderStandIn {
    private WebViewProviderStandIn() {
    }

    /** Names of the web message listeners registered on the view. */
    public static Set<String> bridges(WebView view) {
        return new LinkedHashSet<>(ShadowProviderWebView.of(view).listeners.keySet());
    }

    /** The current document's side of a registered bridge: the same Page until newDocument. */
    public static Page page(WebView view, String bridge) {
        ShadowProviderWebView state = ShadowProviderWebView.of(view);
        if (!state.pages.containsKey(bridge) && !state.listeners.containsKey(bridge)) {
            throw new IllegalStateException("No bridge " + bridge + " on this WebView");
        }
        return state.pages.computeIfAbsent(bridge, name -> new Page(view, name));
    }

    /** A new document replaces the old one: the next page() gets a fresh reply proxy. */
    public static void newDocument(WebView view) {
        ShadowProviderWebView.of(view).pages.clear();
    }

    /** Every evaluateJavascript call on the view, in order. */
    public static List<Script> scripts(WebView view) {
        return new ArrayList<>(ShadowProviderWebView.of(view).scripts);
    }

    /** The document-start scripts currently added to the view. */
    public static List<String> documentStartScripts(WebView view) {
        return new ArrayList<>(ShadowProviderWebView.of(view).startScripts.values());
    }

    /** The client last set on ServiceWorkerController.getInstance(), or null. */
    public static ServiceWorkerClient serviceWorkerClient() {
        return ((ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance())
                .client;
    }

    /** One document's side of one bridge. */
    public static final class Page {
        private final WebView view;
        private final String bridge;
        private final List<String> replies = new ArrayList<>();
        private final JavaScriptReplyProxy proxy = new ReplyProxy(replies);

        Page(WebView view, String bridge) {
            this.view = view;
            this.bridge = bridge;
        }

        /** Posts as the main frame of the listener's first allowed origin. */
        public void post(String data) {
            ShadowWebViewCompat.Registration registration = registration();
            if (registration == null) return;
            if (registration.origins.isEmpty()) {
                throw new IllegalStateException("Bridge " + bridge + " allows no origin");
            }
            post(data, registration.origins.get(0), true);
        }

        /** Posts from any origin and frame; dropped once the listener is removed, as in WebView. */
        public void post(String data, String sourceOrigin, boolean isMainFrame) {
            ShadowWebViewCompat.Registration registration = registration();
            if (registration == null) return;
            registration.listener.onPostMessage(view, new WebMessageCompat(data),
                    Uri.parse(sourceOrigin), isMainFrame, proxy);
        }

        /** Every string the app posted back through this page's reply proxy, in order. */
        public List<String> replies() {
            return new ArrayList<>(replies);
        }

        private ShadowWebViewCompat.Registration registration() {
            return ShadowProviderWebView.of(view).listeners.get(bridge);
        }
    }

    /** One evaluateJavascript call; answer() plays the page's result. */
    public static final class Script {
        public final String script;
        private final ValueCallback<String> callback;
        private boolean answered;

        Script(String script, ValueCallback<String> callback) {
            this.script = script;
            this.callback = callback;
        }

        /** Calls the callback (if any) with a JSON value, e.g. "\"handled\"" or "null". */
        public void answer(String jsonValue) {
            if (answered) throw new IllegalStateException("Already answered: " + script);
            answered = true;
            if (callback != null) callback.onReceiveValue(jsonValue);
        }
    }

    private static final class ReplyProxy extends JavaScriptReplyProxy {
        private final List<String> replies;

        ReplyProxy(List<String> replies) {
            this.replies = replies;
        }

        @Override
        public void postMessage(String message) {
            replies.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            throw new UnsupportedOperationException("WEB_MESSAGE_ARRAY_BUFFER is not supported");
        }

        @Override
        public void executeJavaScript(String script,
                WebViewOutcomeReceiver<String, JavaScriptExecutionException> callback) {
            throw new UnsupportedOperationException(
                    "JS_INJECTION_IN_FRAME_AND_WORLD is not supported");
        }
    }
}

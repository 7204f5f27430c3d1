// Stand-in for the WebView provider's web message listeners and document-start scripts, which
// Robolectric's host lacks. Every other WebViewCompat method keeps the library's own code, so
// without a provider it still throws UnsupportedOperationException.
package games.crowbot.stubs;

import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    /** A listener registered on one WebView under one name, with its allowed origin rules. */
    static final class Registration {
        final List<String> origins;
        final WebViewCompat.WebMessageListener listener;

        Registration(Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.origins = new ArrayList<>(origins);
            this.listener = listener;
        }
    }

    @Implementation
    protected static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        Map<String, Registration> listeners = ShadowProviderWebView.of(webView).listeners;
        if (listeners.containsKey(jsObjectName)) {
            throw new IllegalArgumentException(jsObjectName + " is already registered");
        }
        listeners.put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    @Implementation
    protected static void removeWebMessageListener(WebView webView, String jsObjectName) {
        ShadowProviderWebView.of(webView).listeners.remove(jsObjectName);
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
            Set<String> allowedOriginRules) {
        Map<ScriptHandler, String> scripts = ShadowProviderWebView.of(webView).startScripts;
        ScriptHandler handler = new ScriptHandler() {
            @Override
            public void remove() {
                scripts.remove(this);
            }
        };
        scripts.put(handler, script);
        return handler;
    }
}

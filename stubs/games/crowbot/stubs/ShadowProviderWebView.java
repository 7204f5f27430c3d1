// Stand-in for the WebView provider's per-view state (bridges, document-start scripts, evaluated
// scripts), which Robolectric's host lacks. Extends Robolectric's ShadowWebView, which keeps only
// the last evaluateJavascript; this keeps every one with its callback.
package games.crowbot.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {
    // Kept on the view's shadow, so nothing outlives the WebView or leaks between tests.
    final Map<String, ShadowWebViewCompat.Registration> listeners = new LinkedHashMap<>();
    final Map<ScriptHandler, String> startScripts = new LinkedHashMap<>();
    final Map<String, WebViewProviderStandIn.Page> pages = new HashMap<>();
    final List<WebViewProviderStandIn.Script> scripts = new ArrayList<>();

    static ShadowProviderWebView of(WebView view) {
        return Shadow.extract(view);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(new WebViewProviderStandIn.Script(script, callback));
    }
}

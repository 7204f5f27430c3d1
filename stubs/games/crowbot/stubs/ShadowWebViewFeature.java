// Stand-in for the WebView provider's feature list, which Robolectric's host lacks: it reports a
// feature as supported only where the stand-in's shadows really do that feature's work.
package games.crowbot.stubs;

import androidx.webkit.WebViewFeature;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    /** The features the stand-in implements. Add one here only together with its work. */
    static final Set<String> SUPPORTED = Set.of(
            WebViewFeature.WEB_MESSAGE_LISTENER,
            WebViewFeature.DOCUMENT_START_SCRIPT,
            WebViewFeature.GET_COOKIE_INFO);

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return SUPPORTED.contains(feature);
    }
}

package games.crowbot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.ServiceWorkerController;
import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import games.crowbot.stubs.WebViewProviderStandIn;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewStandInSmokeTest {
    @Test
    public void standInPlaysThePage() {
        WebView view = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER));
        assertFalse(WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE));
        assertThrows(UnsupportedOperationException.class, () -> WebViewCompat.getProfile(view));
        WebViewCompat.addWebMessageListener(view, "Bridge", Set.of("https://hub.example"),
                (v, message, origin, mainFrame, reply) ->
                        reply.postMessage(origin + " " + mainFrame + " " + message.getData()));
        assertEquals(Set.of("Bridge"), WebViewProviderStandIn.bridges(view));
        WebViewProviderStandIn.Page page = WebViewProviderStandIn.page(view, "Bridge");
        page.post("hi");
        page.post("x", "https://other.example", false);
        assertEquals(List.of("https://hub.example true hi", "https://other.example false x"),
                page.replies());
        assertSame(page, WebViewProviderStandIn.page(view, "Bridge"));
        WebViewProviderStandIn.newDocument(view);
        assertTrue(WebViewProviderStandIn.page(view, "Bridge").replies().isEmpty());
        ScriptHandler start = WebViewCompat.addDocumentStartJavaScript(view, "s()", Set.of());
        assertEquals(List.of("s()"), WebViewProviderStandIn.documentStartScripts(view));
        start.remove();
        assertTrue(WebViewProviderStandIn.documentStartScripts(view).isEmpty());
        List<String> answers = new ArrayList<>();
        view.evaluateJavascript("one()", answers::add);
        view.evaluateJavascript("two()", null);
        List<WebViewProviderStandIn.Script> scripts = WebViewProviderStandIn.scripts(view);
        assertEquals("two()", scripts.get(1).script);
        scripts.get(0).answer("\"handled\"");
        scripts.get(1).answer("null");
        assertEquals(List.of("\"handled\""), answers);
        assertNotNull(ServiceWorkerController.getInstance());
    }
}

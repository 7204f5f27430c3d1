// Stand-in for the WebView provider's ServiceWorkerController, which Robolectric's host lacks:
// one controller per application that keeps its client and settings (no service worker runs).
package games.crowbot.stubs;

import android.app.Application;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    // Keyed by the test's application: each test gets a fresh controller.
    private static final Map<Application, Controller> CONTROLLERS = new WeakHashMap<>();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLERS.computeIfAbsent(RuntimeEnvironment.getApplication(),
                application -> new Controller());
    }

    static final class Controller extends ServiceWorkerController {
        private final Settings settings = new Settings();
        ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    private static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true;
        private boolean fileAccess;
        /**
         * Starts false whatever the app's permissions, unlike the platform, whose default is true
         * when the app lacks the INTERNET permission.
         */
        private boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}

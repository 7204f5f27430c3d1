/*
 * Checks how the activity starts and when its toolbar shows. A launcher start loads the hub
 * address with every named JavaScript bridge attached, while a VIEW intent for another site loads
 * nothing and finishes. The toolbar test drives the activity's WebViewClient directly to show that
 * history changes and load errors change whether the toolbar is shown.
 */
package games.crowbot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import games.crowbot.stubs.WebViewProviderStandIn;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting the app, and the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherLoadsTheHubWithTheBridges() {
        App app = App.launch();
        assertEquals("https://hub.example/", shadowOf(app.webView).getLastLoadedUrl());
        // containsAll, so other bridges may also be attached.
        assertTrue(WebViewProviderStandIn.bridges(app.webView).containsAll(java.util.List.of(
                NativeWebsiteAction.BRIDGE, NativeProgressTransfer.BRIDGE, AndroidWorldHost.MAIN_BRIDGE,
                AndroidNotifications.BRIDGE, NativeUpdatePolicy.BRIDGE, NativeSensesBridge.BRIDGE,
                NativeSpeechBridge.BRIDGE, NativeAccountPage.BRIDGE)));
    }

    @Test
    public void refusedLaunchLoadsNothing() {
        // Built without App.launch, with a VIEW intent for a foreign address.
        App app = new App(CrowBotActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")));
        assertNull(shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void toolbarHidesOnCreaturePagesAndShowsElsewhereAndOnFailure() {
        App app = App.launch().load(App.ORIGIN + "/");
        assertFalse(app.toolbarShown());
        app.load(App.ORIGIN + "/settings");
        assertTrue(app.toolbarShown());
        // A history change alone hides the toolbar again, with no new page load.
        app.client().doUpdateVisitedHistory(app.webView, App.ORIGIN + "/v3/next", false);
        assertFalse(app.toolbarShown());
        app.client().onPageStarted(app.webView, App.ORIGIN + "/", null);
        // The error is for the main frame's GET, so the page that then finishes keeps the toolbar
        // shown.
        app.client().onReceivedError(app.webView, App.request(App.ORIGIN + "/", true, "GET"), null);
        app.client().onPageFinished(app.webView, App.ORIGIN + "/");
        assertTrue(app.toolbarShown());
    }
}

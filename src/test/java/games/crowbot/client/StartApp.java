package games.crowbot.client;

import static org.robolectric.Shadows.shadowOf;

import games.crowbot.stubs.WebViewProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Android's launcher intent to CrowBotActivity under Robolectric, then
 * what the app shows. Run with mvn -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        App app = App.launch();
        System.out.println("Loaded: " + shadowOf(app.webView).getLastLoadedUrl());
        app.load(shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("Action bar shown on the start page: " + app.toolbarShown());
        System.out.println("Bridges: " + WebViewProviderStandIn.bridges(app.webView));
    }
}

/*
 * Plays the page and an outside browser through native sign-in, with HubAccounts answering as the
 * hub. A provider link in the WebView is intercepted and the page is asked to prepare; once it
 * reports ready and the WebView has gone blank, the app opens a browser at an authorize page whose
 * redirect leads to a loopback callback the app serves. The callback's success commits both
 * session cookies and reloads the page signed in from. The helpers chain as prepare, open,
 * browserOpened and callbackOf, so each test can stop at the step it checks, and browse reads
 * every answer with plain HttpURLConnection calls.
 */
package games.crowbot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import games.crowbot.stubs.HubAccounts;
import games.crowbot.stubs.WebViewProviderStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sign-in: the page and the browser are played here, the hub is HubAccounts. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The page sign-in starts from, which the app loads again when sign-in ends, on success or
     * failure.
     */
    static final String RETURN = App.ORIGIN + "/settings";
    /**
     * A code flow with an S256 challenge of 43 characters, a 32-character state and the hub's
     * callback as redirect; the WebView must hand this link to native sign-in.
     */
    static final String PROVIDER = "https://accounts.example/o/auth?response_type=code"
            + "&code_challenge_method=S256&code_challenge=" + "c".repeat(43) + "&state=" + "s".repeat(32)
            + "&redirect_uri=" + InstallationPolicy.encode(App.ORIGIN + "/api/account/oauth/google/callback");
    /**
     * Status and body the loopback callback returns on success.
     */
    static final String CONNECTED = "200 CrowBot is connected. Return to the Android app.";

    @Before
    public void hub() {
        HubAccounts.install();
    }

    @Test
    public void signInCommitsBothCookiesAndRestoresThePage() {
        App app = App.launch().load(RETURN);
        String authorize = open(app);
        assertTrue(authorize.startsWith(App.ORIGIN + "/account-native-authorize.html?redirect_uri="));
        app.controller.pause();
        // Pausing first puts the browser in front, so the commit happens while the app is in the
        // background.
        assertEquals(CONNECTED, browseAsync(callbackOf(authorize)));
        // Committed while the browser is in front: the page comes back when the app resumes.
        NativeAccountPage page = ReflectionHelpers.getField(app.activity, "accountPage");
        // The page waits in RESTORING on a blank WebView and loads the return page only once the
        // app resumes.
        App.await(() -> page.state() == NativeAccountPage.State.RESTORING ? true : null);
        assertEquals("about:blank", shadowOf(app.webView).getLastLoadedUrl());
        app.controller.resume();
        assertEquals(RETURN, shadowOf(app.webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(App.ORIGIN);
        // Both cookies are set, each with a 43-character value.
        assertTrue(cookies, cookies.matches("crowbot_session=[\\w-]{43}; crowbot_account_session=[\\w-]{43}"));
        assertTrue(browse(App.ORIGIN + "/api/account/session", cookies).startsWith("200 "));
    }

    @Test
    public void backCancelsWhileBusy() {
        App app = App.launch().load(RETURN);
        // While the page prepares, the page is told to cancel and sign-in can start again.
        String token = prepare(app);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        // The cancel script carries the same token the prepare script gave.
        assertTrue(lastScript(app).endsWith("cancelNativeAccountHandoff('" + token + "');"));
        // While connecting, the loopback callback closes and the page comes back with no cookie.
        String callback = callbackOf(open(app));
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        App.await(() -> RETURN.equals(shadowOf(app.webView).getLastLoadedUrl()) ? true : null);
        // After back, nothing listens on the callback port any more.
        assertEquals("refused", browseAsync(callback));
        assertNull(CookieManager.getInstance().getCookie(App.ORIGIN));
    }

    @Test
    public void interruptedCommitIsFinishedByANewConnectionAtTheNextStart() {
        // What a commit cut short by the process's death leaves: the pending mark, one cookie.
        InstallationPolicy policy = new InstallationPolicy(App.ORIGIN, BuildConfig.INSTALLATION_MODE,
                BuildConfig.ALLOW_LOOPBACK);
        Context context = RuntimeEnvironment.getApplication();
        // The pending flag is keyed by the installation's policy id, so the next launch finds it.
        context.getSharedPreferences("crowbot_native_account_handoff", Context.MODE_PRIVATE).edit()
                .putBoolean("cookie_transaction_pending_" + policy.id, true).commit();
        CookieManager.getInstance().setCookie(App.ORIGIN,
                "crowbot_session=" + "o".repeat(43) + "; Path=/; HttpOnly; Secure");
        App app = App.launch();
        // No page is loaded at launch; the browser is opened again instead.
        assertNull(shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(CONNECTED, browseAsync(callbackOf(browserOpened(app))));
        App.await(() -> shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(App.ORIGIN + "/", shadowOf(app.webView).getLastLoadedUrl());
        // Finishing the new connection clears the pending mark.
        assertFalse(NativeAccountHandoff.needsRecovery(policy, context));
        assertTrue(browse(App.ORIGIN + "/api/account/session",
                CookieManager.getInstance().getCookie(App.ORIGIN)).startsWith("200 "));
    }

    @Test
    public void foreignCallbacksAndHubFaultsCommitNothing() {
        App app = App.launch().load(RETURN);
        for (HubAccounts.Fault fault : List.of(HubAccounts.Fault.DOMAIN_COOKIE,
                HubAccounts.Fault.SECOND_SET_COOKIE, HubAccounts.Fault.OTHER_ACCOUNT,
                HubAccounts.Fault.SLOW_EXCHANGE)) {
            HubAccounts.fault = fault;
            String callback = callbackOf(open(app));
            // Another state is refused and the connection keeps waiting for its own callback.
            assertEquals("400 This request does not match the CrowBot account connection.",
                    browseAsync(callback.replaceFirst("state=[\\w-]+", "state=" + "x".repeat(43))));
            assertEquals(fault.name(), "400 CrowBot could not verify the connection. Return to the app"
                    + " and check your account.", browseAsync(callback));
            App.await(() -> RETURN.equals(shadowOf(app.webView).getLastLoadedUrl()) ? true : null);
            assertEquals("CrowBot could not verify the account connection. Check the installation and"
                    + " try again.", ShadowToast.getTextOfLatestToast());
            // No fault leaves any cookie behind.
            assertNull(fault.name(), CookieManager.getInstance().getCookie(App.ORIGIN));
            // Reloading the return page readies the next fault's round.
            app.load(RETURN);
        }
    }

    /** The provider link starts sign-in: the page gets the prepare script; its token. */
    private static String prepare(App app) {
        assertTrue(app.client().shouldOverrideUrlLoading(app.webView, App.request(PROVIDER, true, "GET")));
        // The token is the 36-character UUID-shaped argument at the end of the last script.
        Matcher token = Pattern.compile("\\('([0-9a-f-]{36})'\\)$").matcher(lastScript(app));
        assertTrue(token.find());
        return token.group(1);
    }

    /** The page reports ready, the document is held until about:blank finishes, the browser opens. */
    private static String open(App app) {
        String token = prepare(app);
        // The page answers on its bridge with the token and ok true to let sign-in go on.
        app.page(NativeAccountPage.BRIDGE).post("{\"token\":\"" + token + "\",\"ok\":true}");
        App.idle();
        assertEquals("about:blank", shadowOf(app.webView).getLastLoadedUrl());
        // Finishing the about:blank load lets the app open the browser.
        app.load("about:blank");
        return browserOpened(app);
    }

    private static String browserOpened(App app) {
        Intent view = App.await(() -> shadowOf(app.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static String lastScript(App app) {
        List<WebViewProviderStandIn.Script> scripts = WebViewProviderStandIn.scripts(app.webView);
        return scripts.get(scripts.size() - 1).script;
    }

    /** The browser at the hub's authorize page, which redirects to the app's loopback callback. */
    private static String callbackOf(String authorize) {
        String redirect = browse(authorize, null);
        // Dropping the four characters of "302 " leaves the loopback callback URL.
        assertTrue(redirect, redirect.startsWith("302 http://127.0.0.1:"));
        return redirect.substring(4);
    }

    /** A browser request that the app answers after work on its main thread. */
    private static String browseAsync(String url) {
        // Runs on another thread because the app answers only after work on its main thread, which
        // a blocking call here would hold up.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> browse(url, null));
        return App.await(() -> answer.getNow(null));
    }

    /** "status Location" or "status body", or "refused" when nothing answers. */
    private static String browse(String url, String cookie) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 302 comes back with its Location.
            connection.setInstanceFollowRedirects(false);
            connection.setReadTimeout(20_000);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (location != null) return status + " " + location;
            // Statuses of 400 and above carry their body in the error stream.
            try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return status + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException refused) {
            return "refused";
        }
    }
}

/*
 * Runs one WebView on the installation origin and connects native helpers to it through named
 * web-message bridges, each accepting messages only from that origin. A generation counter, raised
 * in onPageStarted, together with committed and documentUrl, decides whether the page is current.
 * Asynchronous work captures the generation it started under and is dropped once a newer document
 * has begun. Android's lifecycle, intents, back presses and permission results are passed to the
 * helpers in a fixed order. Page camera and microphone requests go through MediaGrant and
 * PermissionAsk, which hold Android's answer until the activity is resumed. A static weak
 * reference lets a diagnostics capture reach the live instance from another thread.
 */
package games.crowbot.client;

import android.Manifest;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The main activity: one WebView on the installation origin, with the native bridges that the page
 * talks to by web messages. It creates every other part and forwards Android's callbacks to them.
 */
public class CrowBotActivity extends ComponentActivity {
    /** One canonical lowercase UUID per process, for the update session. */
    private static final String PROCESS_TOKEN = UUID.randomUUID().toString();
    /**
     * Delay before accountPage.timedOut is called with the token given to the host's timeout
     * callback; 15_000 ms is 15 seconds.
     */
    private static final long ACCOUNT_PREPARE_TIMEOUT_MS = 15_000L;
    /**
     * The most recently created instance, held weakly so a finished activity is not kept alive. It
     * is volatile because captureUsbDiagnostics reads it off the main thread. onDestroy clears it
     * only when it still points at that instance, so a newer activity's reference survives an
     * older one's destruction.
     */
    private static volatile WeakReference<CrowBotActivity> live = new WeakReference<>(null);

    /**
     * Every posted task, delayed timeout and after() timer runs on the main looper, where the
     * WebView and the fields below are read and written.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both of these are cancelled in onPause and again in onDestroy, so a pending back or body
     * step never outlives the visible activity.
     */
    private final NativeBackNavigation backNavigation = new NativeBackNavigation();
    private final NativeQuietBodyEntry quietBody = new NativeQuietBodyEntry();
    private InstallationPolicy policy;
    private FrameLayout root;
    private WebView webView;
    private View worldView;
    private NativePagePresentation presentation;
    private NativeFullscreenSession<View> fullscreen;
    private NativeWebsiteAction website;
    private AndroidFileTransfers files;
    private AndroidWorldHost worldHost;
    private AndroidNotifications notifications;
    private NativeUpdateSession updateSession;
    private AndroidAppUpdates updates;
    private NativeSensesBridge senses;
    private NativeSpeechBridge speech;
    private NativeAccountPage accountPage;
    private NativeAccountHandoff handoff;
    /**
     * Each PermissionAsk registers its own result launcher in its constructor, so both must be
     * built during onCreate.
     */
    private PermissionAsk cameraAsk, microphoneAsk;
    private ActivityResultLauncher<String[]> mediaLauncher;
    /**
     * The single page media request in progress. While it is non-null, onPermissionRequest denies
     * any other request. MediaGrant.end sets it back to null.
     */
    private MediaGrant mediaGrant;
    /** Bumped when each main-frame document starts; replies to older generations are dropped. */
    private long generation;
    /**
     * Generation in which the page was last granted the camera. Generation starts at 0 and only
     * grows, so -1 matches none. Once a new document starts, the values differ, and senses no
     * longer sees the camera as reserved by the web page.
     */
    private long webCameraGeneration = -1L;
    private String documentUrl;
    /**
     * committed is set by the first commit callback of the current document. resumed holds between
     * onResume and onPause. destroyed is set first in onDestroy. inFullscreen feeds the toolbar
     * decision. bodyPending marks a quiet-body launch that still waits for a committed document on
     * the origin.
     */
    private boolean committed, resumed, destroyed, inFullscreen, bodyPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        live = new WeakReference<>(this);
        // Built from BuildConfig constants; policy.origin is the only source origin allowed on
        // every bridge and the base of the start URL.
        policy = new InstallationPolicy(BuildConfig.INSTALLATION_ORIGIN,
                BuildConfig.INSTALLATION_MODE, BuildConfig.ALLOW_LOOPBACK);
        presentation = new NativePagePresentation(policy);
        // The WebView is made in code and placed in a FrameLayout so fullscreen custom views and
        // world views can be stacked above it as siblings.
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // evaluateJavascript calls and the page's bridge messages both rely on scripts running.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        root = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // enter lays the custom view over the whole root and hides the system bars, which a swipe
        // shows only transiently. exit removes the view and shows the bars again. Both refresh the
        // toolbar, because showToolbar takes inFullscreen into account. allowed refuses once the
        // activity is destroyed or finishing.
        fullscreen = new NativeFullscreenSession<>(new NativeFullscreenSession.Host<View>() {
            @Override public boolean allowed(View view) { return !destroyed && !isFinishing(); }
            @Override public void enter(View view) {
                root.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                inFullscreen = true;
                WindowInsetsControllerCompat bars = systemBars();
                bars.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                bars.hide(WindowInsetsCompat.Type.systemBars());
                updateToolbar();
            }
            @Override public void exit(View view) {
                root.removeView(view);
                inFullscreen = false;
                systemBars().show(WindowInsetsCompat.Type.systemBars());
                updateToolbar();
            }
        });
        // openWebsite reports a failure to open the link by throwing ActivityNotFoundException,
        // since openOutside only returns false.
        website = new NativeWebsiteAction(policy.origin, new NativeWebsiteAction.Host() {
            @Override public long generation() { return generation; }
            @Override public boolean active() { return CrowBotActivity.this.active(); }
            @Override public void post(Runnable task) { mainHandler.post(task); }
            @Override public void openWebsite(String url) {
                if (!openOutside(url)) throw new ActivityNotFoundException(url);
            }
        });
        // These register activity-result launchers, so they are made before STARTED.
        files = new AndroidFileTransfers(this, webView, policy);
        // The lambdas read handoff and generation when called, not now. handoff is assigned
        // further down in this method.
        notifications = new AndroidNotifications(this, policy.origin, this::active,
                () -> !handoff.isRunning(), () -> generation);
        // After a restore, the saved process token and session id are passed in; on a first launch
        // both are null. onSaveInstanceState writes the same two keys back.
        updateSession = NativeUpdateSession.start(PROCESS_TOKEN,
                savedInstanceState == null ? null
                        : savedInstanceState.getString(NativeUpdateSession.PROCESS_STATE_KEY),
                savedInstanceState == null ? null
                        : savedInstanceState.getString(NativeUpdateSession.SESSION_STATE_KEY));
        updates = new AndroidAppUpdates(this, webView, policy.origin, updateSession.sessionId,
                this::active, () -> generation);
        cameraAsk = new PermissionAsk(Manifest.permission.CAMERA);
        microphoneAsk = new PermissionAsk(Manifest.permission.RECORD_AUDIO);
        // One launcher serves both permissions of a MediaGrant. The granted map is ignored:
        // answered records the result, and proceed checks the grant again through
        // checkSelfPermission.
        mediaLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> { if (mediaGrant != null) mediaGrant.answered(); });
        // presentWorld adds the world WebView to root only when it has no parent yet, so later
        // calls just show and focus it. presentMain hides the world view rather than removing it.
        worldHost = new AndroidWorldHost(this, webView, policy, new AndroidWorldHost.Host() {
            @Override public boolean active() { return CrowBotActivity.this.active(); }
            @Override public boolean mainCurrent() { return trusted(); }
            @Override public long mainGeneration() { return generation; }
            @Override public void presentMain() {
                if (worldView != null) worldView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
            }
            @Override public void presentWorld(WebView world) {
                if (world.getParent() == null) root.addView(world, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                worldView = world;
                world.setVisibility(View.VISIBLE);
                world.requestFocus();
            }
            @Override public void problem(String reason) { notice("The world view closed: " + reason); }
        });
        senses = new NativeSensesBridge(this, mainHandler, new NativeSensesBridge.Host() {
            @Override public boolean active() { return CrowBotActivity.this.active(); }
            @Override public long generation() { return generation; }
            @Override public boolean webCameraReserved() { return webCameraGeneration == generation; }
            @Override public int displayRotationDegrees() {
                // getRotation returns a Surface constant from 0 to 3, so ROTATION_90 (1) becomes
                // 90 and ROTATION_270 (3) becomes 270.
                return getWindowManager().getDefaultDisplay().getRotation() * 90;
            }
            @Override public void cameraPermission(Consumer<Boolean> result) { cameraAsk.ask(result); }
        });
        // microphoneChanged retries a pending media grant, because MediaGrant.proceed returns
        // early while speech holds the microphone.
        speech = new NativeSpeechBridge(this, mainHandler, new NativeSpeechBridge.Host() {
            @Override public long generation() { return generation; }
            @Override public boolean active() { return CrowBotActivity.this.active(); }
            @Override public void microphone(Consumer<Boolean> granted) { microphoneAsk.ask(granted); }
            @Override public void microphoneChanged() { if (mediaGrant != null) mediaGrant.proceed(); }
        });
        // Each outcome settles the account page with two flags, success and recovery needed. For
        // example, onRecoveryRequired gives (false, true) and onComplete gives (true, false). If
        // no app can open the browser URL, the handoff is cancelled.
        handoff = new NativeAccountHandoff(policy, mainHandler, new NativeAccountHandoff.Listener() {
            @Override public void onOpenBrowser(String url) {
                if (!openOutside(url)) handoff.cancel();
            }
            @Override public void onComplete() { accountPage.settled(true, false); }
            @Override public void onError(String message) {
                notice(message);
                accountPage.settled(false, false);
            }
            @Override public void onCancelled() { accountPage.settled(false, false); }
            @Override public void onRecoveryRequired(String message) {
                notice(message);
                accountPage.settled(false, true);
            }
        }, this);
        // holdDocument parks the WebView on about:blank; onPageFinished reports that page back
        // through blankFinished. canRestore allows loading the return URL only while resumed and
        // not destroyed.
        accountPage = new NativeAccountPage(policy, new NativeAccountPage.Host() {
            @Override public void evaluate(String script) { webView.evaluateJavascript(script, null); }
            @Override public void holdDocument() {
                webView.stopLoading();
                webView.loadUrl("about:blank");
            }
            @Override public void startConnection() { handoff.start(); }
            @Override public void cancelConnection() { handoff.cancel(); }
            @Override public void restore(String returnUrl) { webView.loadUrl(returnUrl); }
            @Override public void error(String message) { notice(message); }
            @Override public void timeout(String token) {
                // The token is passed back unchanged after the delay, so accountPage can match the
                // timer to the prepare step that started it.
                mainHandler.postDelayed(() -> accountPage.timedOut(token),
                        ACCOUNT_PREPARE_TIMEOUT_MS);
            }
            @Override public boolean canRestore() { return resumed && !destroyed; }
        });

        // Both clients are installed before any URL is loaded, so the first navigation already
        // goes through routing, generation counting and the progress intercept.
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setDownloadListener(files::onDownload);
        // Without WEB_MESSAGE_LISTENER no bridge is registered, and the page gets no native
        // replies at all.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) registerBridges();
        // The callback is always enabled, so every system back press goes to back(), including the
        // one that leaves the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { back(); }
        });
        updateToolbar();

        Intent intent = getIntent();
        String action = intent == null ? null : intent.getAction();
        String data = intent == null ? null : intent.getDataString();
        bodyPending = NativeQuietBodyEntry.matches(action, data);
        // acceptProgressIntent is called before the condition below, so a progress intent is
        // handed on even when acceptLaunch or the body shortcut would already allow the launch.
        boolean progress = intent != null && files.acceptProgressIntent(intent);
        // The launch goes on if any one of four cases holds: a subclass launch, a quiet-body link,
        // a progress intent, or a website action allowed for this mode. Otherwise the activity
        // finishes without loading anything.
        if (!acceptLaunch(intent) && !bodyPending && !progress
                && !NativeWebsiteAction.launchAllowed(policy.mode, action, data)) {
            finish();
            return;
        }
        String start = policy.origin + "/";
        // The first load waits until no account handoff is running. If the activity was destroyed
        // meanwhile, nothing is loaded.
        NativeAccountHandoff.awaitIdle(policy, mainHandler, () -> {
            if (destroyed) return;
            if (NativeAccountHandoff.needsRecovery(policy, this)) {
                // The interrupted cookie commit is finished by a new connection, which then
                // restores the start page.
                accountPage.recover(start);
                accountPage.start(start);
            } else {
                webView.loadUrl(start);
            }
        });
    }

    /** Lets a subclass take its own launch intent; the main activity takes none. */
    boolean acceptLaunch(Intent intent) {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this newest intent from now on.
        super.onNewIntent(intent);
        setIntent(intent);
        // requestBody returns early when no committed document is on the origin, and then
        // bodyPending stays true until documentCommitted retries.
        if (NativeQuietBodyEntry.matches(intent.getAction(), intent.getDataString())) {
            bodyPending = true;
            requestBody();
        }
        files.acceptProgressIntent(intent);
    }

    private void registerBridges() {
        // The version is used only when it parses as an Integer; a string "1" or a 1.5 gives 0.
        // message.length() passes the key count. The reply is one JSON string with requestId, ok
        // and error, where a missing error becomes JSON null.
        bridge(NativeWebsiteAction.BRIDGE, (data, origin, mainFrame, reply) -> {
            JSONObject message = new JSONObject(data);
            Object version = message.opt("v");
            website.receive(origin, mainFrame, version instanceof Integer ? (Integer) version : 0,
                    message.optString("action", null), message.optString("requestId", null),
                    message.length(), (requestId, success, error) -> reply.postMessage(
                            new JSONObject(Map.of("requestId", requestId, "ok", success,
                                    "error", error == null ? JSONObject.NULL : error)).toString()));
        });
        bridge(NativeProgressTransfer.BRIDGE, (data, origin, mainFrame, reply) -> {
            // The generation is captured on arrival. The supplier passed on is true only while no
            // newer document has started and the page is still on the origin.
            long asked = generation;
            if (mainFrame && policy.origin.equals(origin)) files.receiveProgress(data, asked,
                    () -> asked == generation && trusted(), reply::postMessage);
        });
        // Registered without the bridge() wrapper, so receiveMain gets the raw message with no
        // view, destroyed or type filtering; it is added only when the world host is available.
        if (worldHost.available()) WebViewCompat.addWebMessageListener(webView,
                AndroidWorldHost.MAIN_BRIDGE, Set.of(policy.origin), worldHost::receiveMain);
        // The notification and update bridges get origin and mainFrame themselves instead of being
        // filtered here.
        bridge(AndroidNotifications.BRIDGE, (data, origin, mainFrame, reply) ->
                notifications.receive(origin, mainFrame, data, reply::postMessage));
        bridge(NativeUpdatePolicy.BRIDGE, (data, origin, mainFrame, reply) ->
                updates.receive(origin, mainFrame, data));
        bridge(NativeSensesBridge.BRIDGE, (data, origin, mainFrame, reply) -> {
            if (mainFrame && policy.origin.equals(origin)) senses.receive(data, reply);
        });
        bridge(NativeSpeechBridge.BRIDGE, (data, origin, mainFrame, reply) -> {
            if (mainFrame && policy.origin.equals(origin)) speech.receive(data, reply);
        });
        // A missing token reads as an empty string and a missing ok as false, so a malformed reply
        // counts as a failed prepare.
        bridge(NativeAccountPage.BRIDGE, (data, origin, mainFrame, reply) -> {
            if (!mainFrame || !policy.origin.equals(origin)) return;
            JSONObject message = new JSONObject(data);
            accountPage.prepared(message.optString("token"), message.optBoolean("ok", false));
        });
    }

    /**
     * Handlers may throw; bridge() catches any exception and drops that message.
     */
    private interface Bridge {
        void receive(String data, String origin, boolean mainFrame, JavaScriptReplyProxy reply)
                throws Exception;
    }

    /** Registers a bridge for the installation origin and hands on its string messages. */
    private void bridge(String name, Bridge bridge) {
        // Besides the origin rule, each message is dropped if it comes from another WebView,
        // arrives after destroy, is not a string or has null data. The source origin is passed on
        // as a string, or as null when absent.
        WebViewCompat.addWebMessageListener(webView, name, Set.of(policy.origin),
                (view, message, sourceOrigin, isMainFrame, reply) -> {
                    if (view != webView || destroyed || message.getType() != WebMessageCompat.TYPE_STRING
                            || message.getData() == null) return;
                    try {
                        bridge.receive(message.getData(),
                                sourceOrigin == null ? null : sourceOrigin.toString(), isMainFrame, reply);
                    } catch (Exception ignored) {
                        // A malformed message is dropped, as a page of another origin is.
                    }
                });
    }

    /** The committed main document is on the installation origin. */
    private boolean trusted() {
        // False from onPageStarted until the first commit callback, so nothing counts as current
        // while a document is loading.
        return committed && !destroyed && policy.isInternal(documentUrl);
    }

    /** The activity is resumed and the trusted page is live. */
    private boolean active() {
        return resumed && trusted();
    }

    private final class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only main-frame navigations are routed; subframe navigations always load normally.
            return request.isForMainFrame() && route(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (view != webView) return;
            // The generation is raised before the helpers are invalidated, so any pending callback
            // that compares its captured generation already sees the new document.
            generation++;
            committed = false;
            documentUrl = url;
            presentation.beginNavigation();
            website.invalidate();
            files.onNavigation();
            worldHost.onMainNavigation();
            updates.invalidate();
            senses.invalidate();
            updateToolbar();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Both this and onPageFinished call documentCommitted; whichever comes first for a
            // document takes effect.
            documentCommitted(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            documentCommitted(view, url);
            // This about:blank is the one loaded by holdDocument; awaitsBlank keeps an unrelated
            // blank page from being reported.
            if ("about:blank".equals(url) && accountPage.awaitsBlank()) accountPage.blankFinished();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (view != webView) return;
            // Before commit, the URL stored by onPageStarted is kept. After commit, same-document
            // history changes update it.
            if (committed) documentUrl = url;
            presentation.historyChanged(url);
            updateToolbar();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (view != webView || !request.isForMainFrame()) return;
            presentation.documentFailed();
            updateToolbar();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Called for every request in every frame. Returning null lets the WebView load the
            // request as usual.
            return files.interceptProgress(request.getUrl().toString(), request.getMethod());
        }
    }

    /** Both commit callbacks end here; the first one for a document makes it current. */
    private void documentCommitted(WebView view, String url) {
        if (view != webView || committed) return;
        committed = true;
        documentUrl = url;
        presentation.documentCommitted(url);
        // Speech is reset at commit rather than at page start, unlike the helpers invalidated in
        // onPageStarted.
        speech.invalidate();
        speech.documentCommitted();
        worldHost.onMainCommitted();
        // Update readiness and the pending body request run only when the committed document is on
        // the origin.
        if (trusted()) {
            updates.ready();
            if (bodyPending) requestBody();
        }
        updateToolbar();
    }

    /** Internal links stay; account links start sign-in; external ones open outside. */
    private boolean route(String url) {
        // Returning false keeps the navigation in the WebView; every other case returns true, so
        // the WebView never loads it. An account-provider link starts sign-in with the current
        // document as the return URL, but only from a document on the origin. A URL that is
        // neither internal, account nor external is simply not loaded.
        if (policy.isInternal(url)) return false;
        if (policy.isAccountProvider(url)) {
            if (trusted()) accountPage.start(documentUrl);
        } else if (policy.isExternal(url)) {
            openOutside(url);
        }
        return true;
    }

    private boolean openOutside(String url) {
        try {
            // CATEGORY_BROWSABLE limits the handler to activities that accept links from a
            // browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException missing) {
            notice("No app can open this link.");
            return false;
        }
    }

    private void back() {
        // Back is handled in order by the first layer that takes it: leaving fullscreen, the world
        // view, cancelling sign-in, then page-level back navigation.
        if (fullscreen.hide() || worldHost.back()) return;
        if (accountPage.busy()) {
            accountPage.cancel();
            return;
        }
        // Captured so that a page reply that arrives after a new document has started reports
        // current() as false.
        long asked = generation;
        backNavigation.request(new NativeBackNavigation.Page() {
            @Override public boolean current() { return asked == generation && trusted(); }
            @Override public boolean rootDocument() { return !webView.canGoBack(); }
            @Override public boolean keyboardVisible() {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
                return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
            }
            @Override public void evaluate(String script, Consumer<String> callback) {
                webView.evaluateJavascript(script, callback::accept);
            }
            @Override public void hideKeyboard() {
                getSystemService(InputMethodManager.class)
                        .hideSoftInputFromWindow(webView.getWindowToken(), 0);
            }
            @Override public void leaveApp() { finish(); }
            @Override public void nativeHistoryBack() { webView.goBack(); }
        }, this::after);
    }

    /**
     * The task is wrapped in a new Runnable, so removeCallbacks removes only this posting even if
     * the same task was posted twice. The returned Runnable cancels the timer.
     */
    private Runnable after(long delayMs, Runnable task) {
        Runnable once = task::run;
        mainHandler.postDelayed(once, delayMs);
        return () -> mainHandler.removeCallbacks(once);
    }

    private void requestBody() {
        if (!trusted()) return;
        // Cleared only once a document on the origin is committed, so a shortcut that arrives
        // during a load is not lost.
        bodyPending = false;
        long asked = generation;
        quietBody.request(new NativeQuietBodyEntry.Host() {
            @Override public boolean current() { return asked == generation && trusted(); }
            @Override public void evaluate(String script, Consumer<String> callback) {
                webView.evaluateJavascript(script, callback::accept);
            }
            @Override public void unavailable(boolean busy) {
                if (busy) notice("Body controls are busy. Try the shortcut again in a moment.");
                else webView.loadDataWithBaseURL(policy.origin + "/", NativeQuietBodyEntry.BOOTSTRAP,
                        "text/html", "utf-8", null);
            }
            @Override public void accepted() {}
        }, this::after);
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The WebView's hidden callback is passed on so fullscreen can tell the page when the
            // custom view goes away.
            fullscreen.show(view, callback::onCustomViewHidden);
        }

        @Override
        public void onHideCustomView() {
            fullscreen.hide();
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            return files.onShowFileChooser(callback, params);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            List<String> resources = Arrays.asList(request.getResources());
            boolean camera = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            boolean microphone = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            // Denied unless the activity is active, the origin is internal, the request holds only
            // camera or microphone, the camera is not held by senses, and no other grant is
            // pending. For example, [VIDEO_CAPTURE, MIDI_SYSEX] has size 2 but counts 1, so it is
            // denied.
            if (!active() || !policy.isInternal(String.valueOf(request.getOrigin()))
                    || resources.size() != (camera ? 1 : 0) + (microphone ? 1 : 0)
                    || camera && senses.cameraReserved() || mediaGrant != null) {
                request.deny();
                return;
            }
            mediaGrant = new MediaGrant(request, camera, microphone);
            // While speech holds the microphone, the grant waits for speech to release it;
            // otherwise it goes on at once.
            if (microphone && speech.microphoneReserved())
                speech.awaitMicrophoneRelease(request, mediaGrant::released);
            else mediaGrant.released();
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // The pending wait in speech is cancelled even when no MediaGrant matches this
            // request.
            speech.cancelMicrophoneWait(request);
            if (mediaGrant != null && mediaGrant.request == request) mediaGrant.end();
        }
    }

    /**
     * The page's own camera or microphone request, with the Android permission prompt behind it.
     */
    private final class MediaGrant {
        final PermissionRequest request;
        final NativeMicrophoneOwnership.MediaPermissionGate gate =
                new NativeMicrophoneOwnership.MediaPermissionGate();
        final boolean camera, microphone;
        /**
         * Set at construction, so a grant that outlives its document is no longer current.
         */
        final long asked = generation;
        final List<String> needed = new ArrayList<>();

        MediaGrant(PermissionRequest request, boolean camera, boolean microphone) {
            this.request = request;
            this.camera = camera;
            this.microphone = microphone;
            if (camera) needed.add(Manifest.permission.CAMERA);
            if (microphone) needed.add(Manifest.permission.RECORD_AUDIO);
        }

        private boolean current() {
            return mediaGrant == this && asked == generation && !destroyed;
        }

        private boolean visible() {
            return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        private boolean granted() {
            for (String permission : needed)
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
            return true;
        }

        /** Once native capture has let the microphone go: denied unless the page may have it. */
        void released() {
            if (!current()) return;
            // Without microphone, or when speech allows a web microphone, the grant goes on;
            // otherwise it is ended and denied.
            if (!microphone || speech.webMicrophoneGrantAllowed()) {
                proceed();
                return;
            }
            end();
            request.deny();
        }

        /**
         * Grants at once when Android already allows it, else asks Android first; waits while
         * native capture holds the microphone.
         */
        void proceed() {
            // Returns without an answer while not current, while Android's prompt is open, or
            // while speech holds the microphone. A later resume or microphoneChanged call retries.
            if (!current() || gate.awaitingAndroidResult()
                    || microphone && speech.microphoneReserved()) return;
            boolean granted = granted();
            // Not yet granted and no prompt answer yet: launch the Android prompt if the gate
            // admits it, otherwise deny below. Not granted after an answer means the user
            // declined, so it also ends in denial.
            if (!granted && !gate.resultReady()) {
                if (gate.launch(resumed, visible(), current())
                        == NativeMicrophoneOwnership.MediaAdmission.GRANT) {
                    gate.androidRequested();
                    mediaLauncher.launch(needed.toArray(new String[0]));
                    return;
                }
            } else if (granted) {
                // With a prompt answer, the gate judges that answer; with no prompt needed, the
                // gate judges the launch directly.
                NativeMicrophoneOwnership.MediaAdmission admission = gate.resultReady()
                        ? gate.result(resumed, visible(), current())
                        : gate.launch(resumed, visible(), current());
                if (admission == NativeMicrophoneOwnership.MediaAdmission.WAIT_FOR_RESUME) return;
                if (admission == NativeMicrophoneOwnership.MediaAdmission.GRANT && active()) {
                    // end runs before grant so mediaGrant is null again when the page starts
                    // capture.
                    end();
                    // Recording the generation marks the camera as held by the web page until the
                    // next document starts.
                    if (camera) webCameraGeneration = generation;
                    request.grant(request.getResources());
                    return;
                }
            }
            end();
            request.deny();
        }

        /** Android's answer arrives before onResume, which hands it on. */
        void answered() {
            // The answer is recorded at once; proceed runs now only when resumed, and otherwise
            // from onResume.
            gate.result(resumed, visible(), current());
            if (resumed) proceed();
        }

        void end() {
            gate.finish();
            if (mediaGrant == this) mediaGrant = null;
        }
    }

    /**
     * A runtime permission that a bridge asks for; the answer is given once on the main thread when
     * the activity is active again.
     */
    private final class PermissionAsk {
        final String permission;
        final ActivityResultLauncher<String> launcher;
        /**
         * waiting holds the single pending callback, result stays null until Android answers, and
         * prompting stays true from launch until delivery. onPause passes prompting to senses and
         * speech.
         */
        Consumer<Boolean> waiting;
        Boolean result;
        boolean prompting;

        PermissionAsk(String permission) {
            this.permission = permission;
            launcher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        result = Boolean.TRUE.equals(granted);
                        deliver();
                    });
        }

        void ask(Consumer<Boolean> callback) {
            // Already granted gives true at once. A second ask while one is waiting gives false
            // instead of a second prompt. Otherwise the prompt is launched.
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                mainHandler.post(() -> callback.accept(true));
            } else if (waiting != null) {
                mainHandler.post(() -> callback.accept(false));
            } else {
                waiting = callback;
                result = null;
                prompting = true;
                launcher.launch(permission);
            }
        }

        void deliver() {
            // The answer is held until the page is active; onResume calls deliver again.
            if (waiting == null || result == null || !active()) return;
            Consumer<Boolean> callback = waiting;
            boolean granted = result;
            waiting = null;
            result = null;
            prompting = false;
            callback.accept(granted);
        }
    }

    private WindowInsetsControllerCompat systemBars() {
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }

    private void updateToolbar() {
        ActionBar bar = getActionBar();
        if (bar == null) return;
        // The presentation decides visibility from the debug flag and the fullscreen state.
        if (presentation.showToolbar(BuildConfig.DEBUG, inFullscreen)) bar.show();
        else bar.hide();
    }

    private void notice(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(NativeUpdateSession.PROCESS_STATE_KEY, updateSession.processToken);
        outState.putString(NativeUpdateSession.SESSION_STATE_KEY, updateSession.sessionId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // resumed is set before the helpers resume, so their active() checks already pass. Pending
        // permission answers and the media grant are handled last.
        resumed = true;
        notifications.resume();
        updates.resume();
        senses.resume();
        worldHost.onResume();
        accountPage.resume();
        cameraAsk.deliver();
        microphoneAsk.deliver();
        if (mediaGrant != null) mediaGrant.proceed();
    }

    @Override
    protected void onPause() {
        // Pending back and body steps are cancelled first; resumed is cleared only after every
        // helper has been suspended.
        backNavigation.cancel();
        quietBody.cancel();
        updates.suspend();
        senses.suspend(cameraAsk.prompting);
        speech.suspend(microphoneAsk.prompting);
        worldHost.onPause();
        resumed = false;
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first, so bridge callbacks, delayed tasks and the diagnostics path stop working on
        // this instance. The WebView is destroyed only after every helper has been closed.
        destroyed = true;
        if (live.get() == this) live = new WeakReference<>(null);
        backNavigation.cancel();
        quietBody.cancel();
        fullscreen.close();
        worldHost.close();
        files.close();
        updates.close();
        senses.close();
        speech.close();
        speech.webDocumentDestroyed();
        notifications.close();
        accountPage.close();
        if (mediaGrant != null) mediaGrant.end();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Runs the diagnostics snapshot script in the live page; called on the provider's pipe thread.
     */
    static UsbDiagnosticsSnapshot.Result captureUsbDiagnostics(long afterEvent, String afterEpoch) {
        // Runs off the main thread; WebView work reaches the main thread only through the posted
        // task below.
        CrowBotActivity activity = live.get();
        if (activity == null || activity.destroyed)
            return UsbDiagnosticsSnapshot.Result.failure("unavailable", "no_activity");
        return UsbDiagnosticsSnapshot.capture(new UsbDiagnosticsSnapshot.Host() {
            @Override public boolean post(Runnable task) { return activity.mainHandler.post(task); }
            @Override public void evaluate(String script,
                    Consumer<UsbDiagnosticsSnapshot.Result> callback) {
                // A destroyed activity makes evaluate throw instead of touching a destroyed
                // WebView.
                if (activity.destroyed) throw new IllegalStateException("destroyed");
                // The script value is paired with nativeState as read when the script returns, on
                // the main thread.
                activity.webView.evaluateJavascript(script, value -> callback.accept(
                        UsbDiagnosticsSnapshot.Result.success(value, activity.nativeState())));
            }
        }, afterEvent, afterEpoch, UsbDiagnosticsSnapshot.TIMEOUT_MS);
    }

    private String nativeState() {
        try {
            // A small JSON snapshot holding generation, active, fullscreen, world view shown and
            // sign-in state name; any exception gives an empty object instead.
            return new JSONObject().put("generation", generation).put("active", active())
                    .put("fullscreen", inFullscreen).put("world", worldHost.showingWorld())
                    .put("signIn", accountPage.state().name()).toString();
        } catch (Exception impossible) {
            return "{}";
        }
    }
}

/*
 * Runs a second WebView, the world view, beside the main WebView and relays JSON frames between
 * each page and a NativeWorldSession through WebView message listeners. Main-page frames enter
 * through receiveMain and world-page frames through the listener added in openWorld. Each frame is
 * size-checked, parsed into a map, gated on sender, frame, origin and current document, and handed
 * to the session. The session's callbacks post replies through the latest reply proxy, or ask the
 * Host to show one view or the other. A world view is built per origin, held to that origin for
 * navigation, downloads and file choosing, and destroyed on origin change, renderer loss or close,
 * while a one-second main-looper timer drives session.tick until close.
 */
package games.crowbot.client;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class AndroidWorldHost {
  static final String MAIN_BRIDGE = "CrowBotNativeWorldHost";
  static final String WORLD_BRIDGE = "CrowBotWorldNative";
  /**
   * parse rejects any frame longer than 49,152 characters (48 × 1024) before any JSON parsing
   * happens.
   */
  private static final int MAX_FRAME_CHARS = 48 * 1024;
  /**
   * Calls the page's ready hook only when it exists as a function, then fires the resume event in
   * every case.
   */
  private static final String READY_SCRIPT =
      "if(window.CrowBotNativeWorld&&typeof window.CrowBotNativeWorld.ready==='function')" +
          "window.CrowBotNativeWorld.ready();" +
          "window.dispatchEvent(new Event('crowbot:native-world-resume'));";

  /**
   * active and mainCurrent gate every inbound main frame and every script injection, and
   * mainGeneration tags main frames handed to the session.
   */
  interface Host {
    boolean active();

    boolean mainCurrent();

    long mainGeneration();

    void presentMain();

    void presentWorld(WebView world);

    void problem(String reason);
  }

  private final ComponentActivity activity;
  private final WebView mainView;
  private final InstallationPolicy policy;
  private final Host host;
  private final NativeWorldSession session;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Re-posts itself every 1000 ms so the session is ticked; once closed it stops rescheduling, and
   * close also removes any pending post.
   */
  private final Runnable expiry = new Runnable() {
    @Override
    public void run() {
      if (closed) {
        return;
      }
      session.tick();
      handler.postDelayed(this, 1000);
    }
  };
  private boolean closed;
  private WebView worldView;
  /**
   * Proxy from the last accepted main.ready frame; while it is null, frames the session sends to
   * main are dropped by post.
   */
  private JavaScriptReplyProxy mainReply;
  /**
   * Proxy from the latest world frame; cleared on each page start so a new document never receives
   * replies through the old document's proxy.
   */
  private JavaScriptReplyProxy worldReply;
  private String worldOrigin;
  /**
   * URL of the committed world document; it is null from onPageStarted until commit, which keeps
   * worldCurrent false during loads.
   */
  private String worldDocument;
  /**
   * URL reported by onPageStarted, accepted by committed as a match even when pageUrl differs from
   * getUrl.
   */
  private String worldStarted;
  /**
   * Reset to 0 for each new view and incremented on every page start, so the first load runs as
   * generation 1.
   */
  private long worldGeneration;
  private AndroidFileTransfers worldFiles;
  private boolean showingWorld;

  AndroidWorldHost(ComponentActivity activity, WebView mainView, InstallationPolicy policy, Host host) {
    this.activity = activity;
    this.mainView = mainView;
    this.policy = policy;
    this.host = host;
    this.session = new NativeWorldSession(policy.origin, policy.allowLoopback, new NativeWorldSession.Host() {
      @Override
      public void sendMain(Map<String, Object> frame) {
        post(mainReply, frame);
      }

      @Override
      public void sendWorld(Map<String, Object> frame) {
        post(worldReply, frame);
      }

      @Override
      public void presentMain() {
        // Cleared even when closed or inactive, so back no longer consumes the back key for a
        // world that is not shown.
        showingWorld = false;
        if (!closed && host.active()) {
          host.presentMain();
        }
      }

      @Override
      public void presentWorld() {
        if (!closed && host.active() && worldView != null) {
          showingWorld = true;
          host.presentWorld(worldView);
        }
      }

      @Override
      public void openWorldURL(String url) {
        openWorld(url);
      }

      @Override
      public long clock() {
        return SystemClock.elapsedRealtime();
      }

      // Only these three reasons reach the Host; any other reason, such as world_back, closes
      // without a problem report.
      @Override
      public void cancel(String reason) {
        if (reason.equals("world_protocol_error") || reason.equals("world_timeout") ||
            reason.equals("world_origin_changed")) {
          host.problem(reason);
        }
      }
    });
    handler.postDelayed(expiry, 1000);
  }

  boolean showingWorld() {
    return showingWorld;
  }

  /**
   * Both bridges depend on addWebMessageListener, so the feature check is part of availability.
   */
  boolean available() {
    return !closed && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
  }

  void receiveMain(WebView view, WebMessageCompat message, Uri sourceUri, boolean isMainFrame,
      JavaScriptReplyProxy reply) {
    // sourceUri may be null; it is then passed to origin as null rather than dereferenced.
    if (closed || view != mainView || !host.active() || !host.mainCurrent() || !isMainFrame ||
        !policy.origin.equals(NativeWorldSession.origin(sourceUri == null ? null : sourceUri.toString()))) {
      return;
    }
    try {
      Map<String, Object> request = parse(message.getData());
      if ("main.ready".equals(request.get("type"))) {
        // Stored before the session sees the frame, so replies the session sends while handling
        // main.ready can already be delivered.
        mainReply = reply;
      }
      if (session.receiveMain(policy.origin, true, host.mainGeneration(), request) &&
          "main.ready".equals(request.get("type"))) {
        announceWorldURL();
      }
    } catch (RuntimeException ignored) {
      // Any parse or session runtime failure closes the session as a protocol error instead of
      // propagating to WebView.
      session.close("world_protocol_error");
    }
  }

  /**
   * Called by the session through openWorldURL and throws on failure. A same-origin URL reuses the
   * view: an identical URL re-reports the current generation without reloading, and any other URL
   * loads in place. A new origin rebuilds the view from scratch.
   */
  private void openWorld(String url) {
    if (!available()) {
      throw new IllegalStateException("native_world_unavailable");
    }
    String origin = NativeWorldSession.approvedURL(url, policy.allowLoopback);
    if (origin == null) {
      throw new IllegalArgumentException("world_url_invalid");
    }
    if (worldView != null && origin.equals(worldOrigin)) {
      if (url.equals(worldView.getUrl())) {
        session.worldNavigated(worldGeneration, url);
      } else {
        worldView.loadUrl(url);
      }
      return;
    }
    destroyWorld();
    worldOrigin = origin;
    // A fresh view starts from generation 0, so generation numbers restart with the view.
    worldGeneration = 0;
    worldView = new WebView(activity);
    WebView view = worldView;
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    // Geolocation, file URLs, mixed content, popups and saved form data are disabled, and media
    // autoplay needs a gesture.
    settings.setGeolocationEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSaveFormData(false);
    settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    // Registered only for the world origin. The callback still rechecks that the sender is the
    // current view's top frame with a current document and a matching origin.
    WebViewCompat.addWebMessageListener(view, WORLD_BRIDGE,
        Collections.singleton(origin),
        (candidate, message, sourceUri, isMainFrame, reply) -> {
          if (candidate != worldView || closed || !host.active() || !isMainFrame || !worldCurrent() ||
              !worldOrigin.equals(NativeWorldSession.origin(sourceUri.toString()))) {
            return;
          }
          try {
            worldReply = reply;
            session.receiveWorld(worldOrigin, true, worldGeneration,
                parse(message.getData()));
          } catch (RuntimeException ignored) {
            session.close("world_protocol_error");
          }
        });
    // File transfers get a policy scoped to the world origin instead of the installation origin,
    // keeping mode and loopback.
    worldFiles = AndroidFileTransfers.forWorld(activity, view,
        new InstallationPolicy(origin, policy.mode, policy.allowLoopback));
    view.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType,
        contentLength) -> {
          // Downloads are refused unless the world document is committed, in origin and currently
          // shown.
          if (!worldCurrent() || !showingWorld || worldFiles == null) {
            host.problem("world_file_transfer_unavailable");
            return;
          }
          worldFiles.onDownload(downloadUrl, userAgent, contentDisposition, mimeType,
              contentLength);
        });
    view.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Every permission request and geolocation prompt is denied.
        request.deny();
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
          GeolocationPermissions.Callback callback) {
        callback.invoke(origin, false, false);
      }

      @Override
      public boolean onShowFileChooser(WebView chooserView, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        if (chooserView != worldView || !worldCurrent() || !showingWorld ||
            params.isCaptureEnabled() || worldFiles == null) {
          // Answering with null completes the chooser request, which WebView expects once true is
          // returned.
          callback.onReceiveValue(null);
          host.problem("world_file_transfer_unavailable");
          return true;
        }
        return worldFiles.onShowFileChooser(callback, params);
      }

      @Override
      public boolean onCreateWindow(WebView webView, boolean dialog, boolean gesture,
          Message resultMsg) {
        // Returning false means no new window is created for popups.
        return false;
      }
    });
    view.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the load, so any URL whose approved origin differs from
        // worldOrigin is blocked.
        return !allowed(request.getUrl().toString());
      }

      @SuppressWarnings("deprecation")
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !allowed(url);
      }

      @Override
      public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
        if (view != worldView) {
          return;
        }
        // Each page start bumps the generation and clears the document and reply, so frames from
        // the previous page fail worldCurrent.
        worldGeneration++;
        worldDocument = null;
        worldStarted = pageUrl;
        worldReply = null;
        if (worldFiles != null) {
          worldFiles.onNavigation();
        }
        session.worldNavigated(worldGeneration, pageUrl);
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String pageUrl, boolean isReload) {
        // Follows in-document URL changes only after a commit; while worldDocument is null it
        // stays null.
        if (view == worldView && allowed(pageUrl) && pageUrl.equals(view.getUrl()) &&
            worldDocument != null) {
          worldDocument = pageUrl;
        }
      }

      @Override
      public void onPageCommitVisible(WebView view, String pageUrl) {
        // Commit-visible and finished both route here; the first one to pass sets the document,
        // and a later one repeats the resume event.
        committed(view, pageUrl);
      }

      @Override
      public void onPageFinished(WebView view, String pageUrl) {
        committed(view, pageUrl);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler,
          SslError error) {
        // TLS errors always cancel the load and count as a navigation failure.
        sslErrorHandler.cancel();
        session.close("world_navigation_failed");
        host.problem("world_navigation_failed");
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        // Only main-frame failures end the world; subresource errors are ignored.
        if (request.isForMainFrame()) {
          session.close("world_navigation_failed");
          host.problem("world_navigation_failed");
        }
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse response) {
        if (request.isForMainFrame()) {
          session.close("world_navigation_failed");
          host.problem("world_navigation_failed");
        }
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view != worldView) {
          return false;
        }
        session.close("world_renderer_lost");
        destroyWorld();
        showingWorld = false;
        host.presentMain();
        host.problem("world_renderer_lost");
        // Returning true tells WebView the app handled the loss of this view's renderer; for other
        // views false is returned.
        return true;
      }
    });
    view.loadUrl(url);
  }

  private boolean allowed(String url) {
    // approvedURL yields null for an unapproved URL, and equals(null) is false, so such URLs are
    // never allowed.
    return worldOrigin != null && worldOrigin.equals(NativeWorldSession.approvedURL(url,
        policy.allowLoopback));
  }

  private boolean worldCurrent() {
    return !closed && worldView != null && worldDocument != null &&
        allowed(worldDocument) && allowed(worldView.getUrl());
  }

  private void committed(WebView view, String pageUrl) {
    if (view != worldView || !allowed(view.getUrl()) ||
        (!pageUrl.equals(view.getUrl()) && !pageUrl.equals(worldStarted))) {
      return;
    }
    worldDocument = view.getUrl();
    notifyWorld();
  }

  void onMainNavigation() {
    session.mainNavigated();
    // Frames to main are dropped until the new document sends main.ready again.
    mainReply = null;
  }

  void onMainCommitted() {
    if (closed || !host.active() || !host.mainCurrent()) {
      return;
    }
    mainView.evaluateJavascript(READY_SCRIPT, null);
    announceWorldURL();
  }

  private void announceWorldURL() {
    if (closed || !host.active() || !host.mainCurrent() || !worldCurrent()) {
      return;
    }
    mainView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('crowbot:native-world-available',{detail:{url:" +
            JSONObject.quote(worldView.getUrl()) + "}}));", null);
  }

  void onPause() {
    session.paused();
    // Both proxies are dropped, so each page must send a frame again after resume before it
    // receives replies.
    mainReply = null;
    worldReply = null;
    if (worldView != null) {
      worldView.onPause();
    }
  }

  void onResume() {
    if (closed) {
      return;
    }
    if (worldView != null) {
      worldView.onResume();
    }
    // Resume re-injects the ready script and re-announces the world, then wakes the world page.
    onMainCommitted();
    notifyWorld();
  }

  private void notifyWorld() {
    if (worldCurrent()) {
      worldView.evaluateJavascript(
          "window.dispatchEvent(new Event('crowbot:native-world-resume'));", null);
    }
  }

  /**
   * Consumes back only while the world is shown, closing the session as world_back and returning
   * to main.
   */
  boolean back() {
    if (!showingWorld) {
      return false;
    }
    session.close("world_back");
    showingWorld = false;
    host.presentMain();
    return true;
  }

  /**
   * Idempotent; after the first call the timer, proxies and world view are gone.
   */
  void close() {
    if (closed) {
      return;
    }
    session.dispose();
    closed = true;
    handler.removeCallbacks(expiry);
    mainReply = null;
    worldReply = null;
    destroyWorld();
    showingWorld = false;
  }

  private void destroyWorld() {
    if (worldFiles != null) {
      worldFiles.close();
    }
    worldFiles = null;
    worldReply = null;
    worldDocument = null;
    worldStarted = null;
    if (worldView != null) {
      WebView view = worldView;
      // Nulled before stopLoading and destroy, so callbacks fired during teardown fail their view
      // != worldView checks.
      worldView = null;
      if (view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      view.stopLoading();
      view.destroy();
    }
    worldOrigin = null;
  }

  /**
   * Only top-level keys are copied, and nested objects and arrays stay as org.json types. Example:
   * {"type":"main.ready","x":null} becomes {type=main.ready, x=null}. Null data reports
   * world_frame_too_large, and any JSON failure reports world_frame_invalid.
   */
  private static Map<String, Object> parse(String data) {
    if (data == null || data.length() > MAX_FRAME_CHARS) {
      throw new IllegalArgumentException("world_frame_too_large");
    }
    try {
      JSONObject object = new JSONObject(data);
      Map<String, Object> result = new LinkedHashMap<>();
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object value = object.get(key);
        result.put(key, value == JSONObject.NULL ? null : value);
      }
      return result;
    } catch (Exception error) {
      throw new IllegalArgumentException("world_frame_invalid");
    }
  }

  /**
   * Null values become JSONObject.NULL, and frames are dropped when there is no proxy.
   */
  private static void post(JavaScriptReplyProxy reply, Map<String, Object> frame) {
    if (reply == null) {
      return;
    }
    try {
      JSONObject object = new JSONObject();
      for (Map.Entry<String, Object> entry : frame.entrySet()) {
        object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
      }
      reply.postMessage(object.toString());
    } catch (Exception ignored) {
      // Delivery failures are ignored.
    }
  }
}

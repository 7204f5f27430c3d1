/*
 * Routes a WebView's file inputs, camera requests and downloads through Android activity results
 * and one background I/O thread, and serves a shared local progress file back to pages. A file
 * chooser becomes either a document picker or a video recorder launch, and its result answers the
 * page callback. An HTTPS download goes to a save dialog and is then streamed over
 * HttpURLConnection. A blob download is first pulled from the page in acknowledged, numbered
 * base64 chunks into a private temporary file, then copied to the chosen document and checked by
 * length and SHA-256. Request state lives in fields guarded by one lock, and each request records
 * the navigation generation it began in, so onNavigation and close, which bump that counter, turn
 * any later result, message or I/O step for it into a no-op.
 */
package games.crowbot.client;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptExecutionException;
import androidx.webkit.JavaScriptExecutionWorld;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.URLUtilCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewOutcomeReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects WebView file inputs and downloads to the Storage Access Framework.
 *
 * <p>Cookies are sent only to the installation origin, and authenticated HTTPS downloads from
 * that origin are never permitted to follow redirects.
 */
public final class AndroidFileTransfers implements AutoCloseable {
    private static final String LOG_TAG = "CrowBotFileTransfer";
    private static final String BLOB_BRIDGE_NAME = "crowbotFileTransfer";
    private static final String BLOB_WORLD_NAME = "crowbot_file_transfer_world";
    private static final String DEFAULT_MIME = "application/octet-stream";
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * Idle limit for a blob export; refreshBlobDeadlineLocked re-arms it on every accepted chunk
     * or end message, so only a silent page trips it, not a long one.
     */
    private static final int BLOB_IDLE_TIMEOUT_MS = 45_000;
    private static final int COPY_BUFFER_BYTES = 64 * 1024;
    /**
     * 48 KiB of raw bytes base64-encode to exactly 65536 characters (49152 / 3 * 4), so this limit
     * and RAW_BLOB_CHUNK_BYTES describe the same largest chunk.
     */
    private static final int MAX_BASE64_CHARS = 64 * 1024;
    private static final int RAW_BLOB_CHUNK_BYTES = 48 * 1024;
    private static final int MAX_REDIRECTS = 5;
    private static final int MAX_BLOB_FILE_NAME_CHARS = 1024;
    /**
     * Applied only in world mode by checkWorldExportSize, which counts bytes as they are captured.
     */
    private static final long MAX_WORLD_JSON_BYTES = 16 * 1024 * 1024;
    /**
     * Static source for progressNonce, which NativeProgressTransfer receives as a method reference
     * and so needs no instance.
     */
    private static final SecureRandom PROGRESS_RANDOM = new SecureRandom();
    /**
     * Static because instances built from the same policy id open the same preferences file; the
     * constructor, acceptProgressIntent and ProgressSource.release all take it before touching
     * that file.
     */
    private static final Object PROGRESS_PREFERENCES_LOCK = new Object();

    private final ComponentActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread, so capture writes, destination copies, stream closes and file deletion
     * run strictly in submission order and never overlap each other.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CrowBot-file-transfer");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Guards closed, the generation counters, the request fields below and the mutable parts of
     * each PendingDownload that are not volatile.
     */
    private final Object lock = new Object();
    private final ContentResolver contentResolver;
    private final ActivityResultLauncher<Intent> openDocumentLauncher;
    private final ActivityResultLauncher<Intent> createDocumentLauncher;
    private final ActivityResultLauncher<Intent> captureVideoLauncher;
    private final ActivityResultLauncher<String> videoPermissionLauncher;
    /**
     * Script handlers are kept only so close can remove them; each stays null when its feature or
     * origin was unavailable.
     */
    private final ScriptHandler blobBootstrap;
    private final ScriptHandler blobNameBootstrap;
    private final ScriptHandler videoBootstrap;
    /**
     * True when the bridge listener lives in its own execution world; the page must then send a
     * ready message before an export can start.
     */
    private final boolean blobBridgeIsolated;
    private final boolean blobBridgeAvailable;
    private final NativeProgressTransfer progress;
    private final SharedPreferences progressPreferences;
    private final WebView webView;
    private final InstallationPolicy policy;
    /**
     * World mode accepts only JSON blob exports and non-capture choosers, skips progress restore
     * and video capture, and registers its launchers under a random key.
     */
    private final boolean worldOnly;
    /**
     * A random prefix makes each world instance's activity-result keys distinct, so several can be
     * registered on the same activity.
     */
    private final String worldLauncherPrefix;
    private final String installationOrigin;
    private final JavaScriptExecutionWorld blobWorld;
    private final CookieManager cookieManager;

    private boolean closed;
    /**
     * Increments per download and becomes PendingDownload.generation, the export id echoed in
     * bridge messages and logs; distinct from navigationGeneration.
     */
    private long nextTransferId;
    /**
     * Bumped by onNavigation and close; a request whose stored value no longer matches is treated
     * as stale everywhere.
     */
    private long navigationGeneration;
    /**
     * Navigation generation in which blobReplyProxy sent ready; -1 means no ready message has been
     * seen since the last reset.
     */
    private long blobReplyGeneration = -1L;
    /**
     * The chooser whose callback is still owed an answer; openDocumentRequest or
     * videoCaptureRequest names which launcher produced it.
     */
    private FileChooserRequest fileChooserRequest;
    private FileChooserRequest openDocumentRequest;
    private FileChooserRequest videoCaptureRequest;
    private PendingDownload createDocumentRequest;
    /**
     * Set while a download is between onDownload and the save dialog's result, which blocks a
     * second download from starting.
     */
    private boolean createDocumentInFlight;
    private PendingDownload pendingDownload;
    private JavaScriptReplyProxy blobReplyProxy;

    public AndroidFileTransfers(ComponentActivity activity, WebView webView,
            InstallationPolicy policy) {
        this(activity, webView, policy, false);
    }

    public static AndroidFileTransfers forWorld(ComponentActivity activity, WebView webView,
            InstallationPolicy policy) {
        return new AndroidFileTransfers(activity, webView, policy, true);
    }

    /**
     * Builds, in order, the progress restore, cookie source, result launchers, the video marker
     * script, the blob bridge (isolated world first, main-world listener second) and finally the
     * blob name capture script, which is added only if some bridge exists.
     */
    private AndroidFileTransfers(ComponentActivity activity, WebView webView,
            InstallationPolicy policy, boolean worldOnly) {
        this.activity = activity;
        this.webView = webView;
        this.policy = policy;
        this.worldOnly = worldOnly;
        worldLauncherPrefix = worldOnly ? "crowbot-world-files-"
                + UUID.randomUUID() + ":" : null;
        contentResolver = activity.getContentResolver();
        // Null when the policy origin is not an http or https URL, which disables the marker
        // script, both bridges and same-origin cookie sending.
        installationOrigin = normalizedOrigin(policy.origin);
        // One preferences file per installation id holds the saved progress grant: keys uri, id
        // and persisted.
        String progressFile = "crowbot_local_progress_" + policy.id;
        progressPreferences = activity.getSharedPreferences(progressFile,
                Activity.MODE_PRIVATE);
        progress = new NativeProgressTransfer(policy.origin, AndroidFileTransfers::progressNonce);
        // Only full mode restores a saved grant; any runtime failure while reading it is swallowed
        // so a corrupt file cannot stop startup.
        if (!worldOnly) synchronized (PROGRESS_PREFERENCES_LOCK) {
            try {
                String savedUri = progressPreferences.getString("uri", null);
                String savedId = progressPreferences.getString("id", null);
                // The saved URI is re-offered only if NativeProgressTransfer.contentGrant accepts
                // it as a VIEW of the progress MIME type with a read grant assumed.
                if (NativeProgressTransfer.contentGrant(Intent.ACTION_VIEW,
                        "application/vnd.crowbot.brain+json", savedUri, true)) {
                    progress.offer(savedId, new ProgressSource(
                            activity.getApplicationContext().getContentResolver(),
                            progressPreferences, Uri.parse(savedUri), savedId));
                }
            } catch (RuntimeException ignored) {
                // Corrupt app-private metadata must not prevent normal WebView startup.
            }
        }
        installProgressWorker();

        CookieManager cookieManager = CookieManager.getInstance();
        // With multi-profile support the WebView's own profile supplies the cookies; otherwise the
        // process-wide default manager is used.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            try {
                cookieManager = WebViewCompat.getProfile(webView).getCookieManager();
            } catch (IllegalStateException | UnsupportedOperationException failed) {
                // Fall back to the default cookie manager. Only same-origin downloads receive
                // these cookies.
            }
        }
        this.cookieManager = cookieManager;

        // registerResult picks either the activity's lifecycle-bound registration or a keyed
        // registry entry, and close unregisters every launcher either way.
        openDocumentLauncher = registerResult("open",
                new ActivityResultContracts.StartActivityForResult(),
                this::handleOpenDocumentResult);
        createDocumentLauncher = registerResult("create",
                new ActivityResultContracts.StartActivityForResult(),
                this::handleCreateDocumentResult);
        captureVideoLauncher = worldOnly ? null : registerResult("video",
                new ActivityResultContracts.StartActivityForResult(),
                this::handleVideoCaptureResult);
        videoPermissionLauncher = worldOnly ? null : registerResult("camera-permission",
                new ActivityResultContracts.RequestPermission(), granted -> {
                    FileChooserRequest request;
                    synchronized (lock) {
                        request = videoCaptureRequest;
                    }
                    if (request == null) return;
                    if (Boolean.TRUE.equals(granted)) {
                        launchVideoCapture(request);
                    } else {
                        finishVideoCapture(request, null, "Camera permission was not granted. "
                                + "No video was saved.");
                    }
                });
        // An empty origin set is never passed on, because each injection below also requires
        // installationOrigin to be non-null.
        Set<String> allowedOrigins = installationOrigin == null
                ? Collections.<String>emptySet()
                : Collections.singleton(installationOrigin);
        ScriptHandler videoBootstrap = null;
        // Marks the top window of installation-origin pages with a frozen, non-writable object
        // announcing that file inputs with capture open the native recorder.
        if (!worldOnly && installationOrigin != null
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                videoBootstrap = WebViewCompat.addDocumentStartJavaScript(webView,
                        "if(window===top)Object.defineProperty(window,"
                                + "'CrowBotNativeVideoCapture',{value:Object.freeze({"
                                + "version:1,fileInputCapture:true})});",
                        allowedOrigins);
            } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
                // Pages then run without the native video capture marker.
            }
        }
        this.videoBootstrap = videoBootstrap;

        // Prefer an isolated execution world for the blob bridge; otherwise fall back to a
        // main-world message listener.
        JavaScriptExecutionWorld blobWorld = null;
        // The isolated attempt registers the listener before the bootstrap; if the bootstrap
        // fails, the listener is removed again so no half-configured world remains.
        ScriptHandler blobBootstrap = null;
        boolean blobBridgeIsolated = false;
        if (installationOrigin != null
                && WebViewFeature.isFeatureSupported("JS_INJECTION_IN_FRAME_AND_WORLD")) {
            boolean addedListener = false;
            try {
                blobWorld = WebViewCompat.getExecutionWorld(webView, BLOB_WORLD_NAME);
                WebViewCompat.addWebMessageListener(webView, BLOB_BRIDGE_NAME, allowedOrigins,
                        blobWorld, this::handleBlobMessage);
                addedListener = true;
                // At document end the isolated world exposes the bridge on globalThis and posts
                // ready, which handleBlobMessage turns into blobReplyProxy for that page.
                blobBootstrap = WebViewCompat.addJavaScriptOnEvent(webView,
                        "globalThis.__crowbotFileTransferBridge=" + BLOB_BRIDGE_NAME
                                + ";" + BLOB_BRIDGE_NAME + ".postMessage('{\"type\":\"ready\"}');",
                        WebViewCompat.INJECTION_EVENT_DOCUMENT_END, allowedOrigins, blobWorld);
                blobBridgeIsolated = true;
            } catch (IllegalArgumentException | UnsupportedOperationException failed) {
                if (addedListener && blobWorld != null) {
                    try {
                        WebViewCompat.removeWebMessageListener(webView, blobWorld, BLOB_BRIDGE_NAME);
                    } catch (RuntimeException ignored) {
                    }
                }
                blobWorld = null;
            }
        }

        boolean blobBridgeAvailable = false;
        // Main-world fallback: listener only, no bootstrap script, so no ready message arrives and
        // startBlobTransfer skips the reply-proxy check in this mode.
        if (installationOrigin != null && !blobBridgeIsolated
                && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            try {
                WebViewCompat.addWebMessageListener(webView, BLOB_BRIDGE_NAME, allowedOrigins,
                        this::handleBlobMessage);
                blobBridgeAvailable = true;
            } catch (IllegalArgumentException ignored) {
                blobBridgeAvailable = false;
            } catch (UnsupportedOperationException ignored) {
                blobBridgeAvailable = false;
            }
        } else {
            // Reached when no origin exists or the isolated world succeeded; availability then
            // equals the isolated result.
            blobBridgeAvailable = blobBridgeIsolated;
        }

        this.blobWorld = blobWorld;
        this.blobBootstrap = blobBootstrap;
        ScriptHandler blobNameBootstrap = null;
        // The name capture script only helps blob exports, so it is installed only when a bridge
        // can receive them.
        if (blobBridgeAvailable
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                blobNameBootstrap = WebViewCompat.addDocumentStartJavaScript(webView,
                        blobNameCaptureScript(), allowedOrigins);
            } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
                // Exports then use the name guessed from the download metadata.
            }
        }
        this.blobNameBootstrap = blobNameBootstrap;
        this.blobBridgeIsolated = blobBridgeIsolated;
        this.blobBridgeAvailable = blobBridgeAvailable;
    }

    private <I, O> ActivityResultLauncher<I> registerResult(String suffix,
            ActivityResultContract<I, O> contract,
            ActivityResultCallback<O> callback) {
        // activity.registerForActivityResult must run before the activity starts, while a keyed
        // registry entry can be made at any time but must be unregistered by hand, as close does.
        return worldOnly ? activity.getActivityResultRegistry()
                .register(worldLauncherPrefix + suffix, contract, callback)
                : activity.registerForActivityResult(contract, callback);
    }

    private void installProgressWorker() {
        // The service worker client is process-wide, so only full mode installs one; a world
        // instance leaves the existing client in place.
        if (worldOnly) return;
        ServiceWorkerController controller = ServiceWorkerController.getInstance();
        controller.setServiceWorkerClient(new ProgressWorkerClient(progress));
    }

    private void checkWorldExportSize(long current, int next) throws IOException {
        // Subtracting before comparing avoids long overflow: with current at 16 MiB minus 10 and
        // next at 20, current exceeds the limit minus 20, so the export is refused.
        if (worldOnly && (current < 0 || next < 0
                || current > MAX_WORLD_JSON_BYTES - next)) {
            throw new IOException("World JSON export exceeds 16 MiB");
        }
    }

    public boolean onShowFileChooser(ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        // Returning false tells WebView this method will not answer the callback; every other path
        // returns true and answers it, immediately or later.
        if (callback == null || params == null) return false;
        // World mode refuses camera capture and choosers from pages outside the installation
        // origin by answering null at once.
        if (worldOnly && (!isCurrentPageInstallationOrigin() || params.isCaptureEnabled())) {
            callback.onReceiveValue(null);
            return true;
        }
        boolean videoCapture = !worldOnly && videoCaptureRequested(params.isCaptureEnabled(),
                params.getMode(), params.getAcceptTypes());

        FileChooserRequest request;
        synchronized (lock) {
            if (closed) {
                callback.onReceiveValue(null);
                return true;
            }
            // A picker or recorder whose result has not returned yet keeps its slot; the new
            // chooser is refused rather than replacing it.
            if (videoCaptureRequest != null || openDocumentRequest != null) {
                callback.onReceiveValue(null);
                showError("Finish or cancel the current camera or file picker before "
                        + "choosing another file.");
                return true;
            }
            // Any older chooser still owed an answer gets null before this one takes its place.
            cancelFileChooserLocked();
            request = new FileChooserRequest(navigationGeneration, callback);
            fileChooserRequest = request;
            // The result handlers compare against these fields, so a result from one launcher
            // cannot answer the other's request.
            if (videoCapture) videoCaptureRequest = request;
            else openDocumentRequest = request;
        }

        if (videoCapture) {
            // The camera is opened only for the installation origin; otherwise the request ends
            // with a silent null.
            if (!isCurrentPageInstallationOrigin()) {
                finishVideoCapture(request, null, null);
                return true;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                try {
                    videoPermissionLauncher.launch(Manifest.permission.CAMERA);
                } catch (RuntimeException failed) {
                    finishVideoCapture(request, null,
                            "Camera permission could not be requested.");
                }
            } else {
                launchVideoCapture(request);
            }
            return true;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Multiple selection is offered only when the page asked for MODE_OPEN_MULTIPLE.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        if (worldOnly) intent.setType("application/json");
        else applyAcceptTypes(intent, params.getAcceptTypes());
        try {
            openDocumentLauncher.launch(intent);
        } catch (RuntimeException failed) {
            // Answers only if this request is still the owed one, and clears openDocumentRequest
            // so the next chooser is not blocked.
            synchronized (lock) {
                if (this.fileChooserRequest == request) {
                    this.fileChooserRequest = null;
                    this.openDocumentRequest = null;
                    request.callback.onReceiveValue(null);
                }
            }
            showError("No document picker is available.");
        }
        return true;
    }

    /** Uses platform video capture only for an explicit video-only chooser. */
    static boolean videoCaptureRequested(boolean captureEnabled, int mode, String[] acceptTypes) {
        if (!captureEnabled || mode != WebChromeClient.FileChooserParams.MODE_OPEN
                || acceptTypes == null || acceptTypes.length == 0) return false;
        boolean requestedVideo = false;
        for (String acceptType : acceptTypes) {
            if (acceptType == null || acceptType.trim().isEmpty()) continue;
            for (String value : acceptType.split(",")) {
                String type = value.trim().toLowerCase(Locale.ROOT);
                if (!type.equals("video/*") && !supportedCapturedVideoMime(type)) return false;
                requestedVideo = true;
            }
        }
        return requestedVideo;
    }

    /** Video types accepted from the phone's video recorder. */
    static boolean supportedCapturedVideoMime(String value) {
        // Parameters are dropped before comparing, so "Video/MP4; codecs=avc1" matches video/mp4.
        if (value == null) return false;
        String mime = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return mime.equals("video/mp4") || mime.equals("video/webm")
                || mime.equals("video/quicktime");
    }

    /**
     * A video request is current only while it owns both slots, the instance is open and no
     * navigation has happened since it began.
     */
    private boolean currentVideoCapture(FileChooserRequest request) {
        synchronized (lock) {
            return request != null && request == videoCaptureRequest
                    && request == fileChooserRequest
                    && !closed && request.navigationGeneration == navigationGeneration;
        }
    }

    private void launchVideoCapture(FileChooserRequest request) {
        if (!currentVideoCapture(request) || !isCurrentPageInstallationOrigin()) {
            finishVideoCapture(request, null, null);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A value of 1 asks the recorder for its high-quality setting, per the MediaStore extra.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        try {
            captureVideoLauncher.launch(intent);
        } catch (RuntimeException failed) {
            finishVideoCapture(request, null, "No phone video recorder could be opened. "
                    + "No video was saved.");
        }
    }

    private void handleVideoCaptureResult(ActivityResult result) {
        FileChooserRequest request;
        synchronized (lock) {
            request = videoCaptureRequest;
        }
        if (request == null) return;
        // A cancelled recording, a navigation or a foreign page ends the request with null and no
        // message.
        if (!currentVideoCapture(request) || !isCurrentPageInstallationOrigin()
                || result.getResultCode() != Activity.RESULT_OK) {
            finishVideoCapture(request, null, null);
            return;
        }

        Uri[] uris = extractDocumentUris(result.getData());
        if (uris == null || uris.length != 1) {
            finishVideoCapture(request, null,
                    "The phone camera did not return one video.");
            return;
        }

        try {
            // Requires a recorder MIME type and a length other than zero; an unknown length (-1
            // from AssetFileDescriptor) still passes.
            if (!supportedCapturedVideoMime(contentResolver.getType(uris[0]))) {
                throw new IOException("Unsupported video type");
            }
            // The web page receives the camera's URI; the recorded file is left in place.
            try (AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(
                    uris[0], "r")) {
                if (descriptor == null || descriptor.getLength() == 0) {
                    throw new IOException("Empty camera result");
                }
            }
        } catch (IOException | RuntimeException failed) {
            finishVideoCapture(request, null, "The recorded video could not be opened in "
                    + "Gallery. The phone camera's original is unchanged.");
            return;
        }
        finishVideoCapture(request, uris, null);
    }

    private void finishVideoCapture(FileChooserRequest request, Uri[] result, String error) {
        synchronized (lock) {
            // Only the matching video request may finish; currentVideoCapture is evaluated before
            // videoCaptureRequest is cleared because it requires that field to still point here.
            if (request != videoCaptureRequest) return;
            boolean canDeliver = currentVideoCapture(request);
            videoCaptureRequest = null;
            if (fileChooserRequest != request) return;
            fileChooserRequest = null;
            // A stale request is still answered, with null, and its error message is suppressed so
            // an old page gets no toast.
            request.callback.onReceiveValue(canDeliver ? result : null);
            if (canDeliver && error != null) showError(error);
        }
    }

    public void onDownload(String url, String userAgent, String contentDisposition, String mimeType,
            long contentLength) {
        Uri uri = safeParse(url);
        boolean blob = uri != null && "blob".equalsIgnoreCase(uri.getScheme());
        boolean https = uri != null && "https".equalsIgnoreCase(uri.getScheme());
        // World mode accepts only blob URLs whose sanitized MIME type is exactly application/json.
        if (worldOnly && (!blob || !"application/json".equals(sanitizeMimeType(mimeType)))) {
            showError("Only JSON World backup exports can be saved here.");
            return;
        }
        if (!blob && !https) {
            showError("This download type is not supported.");
            return;
        }
        // Blob exports need a bridge, an installation-origin page and a blob URL whose inner
        // origin is the installation origin.
        if (blob && (!blobBridgeAvailable || !isCurrentPageInstallationOrigin()
                || !blobBelongsToInstallation(url))) {
            showError("This CrowBot export cannot be saved by the installed WebView.");
            return;
        }
        if (https && !isAllowedHttps(url)) {
            showError("This download address is not allowed.");
            return;
        }

        // The name and type are worked out before locking; a name the page supplies with its end
        // message can later replace fileName.
        String sanitizedMimeType = sanitizeMimeType(mimeType);
        String fileName = safeFileName(url, contentDisposition, sanitizedMimeType);
        PendingDownload request;
        synchronized (lock) {
            if (closed) return;
            if (createDocumentInFlight) {
                showError("Finish the current save request first.");
                return;
            }
            // Starting a download cancels any previous one, which closes its streams, deletes its
            // temp file and destination, and clears its deadline.
            cancelPendingDownloadLocked();
            request = new PendingDownload(++nextTransferId, navigationGeneration, url,
                    sanitizeHeader(userAgent), blob);
            request.mimeType = sanitizedMimeType;
            request.fileName = fileName;
            pendingDownload = request;
            // Set for both kinds, so for blobs it also covers the capture phase before the save
            // dialog opens.
            createDocumentInFlight = true;
        }

        // Blobs are captured in full before any save dialog appears; HTTPS downloads open the
        // dialog first and stream afterwards.
        if (blob) {
            Log.i(LOG_TAG, "Export " + request.generation + ": capture requested");
            runIo(() -> prepareBlobCapture(request));
        } else {
            launchCreateDocument(request);
        }
    }

    private void launchCreateDocument(PendingDownload request) {
        synchronized (lock) {
            // createDocumentRequest tells handleCreateDocumentResult which download the chosen
            // document belongs to.
            if (!isActiveLocked(request)) return;
            createDocumentRequest = request;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType(request.mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, request.fileName);
        try {
            Log.i(LOG_TAG, "Export " + request.generation
                    + ": document picker requested");
            createDocumentLauncher.launch(intent);
        } catch (RuntimeException failed) {
            // A failed launch releases the in-flight flag and cancels the download only if it is
            // still the pending one.
            synchronized (lock) {
                createDocumentInFlight = false;
                createDocumentRequest = null;
                if (pendingDownload == request) cancelPendingDownloadLocked();
            }
            showError("No document picker is available.");
        }
    }

    /**
     * Runs on the I/O thread: creates a private temporary file and attaches its buffered stream to
     * the request, then hands control to the main thread, where WebView calls must run.
     */
    private void prepareBlobCapture(PendingDownload request) {
        File captureFile = null;
        BufferedOutputStream captureOutput = null;
        try {
            captureFile = File.createTempFile("crowbot-export-",
                    ".part", activity.getCacheDir());
            captureOutput = new BufferedOutputStream(new FileOutputStream(captureFile),
                    COPY_BUFFER_BYTES);
            synchronized (lock) {
                // The request may have been cancelled while the file was created; the new file is
                // then closed and deleted here because no cancel path knows about it.
                if (!isActiveLocked(request)) {
                    closeQuietly(captureOutput);
                    captureFile.delete();
                    return;
                }
                request.captureFile = captureFile;
                request.output = captureOutput;
            }
            mainHandler.post(() -> startBlobTransfer(request));
        } catch (IOException | RuntimeException failed) {
            if (captureOutput != null) closeQuietly(captureOutput);
            if (captureFile != null) captureFile.delete();
            failDownload(request, "The CrowBot export could not be prepared in private storage.");
        }
    }

    public void onNavigation() {
        // Progress is invalidated outside the lock, then the generation bump makes every chooser,
        // download and pending message from the old page stale; the old reply proxy is dropped so
        // only a fresh ready can arm exports.
        progress.invalidate();
        synchronized (lock) {
            if (closed) return;
            navigationGeneration++;
            blobReplyProxy = null;
            blobReplyGeneration = -1L;
            cancelFileChooserLocked();
            cancelPendingDownloadLocked();
        }
    }

    @Override
    public void close() {
        // Only the first call passes the closed check; later calls still reach progress.close and
        // then return.
        progress.close();
        synchronized (lock) {
            if (closed) return;
            closed = true;
            navigationGeneration++;
            blobReplyProxy = null;
            blobReplyGeneration = -1L;
            cancelFileChooserLocked();
            cancelPendingDownloadLocked();
        }
        // The listener is removed through the same route it was added by: world-scoped when
        // isolated, plain otherwise.
        if (blobBridgeAvailable) {
            try {
                if (blobBridgeIsolated && blobWorld != null
                        && WebViewFeature.isFeatureSupported(
                                "JS_INJECTION_IN_FRAME_AND_WORLD")) {
                    WebViewCompat.removeWebMessageListener(webView, blobWorld, BLOB_BRIDGE_NAME);
                } else if (WebViewFeature.isFeatureSupported(
                        WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    WebViewCompat.removeWebMessageListener(webView, BLOB_BRIDGE_NAME);
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (blobBootstrap != null) {
            try {
                blobBootstrap.remove();
            } catch (RuntimeException ignored) {
            }
        }
        if (blobNameBootstrap != null) {
            try {
                blobNameBootstrap.remove();
            } catch (RuntimeException ignored) {
            }
        }
        if (videoBootstrap != null) {
            try {
                videoBootstrap.remove();
            } catch (RuntimeException ignored) {
            }
        }
        openDocumentLauncher.unregister();
        createDocumentLauncher.unregister();
        if (captureVideoLauncher != null) captureVideoLauncher.unregister();
        if (videoPermissionLauncher != null) videoPermissionLauncher.unregister();
        // Queued I/O tasks still run after shutdown, while later runIo submissions are rejected
        // and ignored.
        ioExecutor.shutdown();
    }

    private static Uri progressIntentUri(Intent intent) {
        // Accepts a VIEW intent's data, or a SEND intent's stream agreeing with a one-item
        // ClipData: stream A with clip [A] gives A, clip [A, B] gives null, and no stream with
        // clip [B] gives B.
        if (intent == null) return null;
        try {
            Uri uri;
            if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
            else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // From API 33 the typed getParcelableExtra overload is used; older devices use the
                // untyped one.
                uri = Build.VERSION.SDK_INT >= 33
                        ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                        : intent.getParcelableExtra(Intent.EXTRA_STREAM);
                ClipData clip = intent.getClipData();
                if (clip != null) {
                    if (clip.getItemCount() != 1) return null;
                    Uri clipped = clip.getItemAt(0).getUri();
                    if (uri == null) uri = clipped;
                    else if (!uri.equals(clipped)) return null;
                }
            } else uri = null;
            // NativeProgressTransfer.contentGrant decides from action, type, URI text and whether
            // the read-grant flag is set.
            if (uri != null && NativeProgressTransfer.contentGrant(intent.getAction(),
                    intent.getType(), uri.toString(),
                    (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0)) {
                return uri;
            }
        } catch (RuntimeException ignored) {
            // Malformed intent values must never break normal Activity startup.
        }
        return null;
    }

    static boolean isProgressIntent(Intent intent) {
        // Static check usable before an instance exists; it takes no permission and writes
        // nothing.
        return progressIntentUri(intent) != null;
    }

    /** Stores at most one pending external progress grant. */
    boolean acceptProgressIntent(Intent intent) {
        // Locks are taken static lock first, then the instance lock. While a grant is pending only
        // the same URI is accepted, and that repeat can only record a newly persisted permission;
        // a new grant gets a random id saved with commit, and a failed commit releases any
        // persisted permission just taken.
        Uri uri = progressIntentUri(intent);
        if (uri == null) return false;
        try {
            synchronized (PROGRESS_PREFERENCES_LOCK) {
                synchronized (lock) {
                    if (closed) return false;
                    String existingUri = progressPreferences.getString("uri", null);
                    if (progress.pending() && !uri.toString().equals(existingUri)) return false;
                    boolean persisted = false;
                    if ((intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                        try {
                            contentResolver.takePersistableUriPermission(uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            persisted = true;
                        } catch (SecurityException ignored) {
                        }
                    }
                    if (progress.pending()) {
                        if (persisted) progressPreferences.edit()
                                .putBoolean("persisted", true).commit();
                        return true;
                    }
                    String id = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = progressPreferences.edit()
                            .putString("uri", uri.toString())
                            .putString("id", id)
                            .putBoolean("persisted", persisted);
                    if (!editor.commit()) {
                        if (persisted) try {
                            contentResolver.releasePersistableUriPermission(uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException ignored) {
                        }
                        return false;
                    }
                    return progress.offer(id, new ProgressSource(
                            activity.getApplicationContext().getContentResolver(), progressPreferences,
                            uri, id));
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    void invalidateProgress() {
        progress.invalidate();
    }

    void receiveProgress(String message, long generation, BooleanSupplier current,
            Consumer<String> reply) {
        try {
            // Messages over 512 characters, or arriving after the page stopped being current, get
            // no reply at all; neither does a requestId outside 1 to 80 letters, digits, dashes or
            // underscores.
            if (message == null || message.length() > 512 || !current.getAsBoolean()) return;
            JSONObject value = new JSONObject(message);
            String requestId = value.opt("requestId") instanceof String
                    ? value.getString("requestId") : "";
            if (!requestId.matches("[A-Za-z0-9_-]{1,80}")) return;
            String type = value.opt("type") instanceof String
                    ? value.getString("type") : "";
            boolean pending = "progress.pending".equals(type);
            boolean release = "progress.release".equals(type);
            boolean discard = "progress.discard".equals(type);
            // Exact key counts reject extra fields: pending has v, type and requestId (3); discard
            // adds transferId (4); release also adds committed set to true (5). An invalid request
            // is still answered, with invalid_request.
            boolean valid = value.opt("v") instanceof Integer
                    && value.getInt("v") == 1
                    && ((pending && value.length() == 3)
                    || (release && value.length() == 5
                    && Boolean.TRUE.equals(value.opt("committed"))
                    && value.opt("transferId") instanceof String)
                    || (discard && value.length() == 4
                    && value.opt("transferId") instanceof String));
            // The epoch is captured on the calling thread; if it changes before the I/O task runs,
            // that task drops the request silently.
            long epoch = progress.epoch();
            runIo(() -> {
                JSONObject response = new JSONObject();
                boolean removed = false;
                long responseEpoch = -1L;
                try {
                    response.put("v", 1).put("type", type + ".result")
                            .put("requestId", requestId);
                    if (!valid) throw new IOException("invalid_request");
                    if (progress.epoch() != epoch) return;
                    if (pending) {
                        NativeProgressTransfer.Descriptor descriptor =
                                progress.describe(generation);
                        response.put("ok", true).put("pending", descriptor != null);
                        if (descriptor != null) {
                            response.put("descriptor", new JSONObject()
                                    .put("transferId", descriptor.transferId())
                                    .put("localPath", descriptor.localPath())
                                    .put("mimeType", "application/vnd.crowbot.brain+json")
                                    .put("maxBytes", NativeProgressTransfer.MAX_BYTES)
                                    .put("byteLength", descriptor.byteLength() < 0
                                            ? JSONObject.NULL : descriptor.byteLength())
                                    .put("persistedGrant", descriptor.persistedGrant()));
                        }
                    } else {
                        String transferId = value.getString("transferId");
                        // Discard is tied to the captured epoch, release to the page generation; a
                        // false result becomes a stale_transfer error.
                        removed = discard ? progress.discard(transferId, epoch)
                                : progress.release(transferId, generation, true);
                        if (!removed) throw new IOException("stale_transfer");
                        response.put("ok", true).put(discard ? "discarded" : "released", true)
                                .put("transferId", transferId);
                    }
                } catch (Exception failure) {
                    if (failure instanceof NativeProgressTransfer.RemovalFailure)
                        responseEpoch = ((NativeProgressTransfer.RemovalFailure)
                                failure).epoch;
                    try {
                        // Tell the page which transfer is still pending.
                        if (pending && valid && progress.pendingId() != null) {
                            response.put("pending", true)
                                    .put("transferId", progress.pendingId());
                        }
                        response.put("ok", false).put("error", new JSONObject()
                                .put("code", "invalid_request".equals(failure.getMessage())
                                        ? "invalid_request" : "local_transfer_unavailable")
                                .put("message", "This local progress file could not be read or "
                                        + "released. Share it again if Android withdrew access."));
                    } catch (JSONException ignored) {
                    }
                }
                // A reply is sent only if the epoch now equals the captured one, plus one after a
                // removal; a RemovalFailure supplies its own. With 4 captured and a successful
                // release, the epoch must read 5 or the reply is dropped.
                if (responseEpoch < 0)
                    responseEpoch = epoch + (removed ? 1 : 0);
                if (progress.epoch() != responseEpoch) return;
                final String body = response.toString();
                final long activeEpoch = responseEpoch;
                mainHandler.post(() -> {
                    // Checked again on the main thread, since the page or epoch may change between
                    // the I/O task and delivery.
                    if (!current.getAsBoolean() || progress.epoch() != activeEpoch) return;
                    try {
                        reply.accept(body);
                    } catch (RuntimeException ignored) {
                    }
                });
            });
        } catch (Exception ignored) {
        }
    }

    WebResourceResponse interceptProgress(String url, String method) {
        return progressResponse(progress.intercept(url, method));
    }

    static WebResourceResponse unavailableProgress() {
        return progressResponse(NativeProgressTransfer.gone());
    }

    private static WebResourceResponse progressResponse(NativeProgressTransfer.Response value) {
        // A null response from intercept lets WebView load the request normally.
        if (value == null) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Pragma", "no-cache");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Content-Security-Policy", "default-src 'none'");
        // Only status 200 gets the progress MIME type and reason OK; every other status is
        // labelled Gone with a JSON body.
        return new WebResourceResponse(value.status() == HttpURLConnection.HTTP_OK
                ? "application/vnd.crowbot.brain+json" : "application/json", "UTF-8",
                value.status(), value.status() == HttpURLConnection.HTTP_OK ? "OK" : "Gone",
                headers, value.body());
    }

    private static String progressNonce() {
        // 16 random bytes become a 32-character lowercase hex string.
        byte[] bytes = new byte[16];
        PROGRESS_RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    private void handleOpenDocumentResult(ActivityResult result) {
        FileChooserRequest request;
        synchronized (lock) {
            request = openDocumentRequest;
            // openDocumentRequest is cleared on every result, so a late or stale result cannot
            // block the next chooser.
            openDocumentRequest = null;
            if (request == null || closed || request != fileChooserRequest
                    || request.navigationGeneration != navigationGeneration) {
                // A stale request that is still owed an answer gets null; one already answered by
                // cancellation is left alone.
                if (request != null && request == fileChooserRequest) {
                    fileChooserRequest = null;
                    request.callback.onReceiveValue(null);
                }
                return;
            }
            fileChooserRequest = null;
        }

        Uri[] uris = result.getResultCode() == Activity.RESULT_OK
                ? extractDocumentUris(result.getData()) : null;
        // Only content URIs survive extraction; an empty or cancelled result answers null.
        request.callback.onReceiveValue(uris == null || uris.length == 0 ? null : uris);
    }

    private void handleCreateDocumentResult(ActivityResult result) {
        PendingDownload request;
        Uri destination;
        synchronized (lock) {
            // The in-flight flag is released on every save dialog result, whether or not the
            // download is still active.
            createDocumentInFlight = false;
            request = createDocumentRequest;
            createDocumentRequest = null;
            destination = result.getResultCode() == Activity.RESULT_OK
                    && result.getData() != null ? result.getData().getData() : null;
            if (request == null || !isActiveLocked(request)) {
                // A document created for a download that has since ended would stay empty, so it
                // is deleted on the I/O thread and the user is told to export again.
                if (isContentUri(destination)) {
                    Uri unexpected = destination;
                    runIo(() -> deleteFailedDestination(unexpected));
                    showError("The export session ended before this file could be saved. "
                            + "Please export again.");
                }
                return;
            }
            // Cancelling the dialog, or a non-content result, cancels the download silently.
            if (!isContentUri(destination)) {
                cancelPendingDownloadLocked();
                return;
            }
            request.destination = destination;
            Log.i(LOG_TAG, "Export " + request.generation + ": destination selected");
        }
        runIo(() -> openDestinationAndStart(request));
    }

    /**
     * Runs on the I/O thread. The activity check is repeated after opening because the provider
     * call can be slow; for blobs the stream slot reused here was emptied when the capture
     * finished.
     */
    private void openDestinationAndStart(PendingDownload request) {
        try {
            synchronized (lock) {
                if (!isActiveLocked(request)) return;
            }
            // Mode "w" asks the provider to overwrite the new document.
            OutputStream opened = contentResolver.openOutputStream(request.destination, "w");
            if (opened == null) {
                throw new IOException("Document provider returned no output stream");
            }
            BufferedOutputStream output = new BufferedOutputStream(opened, COPY_BUFFER_BYTES);
            synchronized (lock) {
                if (!isActiveLocked(request)) {
                    closeQuietly(output);
                    return;
                }
                request.output = output;
            }
            if (request.blob) saveCapturedBlob(request);
            else downloadHttps(request);
        } catch (IOException | RuntimeException failed) {
            failDownload(request, "The selected file could not be opened for writing.");
        }
    }

    private void startBlobTransfer(PendingDownload request) {
        JavaScriptReplyProxy replyProxy;
        synchronized (lock) {
            if (!isActiveLocked(request)) return;
            replyProxy = blobReplyProxy;
            // An isolated bridge needs a ready proxy from this same navigation; otherwise the
            // export fails instead of waiting for the deadline.
            if (blobBridgeIsolated
                    && (replyProxy == null || blobReplyGeneration != request.navigationGeneration)) {
                failDownloadLocked(request, "The CrowBot page is not ready to export this file.");
                return;
            }
            // A fresh nonce per export lets handleBlobMessage ignore messages from any earlier or
            // parallel script run.
            request.nonce = randomNonce();
            refreshBlobDeadlineLocked(request);
        }
        try {
            Log.i(LOG_TAG, "Export " + request.generation + ": producer dispatched, isolated="
                    + blobBridgeIsolated);
            // Isolated exports run in the bridge world through the reply proxy; main-world exports
            // use evaluateJavascript and require the page to still be the installation origin.
            if (blobBridgeIsolated && WebViewFeature.isFeatureSupported(
                    "JS_INJECTION_IN_FRAME_AND_WORLD")) {
                executeBlobScript(replyProxy, blobTransferScript(request),
                        () -> failDownload(request,
                                "The CrowBot export could not be started."));
            } else if (isCurrentPageInstallationOrigin()) {
                webView.evaluateJavascript(blobTransferScript(request), null);
            } else {
                failDownload(request, "The CrowBot page changed before this export started.");
            }
        } catch (RuntimeException failed) {
            failDownload(request, "The CrowBot export could not be started.");
        }
    }

    private void refreshBlobDeadlineLocked(PendingDownload request) {
        // The old deadline is removed before a new one is posted, so only one timer per request is
        // ever pending.
        if (request.blobDeadline != null) mainHandler.removeCallbacks(request.blobDeadline);
        request.blobDeadline = () -> failDownload(request,
                "The CrowBot page did not finish this export. Please try Export again.");
        mainHandler.postDelayed(request.blobDeadline, BLOB_IDLE_TIMEOUT_MS);
    }

    /** Runs the export script in the reply proxy's world and reports execution errors. */
    static void executeBlobScript(JavaScriptReplyProxy replyProxy, String script, Runnable failure) {
        // The script's own value is ignored; progress arrives as bridge messages, and only an
        // execution error fails the export.
        replyProxy.executeJavaScript(script, new WebViewOutcomeReceiver<String,
                JavaScriptExecutionException>() {
            @Override
            public void onResult(String result) {
            }

            @Override
            public void onError(JavaScriptExecutionException error) {
                failure.run();
            }
        });
    }

    private void handleBlobMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Only string messages from this WebView's main frame at the installation origin are
        // considered.
        if (view != webView || !isMainFrame
                || !sameOrigin(sourceOrigin == null ? null : sourceOrigin.toString(),
                        installationOrigin) || message.getType() != WebMessageCompat.TYPE_STRING) {
            return;
        }
        String data = message.getData();
        if (data == null) return;

        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException ignored) {
            return;
        }
        String type = json.optString("type", "");
        // ready records which proxy and navigation may run exports; a later ready replaces it.
        if ("ready".equals(type)) {
            synchronized (lock) {
                if (!closed) {
                    blobReplyProxy = replyProxy;
                    blobReplyGeneration = navigationGeneration;
                }
            }
            return;
        }

        PendingDownload request;
        int sequence;
        synchronized (lock) {
            request = pendingDownload;
            // A message must match the active blob request's nonce and export generation; anything
            // else is dropped without failing the export.
            if (request == null || !request.blob || !isActiveLocked(request)
                    || request.nonce == null || !request.nonce.equals(json.optString("nonce", null))
                    || request.generation != json.optLong("generation", -1L)) {
                return;
            }
            if ("error".equals(type)) {
                failDownloadLocked(request, "The CrowBot page could not read this export.");
                return;
            }
            sequence = json.optInt("sequence", -1);
            // Chunks are accepted strictly in order and one at a time: sequence must equal
            // nextSequence and the previous write must have been acknowledged; a duplicate or
            // skipped sequence fails the export.
            if (sequence != request.nextSequence || request.writeInFlight) {
                failDownloadLocked(request, "The CrowBot export returned invalid data.");
                return;
            }
            if ("end".equals(type)) {
                String name = blobFileName(json.opt("fileName"));
                if (name != null) request.fileName = name;
            }
            // writeInFlight stays set until the I/O write completes and the main thread advances
            // nextSequence, which is also when the ack is sent.
            request.writeInFlight = true;
            refreshBlobDeadlineLocked(request);
        }

        if ("chunk".equals(type)) {
            String data64 = json.optString("data", "");
            // Limits are checked on both sides of decoding: at most 65536 base64 characters and at
            // most 49152 decoded bytes, never zero.
            if (data64.length() == 0 || data64.length() > MAX_BASE64_CHARS) {
                failDownload(request, "The CrowBot export returned an invalid chunk.");
                return;
            }
            final byte[] bytes;
            try {
                bytes = Base64.decode(data64, Base64.NO_WRAP);
            } catch (IllegalArgumentException failed) {
                failDownload(request, "The CrowBot export returned an invalid chunk.");
                return;
            }
            if (bytes.length == 0 || bytes.length > RAW_BLOB_CHUNK_BYTES) {
                failDownload(request, "The CrowBot export returned an invalid chunk.");
                return;
            }
            runIo(() -> writeBlobChunk(request, sequence, bytes, replyProxy));
        } else if ("end".equals(type)) {
            long declaredBytes = json.optLong("byteLength", -1L);
            // declaredBytes defaults to -1 when missing, which BlobCapture.finish then rejects.
            runIo(() -> finishBlobDownload(request, sequence, declaredBytes, replyProxy));
        } else {
            failDownload(request, "The CrowBot export returned invalid data.");
        }
    }

    private void writeBlobChunk(PendingDownload request, int sequence, byte[] bytes,
            JavaScriptReplyProxy replyProxy) {
        try {
            OutputStream output;
            synchronized (lock) {
                // The request and sequence are checked again because a cancel or navigation may
                // have happened while this task waited in the queue.
                if (!isActiveLocked(request) || sequence != request.nextSequence) return;
                output = request.output;
            }
            if (output == null) throw new IOException("No active output stream");
            // In world mode the running total is checked before writing, so the temp file never
            // goes past 16 MiB.
            checkWorldExportSize(request.capture.bytes, bytes.length);
            output.write(bytes);
            request.capture.wrote(bytes.length);
            mainHandler.post(() -> {
                synchronized (lock) {
                    // nextSequence advances only after the bytes are on disk, so a new chunk
                    // cannot be accepted before this one is written.
                    if (!isActiveLocked(request) || sequence != request.nextSequence) return;
                    request.nextSequence++;
                    request.writeInFlight = false;
                }
                // Ack through the same listener/world that supplied the data.
                try {
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                        throw new IllegalStateException("WebView message support unavailable");
                    }
                    // The ack goes back through the proxy that delivered the chunk; the page
                    // script waits for it before sending the next part.
                    replyProxy.postMessage(ackMessage(request, sequence));
                } catch (RuntimeException failed) {
                    failDownload(request, "The CrowBot export connection was interrupted.");
                }
            });
        } catch (IOException | RuntimeException failed) {
            failDownload(request, "The CrowBot export could not be written to storage.");
        }
    }

    private void finishBlobDownload(PendingDownload request, int sequence,
            long declaredBytes, JavaScriptReplyProxy replyProxy) {
        OutputStream output;
        synchronized (lock) {
            if (!isActiveLocked(request) || sequence != request.nextSequence) return;
            output = request.output;
            // The stream is taken out of the request under the lock so no cancel path closes it
            // again while it is flushed and closed here.
            request.output = null;
        }
        try {
            if (output == null) throw new IOException("No active output stream");
            output.flush();
            output.close();
            // The count written, the byte count the page declared and the temp file's length on
            // disk must all agree and be above zero.
            request.capture.finish(declaredBytes, request.captureFile.length());
            Log.i(LOG_TAG, "Export " + request.generation + ": capture verified, bytes="
                    + declaredBytes);
            mainHandler.post(() -> {
                synchronized (lock) {
                    if (!isActiveLocked(request)) return;
                    request.nextSequence++;
                    request.writeInFlight = false;
                    if (request.blobDeadline != null) mainHandler.removeCallbacks(request.blobDeadline);
                    request.blobDeadline = null;
                }
                // A failed final ack is ignored because the capture is already complete and
                // verified.
                try {
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                        replyProxy.postMessage(ackMessage(request, sequence));
                    }
                } catch (RuntimeException ignored) {
                }
                // Only now does the save dialog open, with the file name possibly replaced by the
                // page's end message.
                launchCreateDocument(request);
            });
        } catch (IOException | RuntimeException failed) {
            closeQuietly(output);
            failDownload(request, "The CrowBot export was empty or incomplete. "
                    + "Please try Export again.");
        }
    }

    private void saveCapturedBlob(PendingDownload request) {
        try {
            // The temp file is copied while hashing, then the saved document is reopened and
            // hashed separately, so the comparison reflects what the provider stored.
            MessageDigest expectedDigest = sha256();
            long captured = 0;
            try (InputStream input = new FileInputStream(request.captureFile)) {
                byte[] buffer = new byte[COPY_BUFFER_BYTES];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // On cancellation the loop returns quietly; the cancel path closes the stream
                    // and deletes both files.
                    if (isCancelled(request)) return;
                    request.output.write(buffer, 0, count);
                    expectedDigest.update(buffer, 0, count);
                    captured += count;
                }
            }
            request.output.flush();
            request.output.close();
            request.output = null;

            MessageDigest savedDigest = sha256();
            long saved = 0;
            try (InputStream input = contentResolver.openInputStream(request.destination)) {
                if (input == null) throw new IOException("No saved file to verify");
                byte[] buffer = new byte[COPY_BUFFER_BYTES];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (isCancelled(request)) return;
                    savedDigest.update(buffer, 0, count);
                    saved += count;
                }
            }
            // verifySaved also requires the capture to have finished, and both lengths to equal
            // the captured byte count.
            request.capture.verifySaved(captured, saved,
                    Arrays.equals(expectedDigest.digest(), savedDigest.digest()));
            Log.i(LOG_TAG, "Export " + request.generation + ": destination verified, bytes="
                    + saved);
            completeDownload(request, "CrowBot export saved and verified.");
        } catch (IOException | RuntimeException failed) {
            failDownload(request,
                    "The CrowBot export could not be saved and verified. Please try Export again.");
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    private void downloadHttps(PendingDownload request) {
        HttpURLConnection connection = null;
        try {
            URL next = new URL(request.url);
            // currentOrigin starts true only for installation-origin URLs and becomes false after
            // any redirect, so cookies reach only a first request that is itself same-origin.
            boolean currentOrigin = sameOrigin(request.url, installationOrigin);
            int redirects = 0;
            while (true) {
                if (isCancelled(request)) return;
                // Every hop, including redirect targets, must be HTTPS and accepted by the
                // installation policy.
                if (!"https".equalsIgnoreCase(next.getProtocol())
                        || !isAllowedHttps(next.toString())) {
                    throw new IOException("Blocked redirect target");
                }
                connection = (HttpURLConnection) next.openConnection();
                // Redirects are followed by hand so each target is checked before it is contacted.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                if (request.userAgent != null) {
                    connection.setRequestProperty("User-Agent", request.userAgent);
                }
                if (currentOrigin && sameOrigin(next.toString(), installationOrigin)) {
                    String cookies = sanitizeHeader(cookieManager.getCookie(next.toString()));
                    if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                }
                // The connection is registered under the lock so a cancel can disconnect it and
                // unblock a stalled read on this thread.
                synchronized (lock) {
                    if (!isActiveLocked(request)) {
                        connection.disconnect();
                        return;
                    }
                    request.connection = connection;
                }

                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    // A same-origin request that carried cookies fails on any redirect; other
                    // downloads may follow up to five, so a sixth makes redirects 6, which exceeds
                    // the limit.
                    if (currentOrigin) {
                        throw new IOException("Authenticated download redirected");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || ++redirects > MAX_REDIRECTS) {
                        throw new IOException("Invalid redirect");
                    }
                    // Relative Location values resolve against the current hop.
                    next = new URL(next, location);
                    connection.disconnect();
                    connection = null;
                    currentOrigin = false;
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP download failed");
                }
                long expectedBytes = connection.getContentLengthLong();
                long copied = 0;
                try (InputStream input = new BufferedInputStream(
                        connection.getInputStream(), COPY_BUFFER_BYTES)) {
                    byte[] buffer = new byte[COPY_BUFFER_BYTES];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (isCancelled(request)) return;
                        request.output.write(buffer, 0, count);
                        copied += count;
                    }
                }
                // -1 means the server sent no length, so the check runs only when a length was
                // declared.
                if (expectedBytes >= 0 && copied != expectedBytes) {
                    throw new IOException("Incomplete response");
                }
                request.output.flush();
                request.output.close();
                request.output = null;
                completeDownload(request, "Download saved.");
                return;
            }
        } catch (IOException | RuntimeException failed) {
            failDownload(request,
                    "The download could not be completed; the file may be incomplete.");
        } finally {
            // Clears the shared reference only if it still points at this connection, then
            // disconnects the local one.
            synchronized (lock) {
                if (request.connection == connection) request.connection = null;
            }
            if (connection != null) connection.disconnect();
        }
    }

    private void completeDownload(PendingDownload request, String message) {
        // Runs on the main thread; the temp file is deleted but the destination is kept, and a
        // request that went stale first gets no success message.
        mainHandler.post(() -> {
            synchronized (lock) {
                if (!isActiveLocked(request)) return;
                pendingDownload = null;
                cleanupDownload(request, false);
            }
            showSuccess(message);
        });
    }

    private void failDownload(PendingDownload request, String message) {
        mainHandler.post(() -> {
            synchronized (lock) {
                failDownloadLocked(request, message);
            }
        });
    }

    private void failDownloadLocked(PendingDownload request, String message) {
        // A stale or already failed request is ignored, so repeated failures from several threads
        // show only one message.
        if (!isActiveLocked(request)) return;
        // The volatile cancelled flag makes isCancelled checks in I/O loops stop copying.
        request.cancelled = true;
        Log.w(LOG_TAG, "Export " + request.generation + ": " + message);
        pendingDownload = null;
        closePendingResources(request);
        showError(message);
    }

    private void cancelPendingDownloadLocked() {
        // Silent form of failDownloadLocked used for replacement, navigation, close and a
        // cancelled save dialog; it shows no message.
        PendingDownload request = pendingDownload;
        pendingDownload = null;
        if (request != null) {
            request.cancelled = true;
            Log.i(LOG_TAG, "Export " + request.generation + ": cancelled");
            closePendingResources(request);
        }
    }

    private void closePendingResources(PendingDownload request) {
        if (request.blobDeadline != null) mainHandler.removeCallbacks(request.blobDeadline);
        request.blobDeadline = null;
        // If the save dialog for this request is still open, the flag stays set until its result
        // arrives, so no new download starts before that result is handled.
        if (createDocumentRequest != request) createDocumentInFlight = false;
        HttpURLConnection connection = request.connection;
        request.connection = null;
        // Disconnecting here can make a blocked read on the I/O thread throw, which then ends in a
        // failDownload that finds the request already inactive.
        if (connection != null) connection.disconnect();
        OutputStream output = request.output;
        request.output = null;
        // Closing and deleting happen on the I/O thread, after any write already queued there, so
        // a stream is never closed under a running write.
        runIo(() -> {
            // Close on the I/O thread, after any write already queued there.
            if (output != null) closeQuietly(output);
            cleanupDownload(request, true);
        });
    }

    private void cleanupDownload(PendingDownload request, boolean removeDestination) {
        if (request.captureFile != null) request.captureFile.delete();
        // Only failed or cancelled downloads remove their destination; completed ones keep it.
        if (removeDestination && isContentUri(request.destination)) {
            deleteFailedDestination(request.destination);
        }
    }

    /** Best-effort deletion of a destination that did not receive a complete export. */
    private void deleteFailedDestination(Uri destination) {
        try {
            // delete returns the number of rows removed, so zero means the provider kept the
            // partial file.
            if (contentResolver.delete(destination, null, null) <= 0) {
                // Providers may ignore or reject deletion; ask the user to check.
                showError("The export failed. Please check the selected folder for an "
                        + "incomplete file.");
            }
        } catch (RuntimeException ignored) {
            showError("The export failed. Please remove the incomplete file "
                    + "from the selected folder.");
        }
    }

    private void cancelFileChooserLocked() {
        // Does not clear openDocumentRequest or videoCaptureRequest; their handlers then see a
        // mismatch with fileChooserRequest and do not answer a second time.
        FileChooserRequest request = fileChooserRequest;
        fileChooserRequest = null;
        if (request != null) request.callback.onReceiveValue(null);
    }

    private boolean isActiveLocked(PendingDownload request) {
        // A download is active only while it is still the pending one, not cancelled, and both the
        // instance and its navigation are unchanged.
        return !closed && !request.cancelled && pendingDownload == request
                && request.navigationGeneration == navigationGeneration;
    }

    private boolean isCancelled(PendingDownload request) {
        synchronized (lock) {
            return !isActiveLocked(request);
        }
    }

    private void runIo(Runnable action) {
        try {
            // Work submitted after close is dropped silently.
            ioExecutor.execute(action);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private boolean isCurrentPageInstallationOrigin() {
        return sameOrigin(webView.getUrl(), installationOrigin);
    }

    private boolean blobBelongsToInstallation(String blobUrl) {
        return blobUrl != null && blobUrl.regionMatches(true, 0, "blob:", 0, 5)
                && sameOrigin(blobUrl.substring(5), installationOrigin);
    }

    private boolean isAllowedHttps(String url) {
        try {
            // Any runtime failure inside the policy counts as not allowed.
            return policy.isInternal(url) || policy.isExternal(url);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static Uri[] extractDocumentUris(Intent data) {
        // Collects the single data URI and every ClipData URI, keeps first-seen order, drops
        // duplicates and non-content URIs, and returns null rather than an empty array.
        if (data == null) return null;
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        Uri single = data.getData();
        if (isContentUri(single)) uris.add(single);
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (isContentUri(uri)) uris.add(uri);
            }
        }
        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }

    private static boolean isContentUri(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    private static void applyAcceptTypes(Intent intent, String[] acceptTypes) {
        LinkedHashSet<String> mimeTypes = new LinkedHashSet<>();
        if (acceptTypes != null) {
            for (String accept : acceptTypes) {
                if (accept == null) continue;
                for (String token : accept.split(",")) {
                    String normalized = normalizedAcceptType(token);
                    if (normalized != null) mimeTypes.add(normalized);
                }
            }
        }

        if (mimeTypes.isEmpty()) {
            intent.setType("*/*");
        } else if (mimeTypes.size() == 1) {
            intent.setType(mimeTypes.iterator().next());
        } else {
            // Several types: use a wildcard primary type and list them in EXTRA_MIME_TYPES.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
    }

    private static String normalizedAcceptType(String token) {
        String value = token.trim().toLowerCase(Locale.ROOT);
        // An extension MimeTypeMap does not know yields null and is skipped.
        if (value.startsWith(".")) {
            String extension = value.substring(1);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (value.matches("[a-z0-9!#$&^_.+-]+/(?:[a-z0-9!#$&^_.+-]+|\\*)")) {
            return value;
        }
        return null;
    }

    private static Uri safeParse(String value) {
        try {
            return value == null ? null : Uri.parse(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String sanitizeMimeType(String value) {
        // Lowercases and drops parameters, so "Application/JSON; charset=utf-8" becomes
        // application/json; null or malformed input falls back to application/octet-stream.
        if (value == null) return DEFAULT_MIME;
        String result = value.trim().toLowerCase(Locale.ROOT);
        int parameter = result.indexOf(';');
        if (parameter >= 0) result = result.substring(0, parameter).trim();
        return result.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+*-]+")
                ? result : DEFAULT_MIME;
    }

    static String safeFileName(String url, String contentDisposition, String mimeType) {
        // A progress blob without a usable Content-Disposition file name always gets the fixed
        // progress name instead of a guessed one.
        boolean progressBlob = "application/vnd.crowbot.brain+json".equals(mimeType)
                && url != null && url.startsWith("blob:");
        String name;
        try {
            String header = sanitizeHeader(contentDisposition);
            if (progressBlob && (header == null
                    || URLUtilCompat.getFilenameFromContentDisposition(header) == null
                    || URLUtilCompat.getFilenameFromContentDisposition(header).trim()
                            .isEmpty())) return "CrowBot-progress.crowbotbrain";
            name = URLUtilCompat.guessFileName(url == null ? "download" : url,
                    header, mimeType);
        } catch (RuntimeException ignored) {
            name = progressBlob ? "CrowBot-progress.crowbotbrain" : "crowbot-download";
        }
        // The guessed name is sanitized too, with a generic fallback when nothing usable remains.
        String cleaned = sanitizedFileName(name);
        return cleaned == null ? "crowbot-download" : cleaned;
    }

    /** Accepts a page-supplied file name of bounded length. */
    static String blobFileName(Object value) {
        // Non-strings and names over 1024 characters give null, so the guessed name is kept.
        return value instanceof String && ((String) value).length() <= MAX_BLOB_FILE_NAME_CHARS
                ? sanitizedFileName((String) value) : null;
    }

    private static String sanitizedFileName(String value) {
        // Path separators, reserved characters and control characters become underscores, so
        // "a/b:c.json" becomes "a_b_c.json"; an empty result, "." or ".." gives null.
        String cleaned = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]",
                "_").trim();
        return cleaned.isEmpty() || ".".equals(cleaned)
                || "..".equals(cleaned) ? null : cleaned;
    }

    private static String sanitizeHeader(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // A value containing CR or LF is dropped whole so it cannot add header lines; blank values
        // also become null.
        return trimmed.isEmpty() || trimmed.indexOf('\r') >= 0 || trimmed.indexOf('\n') >= 0
                ? null : trimmed;
    }

    private String randomNonce() {
        // 24 random bytes encode to exactly 32 URL-safe base64 characters with no padding.
        byte[] bytes = new byte[24];
        secureRandom.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING
                | Base64.NO_WRAP);
    }

    /** Returns scheme://host[:port] for an http(s) URL, or null. */
    private static String normalizedOrigin(String value) {
        if (value == null) return null;
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || !("https".equalsIgnoreCase(scheme)
                    || "http".equalsIgnoreCase(scheme))) return null;
            int port = normalizedPort(scheme, uri.getPort());
            int defaultPort = "https".equalsIgnoreCase(scheme) ? 443 : 80;
            String normalizedHost = host.contains(":")
                    ? "[" + host + "]" : host;
            return scheme.toLowerCase(Locale.ROOT) + "://"
                    + normalizedHost.toLowerCase(Locale.ROOT)
                    + (port == defaultPort ? "" : ":" + port);
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    private static boolean sameOrigin(String value, String installationOrigin) {
        String origin = normalizedOrigin(value);
        // Non-http(s) values normalize to null, so they never match.
        return origin != null && origin.equals(normalizedOrigin(installationOrigin));
    }

    private static int normalizedPort(String scheme, int port) {
        // java.net.URI reports a missing port as -1, which is mapped to the scheme default.
        if (port >= 0) return port;
        return "https".equalsIgnoreCase(scheme) ? 443 : 80;
    }

    private static String ackMessage(PendingDownload request, int sequence) {
        // The page script matches all four fields before resolving its wait for this chunk.
        JSONObject message = new JSONObject();
        try {
            message.put("type", "ack");
            message.put("nonce", request.nonce);
            message.put("generation", request.generation);
            message.put("sequence", sequence);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return message.toString();
    }

    private static String blobTransferScript(PendingDownload request) {
        // The script consumes the name record the capture script left for this URL, fetches the
        // blob, and sends 48 KiB parts as base64, building strings in 8192-byte slices. Each
        // message waits up to 30 seconds for its matching ack, the end message carries byteLength
        // and any name, and any failure posts a single error message.
        return "(async()=>{const b=" + BLOB_BRIDGE_NAME + ";"
                + "const n=" + JSONObject.quote(request.nonce) + ";"
                + "const g=" + request.generation + ";"
                + "const u=" + JSONObject.quote(request.url) + ";"
                + "let fileName;"
                + "if(typeof document!=='undefined'){"
                + "for(const record of document.querySelectorAll("
                + "'meta[name=\"crowbot-blob-download-name\"]')){"
                + "if(record.getAttribute('data-url')===u){"
                + "fileName=record.getAttribute('data-file-name');record.remove();}}}"
                + "const wait=(p)=>new Promise((resolve,reject)=>{let done=false;"
                + "const timer=setTimeout(()=>{if(!done){done=true;"
                + "b.removeEventListener('message',on);reject(new Error('timeout'));}},30000);"
                + "const on=(e)=>{try{const a=JSON.parse(e.data);"
                + "if(a.type==='ack'&&a.nonce===n&&a.generation===g&&a.sequence===p.sequence&&!done){"
                + "done=true;clearTimeout(timer);b.removeEventListener('message',on);resolve();}"
                + "}catch(_){}};b.addEventListener('message',on);b.postMessage(JSON.stringify(p));});"
                + "try{const r=await fetch(u,{credentials:'same-origin',cache:'no-store'});"
                + "if(!r.ok)throw new Error('fetch');let sequence=0,byteLength=0;"
                + "const send=async(bytes)=>{for(let offset=0;offset<bytes.length;"
                + "offset+=" + RAW_BLOB_CHUNK_BYTES + "){"
                + "const part=bytes.subarray(offset,Math.min(offset+"
                + RAW_BLOB_CHUNK_BYTES + ",bytes.length));"
                + "let binary='';for(let i=0;i<part.length;i+=8192){"
                + "binary+=String.fromCharCode(...part.subarray(i,Math.min(i+8192,part.length)));}"
                + "await wait({type:'chunk',nonce:n,generation:g,sequence,data:btoa(binary)});"
                + "byteLength+=part.length;sequence++;}};"
                + "if(r.body&&typeof r.body.getReader==='function'){"
                + "const reader=r.body.getReader();try{for(;;){const item=await reader.read();"
                + "if(item.done)break;await send(item.value);}}finally{reader.releaseLock();}}else{"
                + "const blob=await r.blob();for(let offset=0;offset<blob.size;offset+="
                + RAW_BLOB_CHUNK_BYTES + "){"
                + "await send(new Uint8Array(await blob.slice(offset,Math.min(offset+"
                + RAW_BLOB_CHUNK_BYTES + ",blob.size)).arrayBuffer()));}}"
                + "await wait({type:'end',nonce:n,generation:g,sequence,byteLength"
                + ",...(typeof fileName==='string'&&fileName.length<="
                + MAX_BLOB_FILE_NAME_CHARS + "?{fileName}:{})});"
                + "}catch(_){b.postMessage(JSON.stringify({type:'error',nonce:n,generation:g}));}})()";
    }

    /**
     * Records the download name of clicked same-origin blob links in meta elements, keeping at
     * most 16 records.
     */
    private static String blobNameCaptureScript() {
        // Installs once per page: wraps HTMLAnchorElement.click and adds a capture-phase click
        // listener, and both record a blob link's download name if its inner origin is this
        // page's. Older records for the same URL are replaced, and the oldest are removed until
        // fewer than 16 remain before the new one is added.
        return "(()=>{if(globalThis.__crowbotBlobNameCapture)return;"
                + "globalThis.__crowbotBlobNameCapture=true;"
                + "const selector='meta[name=\"crowbot-blob-download-name\"]';"
                + "const capture=(a)=>{try{if(!a||a.localName!=='a')return;"
                + "const u=a.href,n=a.download;"
                + "if(typeof n!=='string'||!n.trim()||n.length>"
                + MAX_BLOB_FILE_NAME_CHARS + "||typeof u!=='string'||!u.startsWith('blob:')"
                + "||new URL(u.slice(5)).origin!==location.origin)return;"
                + "const parent=document.head||document.documentElement;if(!parent)return;"
                + "const records=Array.from(document.querySelectorAll(selector));"
                + "for(const record of records)"
                + "if(record.getAttribute('data-url')===u)record.remove();"
                + "const remaining=Array.from(document.querySelectorAll(selector));"
                + "while(remaining.length>=16)remaining.shift().remove();"
                + "const record=document.createElement('meta');"
                + "record.name='crowbot-blob-download-name';"
                + "record.setAttribute('data-url',u);"
                + "record.setAttribute('data-file-name',n);"
                + "parent.appendChild(record);}catch(_){}};"
                + "const click=HTMLAnchorElement.prototype.click;"
                + "HTMLAnchorElement.prototype.click=function(){capture(this);"
                + "return Reflect.apply(click,this,arguments);};"
                + "document.addEventListener('click',(event)=>{"
                + "const path=event.composedPath();"
                + "for(const node of path){if(node&&node.localName==='a'){capture(node);break;}}"
                + "},true);})()";
    }

    private void showError(String message) {
        // Toasts must be shown from the main looper, so calls from the I/O thread are posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else {
            mainHandler.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
        }
    }

    private void showSuccess(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }
    }

    private static void closeQuietly(OutputStream output) {
        if (output == null) return;
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }

    private static final class ProgressWorkerClient extends ServiceWorkerClient {
        private final NativeProgressTransfer transfer;

        /**
         * Sends service worker fetches through the same progress interception as page requests.
         */
        ProgressWorkerClient(NativeProgressTransfer transfer) {
            this.transfer = transfer;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
            return progressResponse(transfer.intercept(request.getUrl().toString(),
                    request.getMethod()));
        }
    }

    private static final class ProgressSource implements NativeProgressTransfer.Source {
        /**
         * Reads the shared progress document through the application's content resolver and keeps
         * its preferences entry in step when the grant is released.
         */
        final ContentResolver resolver;
        final SharedPreferences preferences;
        final Uri uri;
        final String id;

        ProgressSource(ContentResolver resolver, SharedPreferences preferences, Uri uri, String id) {
            this.resolver = resolver;
            this.preferences = preferences;
            this.uri = uri;
            this.id = id;
        }

        @Override
        public long length() throws IOException {
            try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
                // getLength can be -1 for an unknown size; receiveProgress reports a negative
                // byteLength as JSON null.
                if (descriptor == null) throw new IOException("local_transfer_unavailable");
                return descriptor.getLength();
            }
        }

        @Override
        public InputStream open() throws IOException {
            return resolver.openInputStream(uri);
        }

        @Override
        public boolean persistedGrant() {
            // Requires both the stored flag and a persisted read permission for this exact URI
            // still held by the app.
            if (!preferences.getBoolean("persisted", false)) return false;
            for (UriPermission permission : resolver.getPersistedUriPermissions()) {
                if (permission.isReadPermission() && uri.equals(permission.getUri())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void release() throws IOException {
            // Refuses if the stored id or URI no longer match this source, clears the file with
            // commit, and only then gives up a persisted grant.
            synchronized (PROGRESS_PREFERENCES_LOCK) {
                if (!id.equals(preferences.getString("id", null))
                        || !uri.toString().equals(preferences.getString("uri", null))) {
                    throw new IOException("stale_transfer");
                }
                boolean persisted = persistedGrant();
                if (!preferences.edit().clear().commit()) {
                    throw new IOException("local_transfer_unavailable");
                }
                if (persisted) {
                    try {
                        resolver.releasePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException ignored) {
                        // The grant is already gone.
                    }
                }
            }
        }
    }

    private static final class PendingDownload {
        /**
         * Export id from nextTransferId, sent to the page and required back in every message.
         */
        final long generation;
        final long navigationGeneration;
        final String url;
        final String userAgent;
        final boolean blob;
        /**
         * Counted only on the I/O thread, by writeBlobChunk, finishBlobDownload and
         * saveCapturedBlob.
         */
        final BlobCapture capture = new BlobCapture();
        Uri destination;
        File captureFile;
        String nonce;
        String mimeType;
        String fileName;
        /**
         * Read without the lock by I/O loops through isCancelled checks.
         */
        volatile boolean cancelled;
        /**
         * Next chunk sequence the bridge will accept; advanced on the main thread under the lock
         * once a write is acknowledged.
         */
        int nextSequence;
        boolean writeInFlight;
        /**
         * Pending idle timer on the main handler, or null once the capture has ended or the
         * request has closed.
         */
        Runnable blobDeadline;
        /**
         * Volatile because cancel paths on the main thread disconnect and clear these while the
         * I/O thread uses them.
         */
        volatile HttpURLConnection connection;
        volatile OutputStream output;

        PendingDownload(long generation, long navigationGeneration, String url,
                String userAgent, boolean blob) {
            this.generation = generation;
            this.navigationGeneration = navigationGeneration;
            this.url = url;
            this.userAgent = userAgent;
            this.blob = blob;
        }
    }

    /** Enforces and later proves that web content supplied bytes for one complete export. */
    static final class BlobCapture {
        private long bytes;
        private boolean complete;

        void wrote(int length) throws IOException {
            // Rejects writes after finish, empty lengths and totals that would overflow a long.
            if (complete || length <= 0 || bytes > Long.MAX_VALUE - length) {
                throw new IOException("Invalid export chunk");
            }
            bytes += length;
        }

        void finish(long declaredBytes, long capturedBytes) throws IOException {
            // With chunks of 49152 and 1000 bytes the total is 50152; finish(50152, 50152) passes,
            // while a declared or on-disk count of 49152 fails.
            if (complete || bytes <= 0 || declaredBytes != bytes || capturedBytes != bytes) {
                throw new IOException("Empty or incomplete export capture");
            }
            complete = true;
        }

        void verifySaved(long expectedBytes, long savedBytes, boolean sameDigest)
                throws IOException {
            if (!complete || expectedBytes != bytes || savedBytes != bytes || !sameDigest) {
                throw new IOException("Saved export verification failed");
            }
        }
    }

    private static final class FileChooserRequest {
        /**
         * Requests are compared by identity; the stored generation lets result handlers detect a
         * navigation since the chooser opened.
         */
        final long navigationGeneration;
        final ValueCallback<Uri[]> callback;

        FileChooserRequest(long navigationGeneration, ValueCallback<Uri[]> callback) {
            this.navigationGeneration = navigationGeneration;
            this.callback = callback;
        }
    }
}

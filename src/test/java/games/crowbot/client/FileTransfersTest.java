/*
 * Each test launches CrowBotActivity, loads a page on the installation origin, and drives the app
 * through the WebView's chrome client, download listener, web client and page bridges. It answers
 * any activity the app starts for a result, then checks three things: what reached the page's
 * chooser callback, the bytes in the documents, and the latest toast. Progress tests first launch
 * or re-deliver a share intent, then talk to the progress bridge and fetch the served path with
 * shouldInterceptRequest. Steps that finish on another thread are polled with App.until.
 */
package games.crowbot.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceResponse;

import games.crowbot.stubs.DocumentsStandIn;
import games.crowbot.stubs.HubDownloads;
import games.crowbot.stubs.WebViewProviderStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Picking files, recording video, downloads, blob export and the progress handoff: through
 * CrowBotActivity, the page played through the WebView stand-in, the hub's downloads and the
 * document providers through their stand-ins. The file I/O runs on the app's own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransfersTest {
    /**
     * Share intents carry this type so the app treats the shared file as progress.
     */
    static final String BRAIN = NativeProgressTransfer.MIME;
    static final String SAVED = "CrowBot export saved and verified.";
    private App app;
    /**
     * Each value the chooser callback receives is appended in order, nulls included, so its size
     * counts answers and a null entry means the chooser was answered with nothing.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    @Before
    public void start() {
        DocumentsStandIn.install();
    }

    @Test
    public void chosenContentUrisGoBackToThePage() {
        app = App.launch().load(App.ORIGIN + "/");
        // True means the app took over the chooser; the comma-and-space accept string is expected
        // to arrive split and trimmed, as checked two lines on.
        assertTrue(choose(FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/png, text/plain"));
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[] {"image/png", "text/plain"},
                asked.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri a = DocumentsStandIn.uri("a.png"), b = DocumentsStandIn.uri("b.txt");
        Intent result = new Intent().setData(a);
        result.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(a)));
        result.getClipData().addItem(new ClipData.Item(b));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("file:///sdcard/c.txt")));
        // The result's data and clip both hold a, and the clip also holds a file: URI, so the
        // expected {a, b} shows that duplicates and non-content URIs are dropped.
        answer(asked, Activity.RESULT_OK, result);
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[] {a, b}, chosen.get(0));
    }

    @Test
    public void videoInputAsksForTheCameraAndReturnsTheRecording() throws Exception {
        app = App.launch().load(App.ORIGIN + "/");
        assertTrue(choose(FileChooserParams.MODE_OPEN, true, "video/*"));
        // With capture enabled for video, the camera permission is asked first and the capture
        // intent is started only after the grant.
        ShadowActivity.PermissionsRequest permission = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, permission.requestedPermissions);
        // The grant goes into the application before the result callback, so any permission check
        // the app makes afterwards sees it granted.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.activity.onRequestPermissionsResult(permission.requestCode,
                permission.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, asked.intent.getAction());
        Uri video = DocumentsStandIn.put("clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        answer(asked, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[] {video}, chosen.get(0));
    }

    @Test
    public void downloadFromTheHubIsSavedWhereTheUserChose() throws Exception {
        app = App.launch().load(App.ORIGIN + "/");
        // "crow notes\n" is 11 bytes, so this body is 110,000 bytes.
        byte[] notes = "crow notes\n".repeat(10_000).getBytes(UTF_8);
        // The hub serves the body only to a request sending session=s1, which the app has to copy
        // from the cookie set on the origin.
        HubDownloads.serve("/files/notes", "text/plain", notes, "session=s1");
        CookieManager.getInstance().setCookie(App.ORIGIN, "session=s1");
        // The filename in the content disposition is expected as the suggested title of the
        // create-document intent.
        download(App.ORIGIN + "/files/notes", "attachment; filename=\"notes.txt\"", "text/plain");
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("text/plain", asked.intent.getType());
        assertEquals("notes.txt", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        answer(asked, Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.uri("notes.txt")));
        // The copy runs on the app's own thread, so the toast is polled rather than read at once.
        awaitToast("Download saved.");
        assertArrayEquals(notes, DocumentsStandIn.read("notes.txt"));
    }

    @Test
    public void blobExportIsVerifiedAndSavedWhereTheUserChose() throws Exception {
        app = App.launch().load(App.ORIGIN + "/");
        byte[] brain = new byte[70_000];
        // The i*31 pattern makes every byte depend on its position, so a chunk written at the
        // wrong offset would change the result.
        for (int i = 0; i < brain.length; i++) brain[i] = (byte) (i * 31);
        String[] export = export();
        WebViewProviderStandIn.Page page = app.page("crowbotFileTransfer");
        // The chunks hold bytes 0 to 49,151 and 49,152 to 69,999, that is 49,152 + 20,848 =
        // 70,000, which the end frame declares as byteLength.
        frame(page, export, "chunk", 0, ",\"data\":\"" + base64(brain, 0, 49_152) + "\"");
        frame(page, export, "chunk", 1, ",\"data\":\"" + base64(brain, 49_152, brain.length) + "\"");
        frame(page, export, "end", 2, ",\"byteLength\":70000,\"fileName\":\"my/brain.json\"");
        ShadowActivity.IntentForResult asked = asked();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        // The slash in "my/brain.json" is expected back as an underscore in the suggested title.
        assertEquals("my_brain.json", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        answer(asked, Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.uri("brain.json")));
        awaitToast(SAVED);
        assertArrayEquals(brain, DocumentsStandIn.read("brain.json"));
    }

    @Test
    public void sharedProgressFileIsServedToThePageUntilReleased() throws Exception {
        // The body is 11 bytes long, which is the byteLength expected in the descriptor.
        Uri file = DocumentsStandIn.put("one.crowbotbrain", "{\"brain\":1}".getBytes(UTF_8));
        app = new App(CrowBotActivity.class, share(Intent.ACTION_VIEW, file)).load(App.ORIGIN + "/");
        JSONObject descriptor = progress("{\"v\":1,\"type\":\"progress.pending\",\"requestId\":\"p1\"}")
                .getJSONObject("descriptor");
        assertEquals(11, descriptor.getLong("byteLength"));
        // localPath is served on the app's own origin through shouldInterceptRequest.
        String path = App.ORIGIN + descriptor.getString("localPath");
        assertEquals("{\"brain\":1}", get(path, "GET", 200));
        // Committing a new document ends the old page's access, so the same path now answers 410
        // with local_transfer_unavailable.
        app.load(App.ORIGIN + "/");
        assertEquals("{\"error\":\"local_transfer_unavailable\"}", get(path, "GET", 410));
        // The first descriptor's transferId is still the held file after the reload, since a new
        // pending request gives a fresh path for it, and a committed release drops it so nothing
        // is pending afterwards.
        String id = descriptor.getString("transferId");
        path = App.ORIGIN + progress("{\"v\":1,\"type\":\"progress.pending\",\"requestId\":\"p2\"}")
                .getJSONObject("descriptor").getString("localPath");
        assertTrue(progress("{\"v\":1,\"type\":\"progress.release\",\"requestId\":\"r\","
                + "\"committed\":true,\"transferId\":\"" + id + "\"}").getBoolean("released"));
        get(path, "GET", 410);
        assertFalse(progress("{\"v\":1,\"type\":\"progress.pending\",\"requestId\":\"p3\"}")
                .getBoolean("pending"));
    }

    // The rules the jobs rest on

    @Test
    public void oneChooserAtATimeAndOnlyContentUrisForTheCurrentPage() {
        app = App.launch().load(App.ORIGIN + "/");
        choose(FileChooserParams.MODE_OPEN, false);
        ShadowActivity.IntentForResult asked = asked();
        assertEquals("*/*", asked.intent.getType());
        // A second chooser while one is open is answered at once with null, and a toast tells the
        // user to finish the first.
        choose(FileChooserParams.MODE_OPEN, false);
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Finish or cancel the current"));
        // A file: URI is not a content URI, so the open chooser is answered with null.
        answer(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.txt")));
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));
        choose(FileChooserParams.MODE_OPEN, false);
        asked = asked();
        // Navigating to another page answers the open chooser with null, and the late result that
        // follows adds no entry.
        app.load(App.ORIGIN + "/settings");
        assertNull(chosen.get(2));
        answer(asked, Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.uri("late.txt")));
        assertEquals(3, chosen.size());
        // A denied camera answers the video input with nothing.
        choose(FileChooserParams.MODE_OPEN, true, "video/mp4");
        // Denying the camera answers the video input with null and gives a toast, and no capture
        // intent is started.
        ShadowActivity.PermissionsRequest permission = shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(permission.requestCode,
                permission.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(4, chosen.size());
        assertNull(chosen.get(3));
        assertEquals("Camera permission was not granted. No video was saved.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cookiesGoOnlyToTheHubWhichMayNotRedirect() throws Exception {
        app = App.launch().load(App.ORIGIN + "/");
        CookieManager.getInstance().setCookie(App.ORIGIN, "session=s1");
        download("http://hub.example/a.txt", null, "text/plain");
        assertEquals("This download type is not supported.", ShadowToast.getTextOfLatestToast());
        download("blob:https://elsewhere.example/1", null, "application/json");
        assertEquals("This CrowBot export cannot be saved by the installed WebView.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        byte[] bytes = "elsewhere".getBytes(UTF_8);
        HubDownloads.serveElsewhere("/e.txt", "text/plain", bytes);
        download(HubDownloads.ELSEWHERE + "/e.txt", null, "text/plain");
        answer(asked(), Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.uri("e.txt")));
        awaitToast("Download saved.");
        assertEquals("", HubDownloads.cookieSent(HubDownloads.ELSEWHERE + "/e.txt"));
        assertArrayEquals(bytes, DocumentsStandIn.read("e.txt"));
        // The hub's own URL gets the cookie, but its redirect to another host fails the download,
        // and the partly written m.txt is expected to disappear.
        HubDownloads.redirect("/moved", 302, HubDownloads.ELSEWHERE + "/e.txt");
        download(App.ORIGIN + "/moved", null, "text/plain");
        answer(asked(), Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.uri("m.txt")));
        awaitToast("The download could not be completed; the file may be incomplete.");
        assertEquals("session=s1", HubDownloads.cookieSent("/moved"));
        App.until(() -> DocumentsStandIn.read("m.txt") == null);
    }

    @Test
    public void exportFramesMustFollowInSequenceAndAddUp() throws Exception {
        app = App.launch().load(App.ORIGIN + "/");
        WebViewProviderStandIn.Page page = app.page("crowbotFileTransfer");
        String[] export = export();
        String chunk = ",\"data\":\"" + base64(new byte[] {1, 2, 3}, 0, 3) + "\"";
        // A frame with a forged nonce gets no reply, so after the valid chunk 0 only one reply
        // exists.
        page.post("{\"type\":\"chunk\",\"nonce\":\"forged\",\"generation\":" + export[1]
                + ",\"sequence\":0" + chunk + "}");
        frame(page, export, "chunk", 0, chunk);
        assertEquals(1, page.replies().size());
        // Skipping from sequence 0 to 2 fails the export with an invalid-data toast, and the later
        // end frame gets no ack because that export is gone.
        page.post(frame(export, "chunk", 2, chunk));
        assertEquals("The CrowBot export returned invalid data.", ShadowToast.getTextOfLatestToast());
        page.post(frame(export, "end", 1, ",\"byteLength\":3"));
        App.idle();
        assertEquals(1, page.replies().size());
        // A new export declares 4 bytes but sends 3, so the sizes don't add up, the export is
        // refused as incomplete and no save dialog opens.
        export = export();
        frame(page, export, "chunk", 0, chunk);
        page.post(frame(export, "end", 1, ",\"byteLength\":4"));
        awaitToast("The CrowBot export was empty or incomplete. Please try Export again.");
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void oneProgressFileAtATimeAndOnlyItsPathByGet() throws Exception {
        Uri first = DocumentsStandIn.put("one.crowbotbrain", "1".getBytes(UTF_8));
        Uri second = DocumentsStandIn.put("two.crowbotbrain", "22".getBytes(UTF_8));
        app = new App(CrowBotActivity.class, share(Intent.ACTION_SEND, first)).load(App.ORIGIN + "/");
        // While the first shared file is held, a second share is ignored: the pending descriptor
        // still serves "1".
        app.controller.newIntent(share(Intent.ACTION_VIEW, second));
        JSONObject descriptor = progress("{\"v\":1,\"type\":\"progress.pending\",\"requestId\":\"a\"}")
                .getJSONObject("descriptor");
        String path = App.ORIGIN + descriptor.getString("localPath");
        get(path + "?x=1", "GET", 410);
        get(path, "POST", 410);
        // The path is served only as an exact GET: the query-string variant and the POST just
        // before this both got 410.
        assertEquals("1", get(path, "GET", 200));
        // A pending request with an unknown extra field is refused as invalid_request.
        assertEquals("invalid_request", progress("{\"v\":1,\"type\":\"progress.pending\","
                + "\"requestId\":\"b\",\"extra\":1}").getJSONObject("error").getString("code"));
        assertTrue(progress("{\"v\":1,\"type\":\"progress.discard\",\"requestId\":\"c\","
                + "\"transferId\":\"" + descriptor.getString("transferId") + "\"}")
                .getBoolean("discarded"));
        get(path, "GET", 410);
        // After the discard, sharing the second file again is accepted and its path serves "22".
        app.controller.newIntent(share(Intent.ACTION_VIEW, second));
        path = App.ORIGIN + progress("{\"v\":1,\"type\":\"progress.pending\",\"requestId\":\"d\"}")
                .getJSONObject("descriptor").getString("localPath");
        assertEquals("22", get(path, "GET", 200));
        // A path the app never handed out is not intercepted, so the WebView would load it
        // normally.
        assertNull(app.client().shouldInterceptRequest(app.webView, App.request(App.ORIGIN + "/x", false, "GET")));
    }

    /**
     * createIntent returns null here, so any picker or capture intent checked in these tests is
     * the one the app builds from the mode, accept types and capture flag.
     */
    private boolean choose(int mode, boolean capture, String... accept) {
        ValueCallback<Uri[]> callback = chosen::add;
        return shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback,
                new FileChooserParams() {
                    @Override public int getMode() { return mode; }
                    @Override public String[] getAcceptTypes() { return accept; }
                    @Override public boolean isCaptureEnabled() { return capture; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
    }

    private void download(String url, String disposition, String mimeType) {
        // A content length of -1 gives the download no known size; the idle afterwards runs work
        // the app posted to the main looper.
        shadowOf(app.webView).getDownloadListener().onDownloadStart(url, "CrowBotTest/1",
                disposition, mimeType, -1);
        App.idle();
    }

    /** Starts a blob export and waits for its script: {nonce, transfer id}. */
    private String[] export() {
        // The blob export injects a script into the page; the regex pulls the nonce and generation
        // from the newest one, and frames must echo both.
        int before = WebViewProviderStandIn.scripts(app.webView).size();
        download("blob:" + App.ORIGIN + "/9d2c", null, "application/json");
        App.until(() -> WebViewProviderStandIn.scripts(app.webView).size() > before);
        List<WebViewProviderStandIn.Script> scripts = WebViewProviderStandIn.scripts(app.webView);
        Matcher script = Pattern.compile("const n=\"([^\"]+)\";const g=(\\d+);")
                .matcher(scripts.get(scripts.size() - 1).script);
        assertTrue(script.find());
        return new String[] {script.group(1), script.group(2)};
    }

    /**
     * rest must begin with a comma, since it is appended after the sequence field.
     */
    private static String frame(String[] export, String type, int sequence, String rest) {
        return "{\"type\":\"" + type + "\",\"nonce\":\"" + export[0] + "\",\"generation\":"
                + export[1] + ",\"sequence\":" + sequence + rest + "}";
    }

    /** Posts a frame and waits for its ack. */
    private void frame(WebViewProviderStandIn.Page page, String[] export, String type,
            int sequence, String rest) throws Exception {
        // The first new reply must be an ack for this frame's sequence, so a refused frame fails
        // the test here.
        int before = page.replies().size();
        page.post(frame(export, type, sequence, rest));
        App.until(() -> page.replies().size() > before);
        JSONObject ack = new JSONObject(page.replies().get(before));
        assertEquals("ack", ack.getString("type"));
        assertEquals(sequence, ack.getInt("sequence"));
    }

    private static String base64(byte[] bytes, int from, int to) {
        // NO_WRAP keeps line breaks out of the base64, which is spliced into a JSON string.
        return Base64.encodeToString(java.util.Arrays.copyOfRange(bytes, from, to), Base64.NO_WRAP);
    }

    private static Intent share(String action, Uri file) {
        // ACTION_SEND carries the file in EXTRA_STREAM with the type, and ACTION_VIEW carries it
        // as the intent's data; both grant read access to the URI.
        Intent intent = new Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Intent.ACTION_SEND.equals(action)) intent.setType(BRAIN).putExtra(Intent.EXTRA_STREAM, file);
        else intent.setDataAndType(file, BRAIN);
        return intent;
    }

    /** The page's message on CrowBotNativeProgress and the app's reply. */
    private JSONObject progress(String message) throws Exception {
        WebViewProviderStandIn.Page page = app.page(NativeProgressTransfer.BRIDGE);
        int before = page.replies().size();
        page.post(message);
        // The reply is taken at the index where the count stood before posting, so it answers this
        // message and not an earlier one.
        App.until(() -> page.replies().size() > before);
        return new JSONObject(page.replies().get(before));
    }

    /** The page's request through shouldInterceptRequest: the body for the expected status. */
    private String get(String url, String method, int status) throws Exception {
        // Requests go through as subresources, not main-frame navigations, as the page's fetch of
        // a local path would.
        WebResourceResponse response = app.client().shouldInterceptRequest(app.webView,
                App.request(url, false, method));
        assertEquals(status, response.getStatusCode());
        return new String(response.getData().readAllBytes(), UTF_8);
    }

    private ShadowActivity.IntentForResult asked() {
        // The app may start the activity only after work on its own thread, so this polls until
        // one is queued and then takes it.
        App.until(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult asked, int code, Intent result) {
        // The result is routed to the request that matches asked.intent, and idling runs whatever
        // the app posts in reply.
        shadowOf(app.activity).receiveResult(asked.intent, code, result);
        App.idle();
    }

    private static void awaitToast(String text) {
        App.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}

/*
 * Runs the speech bridge's commands end to end under Robolectric. Each test posts JSON commands to
 * the bridge's page, idles the main looper and compares the types of the replies the page got.
 * start() seeds the TextToSpeech voices and installs an AudioRecord source whose reads write a
 * ramp counted across recorders through next; setting stall holds those reads. It also registers a
 * recognition service and grants RECORD_AUDIO before the page is taken. WebMicrophone plays the
 * page's getUserMedia through the WebChromeClient, and answer() plays Android's permission prompt.
 * Microphone ownership outlives the activity, so close() waits for the native reservation to end
 * before the next test.
 */
package games.crowbot.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.PermissionRequest;

import games.crowbot.stubs.WebViewProviderStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Speech and the microphone: the page plays bridge CrowBotNativeSpeech through the stand-in and its
 * own getUserMedia through the activity's WebChromeClient; the device is Robolectric's TextToSpeech,
 * SpeechRecognizer and AudioRecord shadows (the recorder gives the ramp sample n = 7n).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * Appended to every microphone command; a command carrying another scopeId is refused as
     * stale-owner, as the owner test shows.
     */
    private static final String SCOPE = ",\"scopeId\":\"hub\"";
    /**
     * The page's opt-in. Without it, ambient.start closes with not-allowed and
     * microphone.web-acquire answers error:not-allowed.
     */
    private static final String CONSENT = SCOPE + ",\"consent\":true";
    /** What Activity.requestPermissions's dialog answers with. */
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
            PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Short flattened component name. start() registers it as an exported service for
     * RecognitionService.SERVICE_INTERFACE, and the capabilities reply must name it back.
     */
    private static final String ASR = "com.example.asr/.Recognizer";
    /**
     * Each AudioRecord the source provider was asked about, once each, in the order first seen.
     * The capture thread writes to it and the test thread reads it, hence the copy-on-write list.
     */
    private final List<AudioRecord> records = new CopyOnWriteArrayList<>();
    /**
     * While stall is set, every read parks in 1 ms steps and sets stalled, so a test can wait
     * until a recorder is really held inside a read. Both fields cross threads, so they are
     * volatile.
     */
    private volatile boolean stall, stalled;
    private volatile int next; // the ramp goes on over recorders; only the first is checked
    private App app;
    /**
     * The bridge's page for the current document; it is replaced after a new document loads.
     */
    private WebViewProviderStandIn.Page page;

    @Before
    public void start() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Voice "b" is UK English and needs the network, "a" is local US English, and "c" carries
        // the not-installed feature, so voices.list must leave it out.
        ShadowTextToSpeech.addVoice(new Voice("b", Locale.UK, 300, 300, true, Set.of()));
        ShadowTextToSpeech.addVoice(new Voice("a", Locale.US, 300, 300, false, Set.of()));
        ShadowTextToSpeech.addVoice(new Voice("c", Locale.US, 300, 300, false,
                Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        // The provider can be asked again for the same recorder; the contains check keeps one
        // entry per recorder, so records.size() counts recorders.
        ShadowAudioRecord.setSourceProvider(record -> {
            if (!records.contains(record)) records.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    // Parked reads return nothing until stall is cleared, which holds the capture
                    // thread inside AudioRecord.read.
                    while (stall) { stalled = true; LockSupport.parkNanos(1_000_000L); }
                    // Each read is filled whole. The first 2048-sample block holds 0, 7, 14, …,
                    // and the second starts at 7 × 2048 = 14336. The short cast wraps past n =
                    // 4681, as assertPcm's does.
                    for (int i = 0; i < size; i++) buffer[offset + i] = (short) (7 * next++);
                    return size;
                }
            };
        });
        // A minimal exported ServiceInfo in the recognizer's package, so the package manager can
        // resolve a recognition service.
        ComponentName asr = ComponentName.unflattenFromString(ASR);
        ServiceInfo service = new ServiceInfo();
        service.packageName = asr.getPackageName();
        service.name = asr.getClassName();
        service.exported = true;
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = asr.getPackageName();
        // The page is loaded first because the package manager shadow and the permissions are
        // reached through the launched activity.
        app = App.launch().load(App.ORIGIN + "/");
        shadowOf(app.activity.getPackageManager()).addOrUpdateService(service);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForService(asr,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Granted by default; tests that need Android's prompt deny it first.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The engine's answer to the bridge's TextToSpeech, which a device gives once bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        // Taken after the engine reports SUCCESS, so capabilities can report ttsReady.
        page = app.page(NativeSpeechBridge.BRIDGE);
        // Runs the tasks posted to the main looper so far, letting the bridge finish its setup
        // before any command.
        App.idle();
    }

    @After
    public void close() {
        // Cleared first so a parked read returns and the capture thread can release its recorder;
        // otherwise the wait below never ends.
        stall = false;
        // Pausing, stopping and destroying the activity is what closes any open capture, lease or
        // recognizer.
        app.controller.pause().stop().destroy();
        App.until(() -> !new NativeMicrophoneOwnership().nativeReserved()); // process-wide
        // Removes this class's provider so later recorders no longer feed records or the ramp.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void capabilitiesAndVoicesAnswerThePage() throws Exception {
        // send returns the new replies' types joined by commas; exactly one capabilities reply is
        // expected.
        assertEquals("capabilities", send("c", "capabilities", ""));
        JSONObject capabilities = App.last(page);
        assertTrue(capabilities.getBoolean("ttsReady") && capabilities.getBoolean("recognitionAvailable"));
        assertEquals(ASR, ComponentName.unflattenFromString(
                capabilities.getString("recognitionService")).flattenToShortString());
        // The same 2048 samples per block that assertPcm expects.
        assertEquals(2048, capabilities.getJSONObject("ambientPcm").getInt("maxBlockSamples"));
        assertEquals("voices", send("v", "voices.list", ""));
        // Sorted by name; the voice not installed is left out.
        assertEquals("[{\"voiceId\":\"a\",\"name\":\"a\",\"lang\":\"en-US\",\"localService\":true,\"default\":false},"
                + "{\"voiceId\":\"b\",\"name\":\"b\",\"lang\":\"en-GB\",\"localService\":false,\"default\":false}]",
                App.last(page).getJSONArray("voices").toString());
    }

    @Test
    public void speechIsSpokenAndCancelled() throws Exception {
        // With rate 2 the utterance starts and ends within one idle, and the shadow keeps its
        // text.
        assertEquals("speech.start,speech.end",
                send("s1", "speech.speak", ",\"text\":\"Hello crow\",\"lang\":\"en-US\",\"rate\":2"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Hello crow", tts.getLastSpokenText());
        // Replies before mark belong to earlier commands; App.since reads only the later ones.
        int mark = page.replies().size();
        // Both commands are queued before the looper runs, so the cancel reaches s2 while it is
        // still current.
        post("s", "s2", "speech.speak", ",\"text\":\"Again\",\"voiceId\":\"a\"");
        post("s", "k", "speech.cancel", "");
        App.idle();
        assertEquals("speech.end,cancelled", App.since(page, mark));
        // The first new reply, s2's end, carries cancelled set to true.
        assertTrue(new JSONObject(page.replies().get(mark)).getBoolean("cancelled"));
        // The cancel's own reply, the last one, names the utterance it stopped.
        assertEquals("s2", App.last(page).getString("targetRequestId"));
        assertTrue(tts.isStopped());
    }

    @Test
    public void recognitionHearsAndReleasesTheMicrophone() throws Exception {
        // Nothing comes back until the recognizer reports it is ready.
        assertEquals("", send("h", "recognition.start", ",\"lang\":\"en-US\""));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The page's own request waits for the recognizer to let the microphone go; one that the
        // page cancels meanwhile is never answered.
        WebMicrophone cancelled = ask();
        // WebView withdraws this request before the microphone is free; it must never be granted
        // or denied.
        shadowOf(app.webView).getWebChromeClient().onPermissionRequestCanceled(cancelled);
        WebMicrophone web = ask();
        // null means the request is still waiting for the recognizer to let the microphone go.
        assertNull(web.granted);
        int mark = page.replies().size();
        // Readiness yields recognition.start and recognition.audiostart together.
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        // One hypothesis with confidence 0.75; it reaches the page as the third reply, at mark +
        // 2.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("caw caw")));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.75f});
        shadowOf(recognizer).triggerOnResults(results);
        App.idle();
        assertEquals("recognition.start,recognition.audiostart,recognition.result,recognition.audioend,"
                + "recognition.end", App.since(page, mark));
        assertEquals("{\"transcript\":\"caw caw\",\"confidence\":0.75}",
                new JSONObject(page.replies().get(mark + 2)).getJSONArray("results").get(0).toString());
        // The end reply reports how the release was confirmed.
        assertEquals("speech-recognizer-destroy-returned", App.last(page).getString("releaseEvidence"));
        assertTrue(shadowOf(recognizer).isDestroyed());
        // The waiting request is granted only once the recognizer is destroyed.
        assertEquals(Boolean.TRUE, web.granted);
        assertNull(cancelled.granted);
    }

    @Test
    public void ambientPcmFlowsWhileAckedAndStopsWithTheRecorderReleased() throws Exception {
        // The first block of 2048 samples arrives unasked; later ones need acks.
        long epoch = startAmbient("a");
        JSONObject block = App.last(page);
        assertEquals(16000, block.getInt("sampleRate"));
        // Sequence 1 starts at ramp sample 0.
        assertPcm(block, epoch, 1, 0);
        int mark = page.replies().size();
        // Acking sequence 1 lets the capture thread send the next block.
        post("s", "k", "ambient.ack", ack("a", epoch, 1));
        assertEquals("ambient.pcm", until(mark, "ambient.pcm"));
        // Sequence 2 continues the ramp at sample 2048 with no gap.
        assertPcm(App.last(page), epoch, 2, 2048);
        mark = page.replies().size();
        // The stop names the capture's request and epoch, the ones the stale-owner test shows are
        // checked.
        post("s", "q", "ambient.stop", SCOPE + target("a") + ",\"captureEpoch\":" + epoch);
        // Both the closed and the stopped reply give cancelled as the reason.
        assertEquals("ambient.closed:cancelled,ambient.stopped:cancelled", until(mark, "ambient.stopped"));
        assertEquals("audio-record-release-returned", App.last(page).getString("releaseEvidence"));
        assertTrue(App.last(page).getBoolean("released"));
        assertReleased(records.get(0));
        // Stopping created no second recorder.
        assertEquals(1, records.size());
    }

    @Test
    public void thePageLeasesTheMicrophoneForItsOwnRequest() throws Exception {
        // The request must now pass through Android's prompt.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With consent, the lease is answered at once without touching Android's permission.
        assertEquals("microphone.web-acquired", send("w", "microphone.web-acquire", CONSENT));
        // Android's prompt comes behind the page's getUserMedia.
        WebMicrophone web = ask();
        assertNull(web.granted);
        // The page's request is granted only after Android's prompt allows the permission.
        answer(true);
        assertEquals(Boolean.TRUE, web.granted);
        assertEquals("microphone.web-released", send("r", "microphone.web-release", SCOPE + target("w")));
        // released is true because a lease was actually held.
        assertTrue(App.last(page).getBoolean("released"));
        // Having taken a lease once, the page needs one for each request.
        assertEquals(Boolean.FALSE, ask().granted);
    }

    @Test
    public void consentAndAndroidsPermissionGuardTheMicrophone() throws Exception {
        // Without consent nothing is opened, so the release evidence is not-acquired.
        assertEquals("ambient.closed:not-allowed", send("a", "ambient.start", SCOPE));
        assertEquals("not-acquired", App.last(page).getString("releaseEvidence"));
        assertEquals("error:not-allowed", send("w", "microphone.web-acquire", SCOPE));
        assertTrue(App.last(page).getBoolean("released"));
        // Without consent or a lease, the page's own request below goes to Android's prompt.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        WebMicrophone web = ask();
        // A refused prompt gives the page no bridge reply; only the request is denied.
        assertEquals("", answer(false));
        assertEquals(Boolean.FALSE, web.granted);
        // Android's prompt pauses the activity, which keeps the pending capture; the answer waits for resume.
        assertEquals("", send("b", "ambient.start", CONSENT));
        // Stands in for the prompt covering the activity.
        app.controller.pause();
        // The denial arrives while paused and produces nothing yet.
        assertEquals("", answer(false));
        int mark = page.replies().size();
        app.controller.resume();
        App.idle();
        // Only after resume is the pending capture closed.
        assertEquals("ambient.closed:permission-unavailable", App.since(page, mark));
        assertEquals("", send("h", "recognition.start", ""));
        // Recognition asks Android too; a refusal reports not-allowed and then ends.
        assertEquals("recognition.error:not-allowed,recognition.end", answer(false));
        // No recorder or recognizer was ever created while permission was refused.
        assertTrue(records.isEmpty());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void oneOwnerHoldsTheMicrophone() throws Exception {
        startAmbient("a");
        // A second capture is refused while one holds the microphone.
        assertEquals("ambient.closed:busy", send("b", "ambient.start", CONSENT));
        // The page's own request replaces the capture once its recorder is released, and is then
        // refused: a page that opted in needs a lease.
        int mark = page.replies().size();
        WebMicrophone replacing = ask();
        // The replaced capture's close arrives from the capture thread, so the test waits for it.
        assertEquals("ambient.closed:source-replaced", until(mark, "ambient.closed"));
        assertReleased(records.get(0));
        // The request is still denied after the replacement, because the page opted in and holds
        // no lease.
        assertEquals(Boolean.FALSE, replacing.granted);
        // So does a lease for the page.
        startAmbient("d");
        mark = page.replies().size();
        // Posted without idling; the lease is given only after capture d reports closed.
        post("s", "w", "microphone.web-acquire", CONSENT);
        assertEquals("ambient.closed:source-replaced,microphone.web-acquired",
                until(mark, "microphone.web-acquired"));
        // Capture d used a second recorder, which is now released.
        assertReleased(records.get(1));
        // While the lease is held, native capture is busy.
        assertEquals("ambient.closed:busy", send("c", "ambient.start", CONSENT));
        // Recognition is refused the same way.
        assertEquals("recognition.error:busy,recognition.end", send("h", "recognition.start", ""));
        // The lease admits the page's own request for the microphone alone, from its origin.
        assertEquals(Boolean.FALSE, ask("https://elsewhere.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE).granted);
        // Refused even from the page's origin, because MIDI sysex is asked for alongside audio.
        assertEquals(Boolean.FALSE, ask(App.ORIGIN + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_MIDI_SYSEX).granted);
        // Only an audio-only request from the page's origin is granted.
        assertEquals(Boolean.TRUE, ask().granted);
        // The page's granted request creates no AudioRecord here.
        assertEquals(2, records.size());
    }

    @Test
    public void onlyTheCurrentOwnerStopsItsCapture() throws Exception {
        long epoch = startAmbient("a");
        // Each stop below differs from the running capture in one field: request, epoch, session
        // or scope.
        assertEquals("error:stale-owner", send("q", "ambient.stop", SCOPE + target("b")));
        assertEquals("error:stale-owner",
                send("q", "ambient.stop", SCOPE + target("a") + ",\"captureEpoch\":" + (epoch + 1)));
        // Same request and scope, but sent under session "t".
        assertEquals("error:stale-owner", send("t", "q", "ambient.stop", SCOPE + target("a")));
        assertEquals("error:stale-owner", send("q", "ambient.stop", ",\"scopeId\":\"x\"" + target("a")));
        // Releasing a lease that was never taken still replies, but with released false.
        assertEquals("microphone.web-released", send("r", "microphone.web-release", SCOPE + target("w")));
        assertFalse(App.last(page).getBoolean("released"));
        // A new document closes the old page's capture and tells neither page.
        WebViewProviderStandIn.Page old = page;
        // Counted before the load so that any reply to the old page would show.
        int mark = old.replies().size();
        // Loading a new document must close capture a by itself.
        app.load(App.ORIGIN + "/settings");
        App.until(() -> !new NativeMicrophoneOwnership().nativeReserved());
        assertReleased(records.get(0));
        // The old page got no close reply.
        assertEquals(mark, old.replies().size());
        page = app.page(NativeSpeechBridge.BRIDGE);
        // The new document cannot stop the old one's capture.
        assertEquals("error:stale-owner", send("q", "ambient.stop", SCOPE + target("a")));
        // Pausing closes the capture; that last word still reaches the page.
        startAmbient("a");
        mark = page.replies().size();
        app.controller.pause();
        // A pause still sends the closed reply to the current page.
        assertEquals("ambient.closed:paused", until(mark, "ambient.closed"));
        app.controller.resume();
    }

    @Test
    public void unackedCaptureClosesAndUnreleasedOneHoldsTheMicrophone() throws Exception {
        long epoch = startAmbient("a");
        int mark = page.replies().size();
        // 999 ms without an ack of the first block leaves the capture open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("", App.since(page, mark));
        // The next millisecond reaches one second, and the capture times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("ambient.closed:ack-timeout", until(mark, "ambient.closed"));
        assertTrue(App.last(page).getBoolean("released"));
        // A stop after the timeout reports stopped with the timeout as the reason.
        assertEquals("ambient.stopped:ack-timeout", send("q", "ambient.stop", SCOPE + target("a")));
        // The next capture's recorder hangs in a read: the page gets no lease until it returns.
        epoch = startAmbient("b");
        // Set before the ack so that the read which the ack allows parks.
        stall = true;
        send("k", "ambient.ack", ack("b", epoch, 1));
        // Waits until the recorder really is inside a read.
        App.until(() -> stalled);
        // The lease cannot be given while that recorder is held, so no reply comes.
        assertEquals("", send("w", "microphone.web-acquire", CONSENT));
        mark = page.replies().size();
        // After five seconds without a release, the lease request fails instead of waiting
        // forever.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("error:microphone-release-unverified", App.since(page, mark));
        stall = false;
        // Once the read returns, the recorder is released and the capture reports replaced.
        assertEquals("error:microphone-release-unverified,ambient.closed:source-replaced",
                until(mark, "ambient.closed"));
        App.until(() -> !new NativeMicrophoneOwnership().nativeReserved());
        // Exactly those two replies; the failed lease never turns into web-acquired later.
        assertEquals(mark + 2, page.replies().size());
    }

    /** Starts a consented capture and waits for its first block; returns its epoch. */
    private long startAmbient(String id) throws Exception {
        // Counted before posting, so until sees both the started and the first pcm reply.
        int mark = page.replies().size();
        post("s", id, "ambient.start", CONSENT);
        assertEquals("ambient.started,ambient.pcm", until(mark, "ambient.pcm"));
        return App.last(page).getLong("captureEpoch");
    }

    private static void assertPcm(JSONObject block, long epoch, int sequence, int firstSample) throws Exception {
        // Compared as one string so a failure shows all four fields at once.
        assertEquals(epoch + "/" + sequence + "/" + firstSample + "/2048", block.getLong("captureEpoch") + "/"
                + block.getInt("sequence") + "/" + block.getLong("firstSample") + "/" + block.getInt("samples"));
        byte[] pcm = Base64.getDecoder().decode(block.getString("pcm16leBase64"));
        byte[] expected = new byte[pcm.length];
        for (int i = 0; i < 2048; i++) {
            short value = (short) (7 * (firstSample + i));
            // Little-endian, low byte first: sample 1 of the first block, value 7, becomes bytes 7
            // and 0 at offsets 2 and 3.
            expected[2 * i] = (byte) value;
            expected[2 * i + 1] = (byte) (value >> 8);
        }
        assertArrayEquals(expected, pcm);
    }

    private static void assertReleased(AudioRecord record) {
        // Released recorders are both stopped and uninitialized.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
    }

    /** Answers Android's open permission prompt as its dialog does; returns the replies it brought. */
    private String answer(boolean granted) throws Exception {
        // The next activity started for a result is the prompt that requestPermissions opened.
        ShadowActivity.IntentForResult prompt = shadowOf(app.activity).getNextStartedActivityForResult();
        String[] asked = prompt.intent.getStringArrayExtra(PERMISSIONS_NAMES);
        // Only RECORD_AUDIO may be asked for.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        // Granted before the result is delivered, so a later permission check agrees with the
        // answer.
        if (granted) shadowOf(app.activity.getApplication()).grantPermissions(asked);
        int mark = page.replies().size();
        shadowOf(app.activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSIONS_NAMES, asked)
                .putExtra(PERMISSIONS_RESULTS, new int[]{
                        granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        App.idle();
        return App.since(page, mark);
    }

    private WebMicrophone ask() {
        // The page's origin with audio capture only: the one form a lease admits.
        return ask(App.ORIGIN + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    }

    /** The page's own getUserMedia request. */
    private WebMicrophone ask(String origin, String... resources) {
        WebMicrophone request = new WebMicrophone(origin, resources);
        // Runs the request through the activity's WebChromeClient and idles so a prompt or grant
        // can happen.
        shadowOf(app.webView).getWebChromeClient().onPermissionRequest(request);
        App.idle();
        return request;
    }

    private static String target(String id) {
        return ",\"targetRequestId\":\"" + id + "\"";
    }

    private static String ack(String id, long epoch, int sequence) {
        return SCOPE + target(id) + ",\"captureEpoch\":" + epoch + ",\"sequence\":" + sequence;
    }

    private void post(String session, String id, String command, String fields) {
        // The version-1 envelope; fields is appended raw, so it must start with a comma or be
        // empty.
        page.post("{\"v\":1,\"sessionId\":\"" + session + "\",\"requestId\":\"" + id
                + "\",\"command\":\"" + command + "\"" + fields + "}");
    }

    private String send(String id, String command, String fields) throws Exception {
        return send("s", id, command, fields);
    }

    /** Posts one command and returns the replies it brought, as type[:error or reason]. */
    private String send(String session, String id, String command, String fields) throws Exception {
        int mark = page.replies().size();
        post(session, id, command, fields);
        App.idle();
        return App.since(page, mark);
    }

    /** Idles the main looper until the capture thread's reply of this type has come. */
    private String until(int mark, String type) throws Exception {
        // App.until idles until the condition holds. Only replies after mark count, and the type
        // is matched as text inside the raw JSON.
        App.until(() -> page.replies().stream().skip(mark).anyMatch(r -> r.contains("\"type\":\"" + type + "\"")));
        return App.since(page, mark);
    }

    /**
     * A PermissionRequest that only records the decision: granted stays null until grant or deny
     * is called.
     */
    private static final class WebMicrophone extends PermissionRequest {
        final String origin;
        final String[] resources;
        Boolean granted;
        WebMicrophone(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Records a grant whatever resources are passed.
         */
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }
}

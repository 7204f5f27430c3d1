/*
 * Tests that reading the diagnostics content URI through the content resolver returns one JSON
 * line, built from the page's answer to a snapshot script that the provider evaluates in the app's
 * web view. The setup makes every test's caller the shell holding DUMP. read opens the URI, idles
 * the main looper, answers the newest snapshot script, and collects bytes until a newline.
 * Expected lines go through org.json so that string comparisons match what the provider writes.
 * The cases cover a report with native state, refused or failed page answers, cursor validation, a
 * silent page, a missing activity and caller checks.
 */
package games.crowbot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import games.crowbot.stubs.WebViewProviderStandIn;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** USB diagnostics: the shell's `content read` of the snapshot, answered by the live page. */
@RunWith(RobolectricTestRunner.class)
public class UsbDiagnosticsTest {
    /**
     * read appends its query string straight onto this URI, so cursors travel as afterEventId and
     * afterEpoch parameters.
     */
    static final String SNAPSHOT = "content://" + BuildConfig.APPLICATION_ID + ".diagnostics/snapshot";
    /**
     * Tests pass this through JSONObject.quote, so the page answers with a JSON string holding the
     * report; the second test shows that the bare object is refused as invalid_result.
     */
    static final String REPORT = "{\"schema\":\"crowbot.usb-diagnostics/v1\",\"ok\":true,\"fresh\":true}";

    @Before
    public void shell() {
        // Both the DUMP grant and the shell uid are needed, as the last test shows; a test that
        // wants another caller overrides them after this runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.DUMP");
        ShadowBinder.setCallingUid(Process.SHELL_UID);
    }

    @Test
    public void shellReadsThePagesReportWithNativeState() throws Exception {
        App app = App.launch().load(App.ORIGIN + "/");
        // Cursor 7 and epoch s1 must reach the page: the next assertion compares the evaluated
        // script with UsbDiagnosticsSnapshot.script(7, "s1").
        JSONObject line = new JSONObject(read(app, "?afterEventId=7&afterEpoch=s1", JSONObject.quote(REPORT)));
        assertEquals(UsbDiagnosticsSnapshot.script(7, "s1"), snapshotScript(app).script);
        assertTrue(line.getBoolean("ok") && line.getBoolean("fresh"));
        // The provider adds this native object beside the page's own fields; these are the values
        // for an app that has just loaded its page.
        assertEquals("{\"generation\":1,\"active\":true,\"fullscreen\":false,\"world\":false,\"signIn\":\"IDLE\"}",
                line.getJSONObject("native").toString());
    }

    @Test
    public void pageAnswersThatAreNoReportAreRefusedAndFailedReportsCarryNoNativeState() throws Exception {
        App app = App.launch().load(App.ORIGIN + "/");
        // A raw object, which is not a JSON string, and a quoted report whose schema says v2 both
        // come back as invalid_result.
        assertEquals(error("unavailable", "invalid_result"), read(app, "", REPORT));
        assertEquals(error("unavailable", "invalid_result"),
                read(app, "", JSONObject.quote(REPORT.replace("v1", "v2"))));
        String failed = "{\"schema\":\"crowbot.usb-diagnostics/v1\",\"ok\":false,\"fresh\":false,"
                + "\"error\":{\"code\":\"stale\",\"reason\":\"owner_changed\"}}";
        // A failed v1 report from the page is written out unchanged, with no native field added,
        // so it equals the input after normalization.
        assertEquals(json(failed), read(app, "", JSONObject.quote(failed)));
    }

    @Test
    public void badCursorsAreInvalidRequestsAndNothingRunsInThePage() throws Exception {
        App app = App.launch().load(App.ORIGIN + "/");
        // Each query breaks the cursor rules in its own way: a leading zero, 9007199254740992
        // (2^53, one past the largest exact double integer), a percent-encoded quote in the epoch,
        // a repeated parameter and an unknown parameter.
        for (String query : new String[] {"?afterEventId=01", "?afterEventId=9007199254740992",
                "?afterEpoch=a%22b", "?afterEventId=1&afterEventId=2", "?cursor=1"})
            assertEquals(query, error("invalid_request", "invalid_cursor"), read(app, query, null));
        // No snapshot script was evaluated, so the provider rejected every one of these requests
        // before asking the page.
        assertNull(snapshotScript(app));
    }

    @Test
    public void noLiveActivityIsUnavailableAndASilentPageTimesOut() throws Exception {
        App app = App.launch().load(App.ORIGIN + "/");
        // A null answer leaves the script unanswered, and the provider reports evaluation_timeout.
        assertEquals(error("timeout", "evaluation_timeout"), read(app, "", null));
        app.controller.pause().stop().destroy();
        // With the activity destroyed there is no page to ask, so the read fails as no_activity
        // without any script.
        assertEquals(error("unavailable", "no_activity"), read(app, "", null));
    }

    @Test
    public void onlyTheSystemOrShellHoldingDumpMayRead() {
        Uri uri = Uri.parse(SNAPSHOT);
        // The app's own uid is refused even though DUMP was granted, and the shell uid without
        // DUMP is refused too, so both conditions are required.
        ShadowBinder.setCallingUid(Process.myUid());
        assertThrows(SecurityException.class, () -> open(uri));
        ShadowBinder.setCallingUid(Process.SHELL_UID);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.DUMP");
        assertThrows(SecurityException.class, () -> open(uri));
    }

    static ParcelFileDescriptor open(Uri uri) throws Exception {
        return RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(uri, "r");
    }

    static String error(String code, String reason) throws Exception {
        // The line the provider writes for any failure: ok and fresh are false and the error
        // carries a code and a reason.
        return json("{\"schema\":\"crowbot.usb-diagnostics/v1\",\"ok\":false,\"fresh\":false,"
                + "\"error\":{\"code\":\"" + code + "\",\"reason\":\"" + reason + "\"}}");
    }

    /** As the provider writes it (org.json escapes '/'). */
    static String json(String object) throws Exception {
        // Round-tripping makes the text match byte for byte; for example
        // "crowbot.usb-diagnostics/v1" comes out as "crowbot.usb-diagnostics\/v1".
        return new JSONObject(object).toString();
    }

    static WebViewProviderStandIn.Script snapshotScript(App app) {
        // Keeps the last script that starts with the snapshot function, so the newest snapshot
        // call wins; the result is null if none ran.
        WebViewProviderStandIn.Script last = null;
        for (WebViewProviderStandIn.Script script : WebViewProviderStandIn.scripts(app.webView))
            if (script.script.startsWith(UsbDiagnosticsSnapshot.SNAPSHOT_FUNCTION)) last = script;
        return last;
    }

    /**
     * Opens the snapshot and reads its one line. The writer runs on the pipe helper's thread and
     * waits for the main looper, so this idles it, plays the page's answer (null: none) once the
     * script is evaluated, and reads what has arrived (Robolectric's pipe is a file: no blocking).
     */
    static String read(App app, String query, String answer) throws Exception {
        // Noting the newest script before opening lets the loop tell the script this read
        // triggered from one left by an earlier read in the same test.
        WebViewProviderStandIn.Script before = snapshotScript(app);
        try (ParcelFileDescriptor pipe = open(Uri.parse(SNAPSHOT + query));
                FileInputStream in = new FileInputStream(pipe.getFileDescriptor())) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // With a null answer there is nothing to play, so the loop only waits for a line.
            boolean answered = answer == null;
            // Polls every 5 ms for up to 10 seconds of wall time, idling the main looper on each
            // pass so that the writer can go on.
            for (long deadline = System.currentTimeMillis() + 10_000; ; Thread.sleep(5)) {
                App.idle();
                WebViewProviderStandIn.Script script = snapshotScript(app);
                // Answers once, and only a script newer than the one seen before opening.
                if (!answered && script != null && script != before) {
                    script.answer(answer);
                    answered = true;
                }
                // Drains the bytes already written and returns at the first newline, without it; a
                // partial line stays in the buffer for the next pass.
                for (int b; (b = in.read()) >= 0; line.write(b))
                    if (b == '\n') return line.toString(StandardCharsets.UTF_8);
                assertTrue("no line from the snapshot", System.currentTimeMillis() < deadline);
            }
        }
    }
}

/*
 * Runs the update bridge's status, install and cancel messages against a published release and the
 * device's own package info. Messages are posted to the bridge's page, and the answers are read
 * back from the events the app dispatches into the page's scripts, grouped by requestId into lists
 * of phases. settle polls until a request leaves checking and downloading, because downloads
 * finish on another thread. Each test can republish the release, swap the device's signer or
 * change its version code between checks to reach a given outcome. An install needs a check of the
 * same versionCode first, and staged() confirms that no downloaded file is left behind.
 */
package games.crowbot.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import games.crowbot.stubs.ApkArchiveStandIn;
import games.crowbot.stubs.HubReleases;
import games.crowbot.stubs.WebViewProviderStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app update. The hub stand-in serves the build's candidate APK (target/, version 0.1.48 code
 * 49, signed by target/app-signer.p12); the device's installed app (0.1.47, code 48) is given that
 * signer. Downloads run on the app's io thread, so waits idle the main looper in a bounded loop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkArchiveStandIn.MappedFile.class, ApkArchiveStandIn.Signers.class})
public class UpdatesTest {
    // Read once for the class; a missing file throws IllegalStateException and fails class setup.
    static final byte[] APK = read("target/CrowBot-Android-0.1.48.apk");
    App app;
    // The package manager's own mutable entry, so changes to version or signer are seen by the
    // app's later checks.
    PackageInfo device;

    @Before
    public void setUp() throws Exception {
        // Published before launch so the first check finds a release.
        HubReleases.publish("0.1.48", 49, APK);
        app = App.launch();
        device = shadowOf(app.activity.getPackageManager())
                .getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID);
        // The device shares the release's signer, so the signature check passes by default.
        signedBy("app-signer.p12", "app");
        app.load(App.ORIGIN + "/");
    }

    @After
    public void tearDown() {
        app.controller.pause().stop().destroy();
    }

    @Test
    public void checksDownloadsAndHandsTheVerifiedPackageToTheInstaller() throws Exception {
        assertEquals("ready", check("s1"));
        // Event 0 is checking and event 1 is ready.
        JSONObject ready = events("s1").get(1);
        assertEquals(48, ready.getInt("installedVersionCode"));
        assertEquals("0.1.48", ready.getString("availableVersionName"));
        assertEquals(APK.length, ready.getLong("bytes"));
        assertEquals(NativeUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(APK)),
                ready.getString("sha256"));

        send("{\"v\":1,\"action\":\"install\",\"requestId\":\"i1\",\"versionCode\":49}");
        // The app may not request package installs yet, so the request stops for the user.
        assertEquals("permission_required", settle("i1"));
        ShadowActivity shadow = shadowOf(app.activity);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Settings covers the app; the user allows installs; the result waits for onResume.
        app.controller.pause();
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        app.controller.resume();
        // The phases so far: the download, the pause for the settings screen, and then the
        // handoff.
        assertEquals(List.of("downloading", "permission_required", "installing"), phases("i1"));

        Intent install = shadow.getNextStartedActivityForResult().intent;
        Uri uri = install.getData();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The package is served by the app's own content authority, readable only through the
        // granted URI permission.
        assertEquals("content://" + BuildConfig.APPLICATION_ID + ".updates", uri.getScheme() + "://"
                + uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        // Android replaces the package, then the installer returns.
        device.setLongVersionCode(49);
        device.versionName = "0.1.48";
        shadow.receiveResult(install, Activity.RESULT_OK, null);
        App.idle();
        assertEquals(List.of("downloading", "permission_required", "installing", "installed"),
                phases("i1"));
        // The staged download is deleted after installing.
        assertEquals(0, staged());
    }

    @Test
    public void cancelPauseAndNewDocumentsEndTheRequestAndItsCheck() throws Exception {
        assertEquals("ready", check("s1"));
        send("{\"v\":1,\"action\":\"install\",\"requestId\":\"i1\",\"versionCode\":49}");
        send("{\"v\":1,\"action\":\"status\",\"requestId\":\"s2\"}");
        // A cancel carrying now:true; when checked, i1 has reported only downloading.
        send("{\"v\":1,\"action\":\"cancel\",\"requestId\":\"i1\",\"now\":true}");
        assertEquals(List.of("downloading"), phases("i1"));
        send("{\"v\":1,\"action\":\"cancel\",\"requestId\":\"i1\"}");
        // A status check during an install is refused as busy.
        assertEquals(List.of("error:update_busy"), phases("s2"));
        assertEquals(List.of("downloading", "cancelled:update_cancelled"), phases("i1"));
        // The check went with it: an install needs a new one.
        send("{\"v\":1,\"action\":\"install\",\"requestId\":\"i2\",\"versionCode\":49}");
        // Cancelling also dropped the earlier check.
        assertEquals(List.of("error:check_required"), phases("i2"));

        send("{\"v\":1,\"action\":\"status\",\"requestId\":\"s3\"}");
        app.controller.pause();
        app.controller.resume();
        // A pause cancels the running check.
        assertEquals(List.of("checking", "cancelled:update_paused"), phases("s3"));

        // A new document drops the old one's request; the io thread runs the next check after it.
        send("{\"v\":1,\"action\":\"status\",\"requestId\":\"s4\"}");
        // Loading a new document drops s4: it never reports an end, while s5 still reaches ready.
        app.load(App.ORIGIN + "/creature");
        assertEquals("ready", check("s5"));
        assertEquals(List.of("checking"), phases("s4"));
        assertEquals(0, staged());
    }

    @Test
    public void aPackageUnlikeItsReleaseNeverReachesTheInstaller() throws Exception {
        byte[] changed = APK.clone();
        // Flips one bit mid-file, so the size matches but the hash does not.
        changed[changed.length / 2] ^= 1;
        HubReleases.replaceFile(changed);
        assertEquals("error:hash_mismatch", install("a"));
        // One byte longer, so the size check fails.
        HubReleases.replaceFile(Arrays.copyOf(APK, APK.length + 1));
        assertEquals("error:size_mismatch", install("b"));

        HubReleases.publish("0.1.48", 49, APK);
        // The device now carries another certificate.
        signedBy("hub.p12", "hub");
        assertEquals("error:signature_mismatch", install("c"));
        signedBy("app-signer.p12", "app");
        // The hub names a version that the file is not; then the device already has a newer app.
        HubReleases.publish("0.1.50", 51, APK);
        assertEquals("error:version_mismatch", install("d"));
        // The device now has 50, above the file's 49.
        device.setLongVersionCode(50);
        assertEquals("error:update_not_newer", install("e"));
        // A release no newer than the device's is current and is not downloaded.
        HubReleases.publish("0.1.48", 49, APK);
        // Code 49 against the device's 50 is reported current.
        assertEquals("current", check("f"));
        // Answered current with no download or installer start.
        send("{\"v\":1,\"action\":\"install\",\"requestId\":\"g\",\"versionCode\":49}");
        assertEquals(List.of("current"), phases("g"));
        assertEquals(0, staged());
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void messagesOutsideTheContractAreRefusedOrDropped() throws Exception {
        // Any field outside the contract makes the message invalid.
        send("{\"v\":1,\"action\":\"status\",\"requestId\":\"a\",\"force\":true}");
        assertEquals(List.of("error:invalid_request"), phases("a"));
        assertEquals("ready", check("b"));
        send("{\"v\":1,\"action\":\"install\",\"requestId\":\"c\",\"versionCode\":49,\"x\":0}");
        // 50 is not the checked versionCode 49, so a new check is needed.
        send("{\"v\":1,\"action\":\"install\",\"requestId\":\"d\",\"versionCode\":50}");
        send("{\"v\":1,\"action\":\"install\",\"requestId\":\"e\"}");
        assertEquals(List.of("error:invalid_request"), phases("c"));
        assertEquals(List.of("error:check_required"), phases("d"));
        assertEquals(List.of("error:invalid_request"), phases("e"));
        String status = "{\"v\":1,\"action\":\"status\",\"requestId\":\"f\"}";
        // These two posts differ from send() in the origin or in the third argument; neither gets
        // any event.
        app.page(NativeUpdatePolicy.BRIDGE).post(status, "https://other.example", true);
        app.page(NativeUpdatePolicy.BRIDGE).post(status, App.ORIGIN, false);
        // A requestId with a space is dropped without an answer.
        send("{\"v\":1,\"action\":\"status\",\"requestId\":\"not valid\"}");
        assertEquals(List.of(), phases("f"));
        // 1 for a, 2 for b (checking and ready) and 1 each for c, d and e make 6; f and "not
        // valid" added none.
        assertEquals(6, events(null).size());
    }

    /** The device's installed app is signed by the certificate in target/{keystore}. */
    void signedBy(String keystore, String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/" + keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        // A single v3 signer taken from the keystore entry under alias.
        device.signingInfo = new SigningInfo(SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3,
                List.of(new Signature(keys.getCertificate(alias).getEncoded())), null, null);
    }

    void send(String message) {
        app.page(NativeUpdatePolicy.BRIDGE).post(message);
    }

    String check(String id) throws Exception {
        send("{\"v\":1,\"action\":\"status\",\"requestId\":\"" + id + "\"}");
        return settle(id);
    }

    /** A fresh check, then an install of the checked version: its last phase. */
    String install(String id) throws Exception {
        assertEquals("ready", check(id + "-check"));
        // Installs whatever version the fresh check reported, so the install matches that check.
        long code = events(id + "-check").get(1).getLong("availableVersionCode");
        send("{\"v\":1,\"action\":\"install\",\"requestId\":\"" + id + "\",\"versionCode\":" + code + "}");
        return settle(id);
    }

    /** Idles the main looper until the request leaves checking and downloading (10 s at most). */
    String settle(String id) throws Exception {
        List<String> phases = phases(id);
        // At most 2000 rounds with 5 ms sleeps between them: about 10 s.
        for (int i = 0; i < 2000; i++, Thread.sleep(5)) {
            App.idle();
            phases = phases(id);
            if (!phases.isEmpty() && !phases.get(phases.size() - 1).matches("checking|downloading")) break;
        }
        // null when the request never produced an event.
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    /** Each event's phase, with ":" and its error code if any. */
    List<String> phases(String id) throws Exception {
        List<String> phases = new ArrayList<>();
        for (JSONObject event : events(id)) {
            JSONObject error = event.optJSONObject("error");
            phases.add(event.getString("phase") + (error == null ? "" : ":" + error.getString("code")));
        }
        return phases;
    }

    /** The crowbot:native-update events the page got, for one request id (null: all). */
    List<JSONObject> events(String id) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (WebViewProviderStandIn.Script s : WebViewProviderStandIn.scripts(app.webView)) {
            // Only scripts that dispatch the update event are read.
            int start = s.script.indexOf("'" + NativeUpdatePolicy.EVENT + "',{detail:JSON.parse(");
            if (start < 0) continue;
            // The text between "JSON.parse(" (11 characters) and the final ")}))" is a quoted JSON
            // string literal.
            String quoted = s.script.substring(s.script.indexOf("JSON.parse(") + 11,
                    s.script.lastIndexOf(")}))"));
            // Wrapping it in brackets lets JSONArray unquote it; the result is then parsed as the
            // event object.
            JSONObject event = new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
            if (id == null || id.equals(event.getString("requestId"))) events.add(event);
        }
        return events;
    }

    /** Files left in the app's update folder. */
    int staged() {
        // list() returns null when the folder does not exist, which counts as zero.
        String[] files = new File(app.activity.getCacheDir(), "native-updates").list();
        return files == null ? 0 : files.length;
    }

    static byte[] read(String path) {
        try {
            return Files.readAllBytes(Path.of(path));
        } catch (Exception missing) {
            throw new IllegalStateException(missing);
        }
    }
}

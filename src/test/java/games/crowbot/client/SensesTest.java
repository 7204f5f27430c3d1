/*
 * Drives the native senses bridge by posting JSON commands as the page and checking the replies it
 * sends back, while Robolectric shadows supply four sensors, one back camera and the vibrator.
 * Before each test, start launches the app, registers the sensors and camera "0", and takes the
 * bridge page of the loaded document. Each test posts commands through send, which counts replies
 * from a mark in page.replies() so only the new ones are compared. Sensor events and the main
 * looper are advanced by hand, so event pacing and timed haptic endings can be checked at exact
 * milliseconds.
 */
package games.crowbot.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Range;
import android.util.Size;
import android.webkit.PermissionRequest;

import games.crowbot.stubs.WebViewProviderStandIn;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Device senses: the page plays bridge CrowBotNativeSenses through the stand-in; the device is
 * Robolectric's sensor, camera2 and vibrator shadows (frames, faces, depth and stills need image
 * data the host can't give).
 */
@RunWith(RobolectricTestRunner.class)
public class SensesTest {
    /**
     * Fragments begin with a comma because send splices them in right after the command field of
     * the JSON object.
     */
    private static final String CONSENT = ",\"consent\":true";
    /**
     * Targets id "0", the only camera start registers.
     */
    private static final String BACK_CAMERA = CONSENT + ",\"cameraId\":\"0\"";
    private static final String LIGHT = CONSENT + ",\"sensors\":[\"light\"]";
    private App app;
    private WebViewProviderStandIn.Page page;
    private SensorManager sensors;
    /**
     * The only sensor types registered in start, so capabilities can report just these as
     * available.
     */
    private Sensor light, accelerometer, gyroscope, linear;
    private Vibrator vibrator;

    @Before
    public void start() {
        app = App.launch().load(App.ORIGIN + "/");
        // VIBRATE is granted at install on a device; Robolectric grants nothing by itself.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        sensors = app.activity.getSystemService(SensorManager.class);
        // Each call adds a sensor to the shadow SensorManager, and event later feeds readings to
        // whatever listeners the bridge registered.
        light = sensor(Sensor.TYPE_LIGHT);
        accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensor(Sensor.TYPE_GYROSCOPE);
        linear = sensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // The characteristics the camera code reads when reporting and starting the camera; the
        // single 640x480 YUV output size is what camera.start reports back as its width.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics traits = Shadow.extract(back);
        traits.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        traits.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        traits.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0});
        // A zoom range of 1 to 4 lets the zoom of 2 asked for in cameraStartsTakesControlsAndStops
        // be accepted.
        traits.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 4f));
        traits.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        // Registered under "0" so the cameraId in BACK_CAMERA matches.
        shadowOf(app.activity.getSystemService(CameraManager.class)).addCamera("0", back);
        vibrator = app.activity.getSystemService(Vibrator.class);
        // Taken after the load, because a new document has its own page object, as
        // aNewDocumentEndsTheOldOnesSensesSilently shows by fetching it again.
        page = app.page(NativeSensesBridge.BRIDGE);
    }

    @Test
    public void capabilitiesSensorsAndHapticsAnswerThePage() throws Exception {
        // Capabilities needs no consent fields and answers with a single reply.
        assertEquals("capabilities", send("c", "capabilities", ""));
        JSONObject capabilities = App.last(page);
        JSONArray list = capabilities.getJSONArray("sensors");
        Set<String> available = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject sensor = list.getJSONObject(i);
            if (sensor.getBoolean("available")) available.add(sensor.getString("name"));
        }
        // Eight sensors are listed although only four are registered; the rest come back with
        // available false.
        assertEquals(8, list.length());
        assertEquals(Set.of("light", "accelerometer", "gyroscope", "linearAcceleration"), available);
        assertEquals("0", capabilities.getJSONArray("cameras").getJSONObject(0).getString("cameraId"));
        assertTrue(capabilities.getJSONObject("haptics").getBoolean("supported"));

        // 300 ms lies between the 100 ms floor and 5000 ms ceiling seen in
        // intervalsAreClampedAndEventsPaced, so it is granted unchanged.
        assertEquals("sensors.started", send("r", "sensors.start", LIGHT + ",\"intervalMs\":300"));
        assertEquals(300, App.last(page).getInt("intervalMs"));
        int mark = page.replies().size();
        // Events at 1000, 1100 and 1300 ms: 1100 is only 100 ms after the delivered 1000 and under
        // the 300 ms interval, so it is dropped; 1300 is 300 ms later and goes out, giving two
        // replies, the last stamped 1300 ms as 1300000000 ns.
        event(light, 1000);
        event(light, 1100);
        event(light, 1300);
        assertEquals("sensor,sensor", App.since(page, mark));
        assertEquals("1300000000", App.last(page).getString("sensorTimestampNs"));
        // Stop names the session by the request id that started it; afterwards the bridge has
        // unregistered every sensor listener.
        assertEquals("stopped", send("q", "sensors.stop", target("r")));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // The page's pattern starts with a vibration, so the vibrator gets a leading zero delay:
        // [100,50,200] becomes {0,100,50,200}, 350 ms in all.
        assertEquals("haptics.started", send("h", "haptics.play", CONSENT + ",\"pattern\":[100,50,200]"));
        assertArrayEquals(new long[]{0, 100, 50, 200}, shadowOf(vibrator).getPattern());
        mark = page.replies().size();
        // Idling exactly the 350 ms the pattern lasts lets the bridge send its completed notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals("haptics.ended:completed", App.since(page, mark));
    }

    @Test
    public void cameraStartsTakesControlsAndStops() throws Exception {
        // Granted up front so camera.start runs without Android's permission prompt.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("camera.started", send("cam", "camera.start", BACK_CAMERA));
        assertEquals(640, App.last(page).getInt("width"));
        assertEquals("camera.controls",
                send("z", "camera.controls", target("cam") + ",\"controls\":{\"zoom\":2}"));
        // Torch control on this camera is refused as unsupported-torch.
        assertEquals("error:unsupported-torch",
                send("t", "camera.controls", target("cam") + ",\"controls\":{\"torch\":true}"));
        assertEquals("stopped", send("q", "camera.stop", target("cam")));
        // A fresh start succeeds, showing the stop released the camera.
        assertEquals("camera.started", send("cam2", "camera.start", BACK_CAMERA));
    }

    @Test
    public void pausingStopsSensorsAndHapticsWithNotices() throws Exception {
        send("r", "sensors.start", LIGHT);
        // A 1000 ms pattern is still playing when the pause comes.
        send("h", "haptics.play", CONSENT + ",\"pattern\":[1000]");
        int mark = page.replies().size();
        app.controller.pause();
        App.idle();
        // Pausing ends haptics first and then sensors, each with reason background.
        assertEquals("haptics.ended:background,sensors.stopped:background", App.since(page, mark));
        assertTrue(shadowOf(vibrator).isCancelled());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // While paused the bridge answers nothing, not even capabilities; after resume it answers
        // again.
        assertEquals("", send("c", "capabilities", ""));
        app.controller.resume();
        assertEquals("capabilities", send("c", "capabilities", ""));
    }

    @Test
    public void everySenseNeedsConsentAndTheCameraAndroidsPermission() throws Exception {
        // Leaving out the consent field is refused the same way for all three senses.
        assertEquals("error:consent-required", send("a", "sensors.start", ",\"sensors\":[\"light\"]"));
        assertEquals("error:consent-required", send("b", "haptics.play", ",\"pattern\":[100]"));
        assertEquals("error:consent-required", send("c", "camera.start", ",\"cameraId\":\"0\""));
        // No CAMERA yet: Android's prompt pauses the activity, which keeps the pending start.
        assertEquals("", send("cam", "camera.start", BACK_CAMERA));
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        int mark = page.replies().size();
        // The denial arrives while the activity is paused, so no reply goes out until resume.
        app.controller.pause();
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        App.idle();
        assertEquals("", App.since(page, mark));
        app.controller.resume();
        App.idle();
        assertEquals("error:camera-permission-denied", App.since(page, mark));
    }

    @Test
    public void onlyOwnersStopAndOneHoldsTheCamera() throws Exception {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        send("r", "sensors.start", LIGHT);
        // A second sensor session is refused while r holds the sensors.
        assertEquals("error:sensors-busy", send("r2", "sensors.start", LIGHT));
        // Session "other" cannot stop r even with the right target; ownership needs the same
        // session as the start.
        assertEquals("error:not-owner", send("other", "x", "sensors.stop", target("r")));
        // r2 never started, so stopping it is not-owner too.
        assertEquals("error:not-owner", send("y", "sensors.stop", target("r2")));
        send("h", "haptics.play", CONSENT + ",\"pattern\":[1000]");
        assertEquals("error:not-owner", send("other", "x", "haptics.stop", target("h")));
        // The owner's stop first ends the pattern with reason cancelled and then answers stopped.
        assertEquals("haptics.ended:cancelled,stopped", send("y", "haptics.stop", target("h")));
        // Stopping a session that already ended still answers stopped.
        assertEquals("stopped", send("y2", "haptics.stop", target("h")));

        send("cam", "camera.start", BACK_CAMERA);
        assertEquals("error:camera-busy", send("cam2", "camera.start", BACK_CAMERA));
        WebCamera web = new WebCamera();
        // While the native camera runs, the page's own camera request from the WebView is denied.
        shadowOf(app.webView).getWebChromeClient().onPermissionRequest(web);
        assertEquals(Boolean.FALSE, web.granted);
        assertEquals("error:not-owner", send("other", "x", "camera.stop", target("cam")));
        assertEquals("stopped", send("q", "camera.stop", target("cam")));
        // A repeated stop of an ended camera session answers stopped.
        assertEquals("stopped", send("q2", "camera.stop", target("cam")));
        // Once the page's own camera request holds the camera, the native one stays off.
        web = new WebCamera();
        shadowOf(app.webView).getWebChromeClient().onPermissionRequest(web);
        assertEquals(Boolean.TRUE, web.granted);
        assertEquals("error:camera-busy", send("cam3", "camera.start", BACK_CAMERA));
    }

    @Test
    public void intervalsAreClampedAndEventsPaced() throws Exception {
        // 20 ms rises to the 100 ms floor and 9000 ms falls to the 5000 ms ceiling.
        assertEquals(100, started("[\"light\"]", 20));
        assertEquals(5000, started("[\"light\"]", 9000));
        // Accelerometer and gyroscope alone at 40 ms are still raised to 100, unlike the
        // four-sensor request below, which keeps 40.
        assertEquals(100, started("[\"accelerometer\",\"gyroscope\"]", 40));
        send("body", "sensors.start", CONSENT + ",\"intervalMs\":40,\"sensors\":"
                + "[\"accelerometer\",\"gyroscope\",\"linearAcceleration\",\"light\"]");
        assertEquals(40, App.last(page).getInt("intervalMs"));
        // Body motion keeps a 40 ms cadence; light in the same session keeps the 100 ms floor.
        int mark = page.replies().size();
        // Accelerometer at 1000, 1020, 1040: 1020 is under 40 ms after 1000 and dropped. Light at
        // 1000, 1050, 1100: 1050 is under 100 ms and dropped. Four replies go out in all.
        event(accelerometer, 1000);
        event(accelerometer, 1020);
        event(accelerometer, 1040);
        event(light, 1000);
        event(light, 1050);
        event(light, 1100);
        assertEquals("sensor,sensor,sensor,sensor", App.since(page, mark));
        assertEquals("1100000000", App.last(page).getString("sensorTimestampNs"));
        // The reply at mark + 1 is the second accelerometer reading, the one at 1040 ms.
        assertEquals("1040000000",
                new JSONObject(page.replies().get(mark + 1)).getString("sensorTimestampNs"));
    }

    @Test
    public void hapticPatternsStayWithinTheLimits() throws Exception {
        String play = CONSENT + ",\"pattern\":";
        String segments = "[30" + ",30".repeat(63);
        assertEquals("error:haptics-invalid-pattern", send("a", "haptics.play", play + segments + ",30]"));
        assertEquals("error:haptics-invalid-pattern", send("b", "haptics.play", play + "[]"));
        // Rejected inputs here are an over-long single value, a fraction and a string, each
        // reported as an error.
        assertEquals("error:haptics-invalid-pattern", send("c", "haptics.play", play + "[2201]"));
        assertEquals("error:haptics-invalid-pattern", send("d", "haptics.play", play + "[1.5]"));
        assertEquals("error:haptics-invalid-pattern", send("e", "haptics.play", play + "[\"100\"]"));
        // These values are each well-formed, yet the pattern is refused through a haptics.result
        // reply rather than an error.
        assertEquals("haptics.result:haptics-invalid-pattern",
                send("f", "haptics.play", play + "[1200,0,1200]"));
        // With the first entry as vibration time, [0,100] vibrates for 0 ms and only waits, so
        // nothing would play.
        assertEquals("haptics.result:haptics-empty-pattern", send("g", "haptics.play", play + "[0,100]"));
        // None of the refused patterns reached the vibrator.
        assertNull(shadowOf(vibrator).getPattern());
        assertEquals("haptics.started", send("h", "haptics.play", play + segments + "]"));
        // The 64-segment pattern is still playing, so another play is refused as busy.
        assertEquals("haptics.result:haptics-busy", send("i", "haptics.play", play + "[100]"));
    }

    @Test
    public void aNewDocumentEndsTheOldOnesSensesSilently() throws Exception {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        send("r", "sensors.start", LIGHT);
        send("h", "haptics.play", CONSENT + ",\"pattern\":[1000]");
        send("cam", "camera.start", BACK_CAMERA);
        WebViewProviderStandIn.Page old = page;
        int mark = old.replies().size();
        // Loading another document ends the old document's senses without telling its page.
        app.load(App.ORIGIN + "/settings");
        event(light, 1000);
        // A light event and two seconds of idling, longer than the 1000 ms pattern, still leave
        // the old page with no new reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(mark, old.replies().size());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(vibrator).isCancelled());
        page = app.page(NativeSensesBridge.BRIDGE);
        // The camera was released too, so the same request id starts it again on the new page.
        assertEquals("camera.started", send("cam", "camera.start", BACK_CAMERA));
        // Only the trusted main frame is heard.
        String capabilities =
                "{\"v\":1,\"sessionId\":\"s\",\"requestId\":\"c\",\"command\":\"capabilities\"}";
        int before = page.replies().size();
        // A post from the app's origin flagged false and one from another origin flagged true both
        // go unanswered.
        page.post(capabilities, App.ORIGIN, false);
        page.post(capabilities, "https://elsewhere.example", true);
        App.idle();
        assertEquals("", App.since(page, before));
    }

    /**
     * Starts a session, reads the granted interval, then stops it so the next call is not refused
     * as sensors-busy.
     */
    private int started(String names, int intervalMs) throws Exception {
        String id = "i" + intervalMs;
        send(id, "sensors.start", CONSENT + ",\"sensors\":" + names + ",\"intervalMs\":" + intervalMs);
        int granted = App.last(page).getInt("intervalMs");
        send("stop", "sensors.stop", target(id));
        return granted;
    }

    private static String target(String id) {
        return ",\"targetRequestId\":\"" + id + "\"";
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * Milliseconds become nanosecond timestamps, as sensor events carry, and idling delivers any
     * reply before returning.
     */
    private void event(Sensor sensor, long ms) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{1, 2, 3}).setTimestamp(ms * 1_000_000L).build());
        App.idle();
    }

    private String send(String id, String command, String fields) throws Exception {
        // Commands without an explicit session all share session "s", so they count as one owner.
        return send("s", id, command, fields);
    }

    /** Posts one command and returns the replies it brought, as type[:error or reason]. */
    private String send(String session, String id, String command, String fields) throws Exception {
        // The reply count before posting marks where this command's replies begin.
        int mark = page.replies().size();
        page.post("{\"v\":1,\"sessionId\":\"" + session + "\",\"requestId\":\"" + id
                + "\",\"command\":\"" + command + "\"" + fields + "}");
        App.idle();
        return App.since(page, mark);
    }

    /** The page's own getUserMedia camera request. */
    private static final class WebCamera extends PermissionRequest {
        Boolean granted;
        @Override public Uri getOrigin() { return Uri.parse(App.ORIGIN + "/"); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }
}

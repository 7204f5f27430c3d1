/*
 * Bridges a web page running in a WebView to the device's sensors, one Camera2 camera and the
 * vibrator. receive parses each JSON command, ties it to the page session and the host generation,
 * and dispatches it; every answer goes back through emit on the sender's JavaScriptReplyProxy.
 * Each resource has at most one owning Request at a time, and later commands must name that owner
 * through targetRequestId. Camera start runs as a chain of asynchronous steps (permission,
 * openCamera, createCaptureSession, repeating preview request) whose callbacks check a captured
 * cameraEpoch, so work from a stopped camera is dropped. Still photos are captured on their own
 * handler thread, matched to their capture result by sensor timestamp, announced once, then read
 * in fixed-size base64 chunks until released or expired; suspend, invalidate, close and resume
 * tear down or finish this state.
 */
package games.crowbot.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener, but startSensors registers a separate inner listener that
 * forwards to onSensorChanged only while its own request is still the sensing owner.
 */
final class NativeSensesBridge implements SensorEventListener {

    /**
     * Callbacks to the owning screen. active and generation decide, through valid, whether any
     * reply is sent at all. webCameraReserved lets the page's own camera use block a native start.
     * cameraPermission may answer later, after a permission prompt.
     */
    interface Host {
        boolean active();
        long generation();
        boolean webCameraReserved();

        int displayRotationDegrees();
        void cameraPermission(Consumer<Boolean> result);
    }

    static final String BRIDGE = "CrowBotNativeSenses";
    /**
     * Size of each chunk served by readPhotoChunk, and offsets must be multiples of it. A
     * 100,000-byte photo is read at offsets 0, 49152 and 98304, and the last chunk carries 1,696
     * bytes.
     */
    private static final int PHOTO_CHUNK_BYTES = 48 * 1024;
    /**
     * Upper bound on a JPEG buffer that readPhoto will copy. A zero-length or larger buffer fails
     * the photo with photo-too-large.
     */
    private static final int PHOTO_MAX_BYTES = 64 * 1024 * 1024;

    /**
     * Page-facing sensor names mapped to Android sensor types. capabilities and startSensors
     * accept only these eight names, and onSensorChanged maps a type back to its name by searching
     * the values. Map.of has no fixed iteration order, so capabilities lists them in no set order.
     */
    private static final Map<String, Integer> TYPES = Map.of(
            "light", Sensor.TYPE_LIGHT, "proximity", Sensor.TYPE_PROXIMITY,
            "accelerometer", Sensor.TYPE_ACCELEROMETER, "gyroscope", Sensor.TYPE_GYROSCOPE,
            "gravity", Sensor.TYPE_GRAVITY, "linearAcceleration", Sensor.TYPE_LINEAR_ACCELERATION,
            "rotationVector", Sensor.TYPE_ROTATION_VECTOR, "magneticField", Sensor.TYPE_MAGNETIC_FIELD);

    /**
     * One page command: the page's session id, its request id, the host generation at receipt, and
     * the proxy used to answer it. Ownership checks compare these fields, and the stored
     * generation stops replies once the host generation moves on.
     */
    private static final class Request {
        final String session;
        final String id;
        final long generation;
        final JavaScriptReplyProxy reply;

        Request(JSONObject value, long expectedGeneration, JavaScriptReplyProxy reply) throws Exception {
            session = value.getString("sessionId");
            id = value.getString("requestId");
            // getString throws when either id is missing, and blank ids or ids over 128 characters
            // are rejected here too. receive then has no Request to answer, so such a message gets
            // no reply.
            if (session.isBlank() || id.isBlank() || session.length() > 128 || id.length() > 128) throw new Exception("id");
            generation = expectedGeneration;
            this.reply = reply;
        }
    }

    private final Context context;
    private final Handler main;
    private final Host host;
    private final SensorManager sensors;
    private final CameraManager cameras;
    /**
     * Playback policy driven through three callbacks built in the constructor: a vibrator driver,
     * a scheduler on the main handler, and a listener that checks request validity and emits
     * haptics.ended.
     */
    private final NativeHapticPolicy.Playback<Request> haptics;

    /**
     * Owner of the running sensor subscription, or null. Only one sensor session runs at a time.
     */
    private Request sensing;
    /**
     * Camera owner from camera.start until stopCamera. retiredCamera keeps the last owner after a
     * stop, so a late camera.stop from that owner still gets a stopped reply.
     */
    private Request camera;
    private Request retiredCamera;
    /**
     * camera.frame request waiting for the next preview image. It is cleared by readFrame,
     * frameTimeout or stopCamera.
     */
    private Request frame;
    /**
     * volatile because readPhoto reads it on the still-capture handler thread.
     */
    private volatile Request photo;
    private CameraDevice device;
    /**
     * Device whose close was requested but whose onClosed has not run yet. It keeps cameraReserved
     * true, so a new start cannot open a camera before the old one is released.
     */
    private CameraDevice closingDevice;
    private CameraCaptureSession capture;
    private ImageReader images;
    private ImageReader depths;
    private ImageReader photos;
    private HandlerThread photoThread;
    private Handler photoHandler;
    /**
     * Wall-clock and elapsed-realtime-nanosecond times of the photo request. announcePhoto uses
     * the monotonic one to reject frames exposed before the request, and the wall-clock one as a
     * capture-time lower bound when the camera clock is unknown.
     */
    private long photoRequestedAt;
    private long photoRequestedMonotonic;
    /**
     * Capture timestamp from onCaptureStarted or onCaptureCompleted. photoImageTimestamp belongs
     * to the JPEG bytes held, and announcePhoto requires the two to be equal.
     */
    private long photoTimestamp;
    private long photoImageTimestamp;
    private int photoRotation;
    private int photoDisplayRotation;
    private byte[] photoBytes;
    /**
     * Holds only the sha256 until the photo is announced, then the full metadata sent in
     * camera.photo.
     */
    private JSONObject photoMetadata;
    private String cameraId;
    private String physicalCameraId;
    /**
     * Builder of the repeating preview request. camera.controls changes and resubmits it, and
     * takePhoto copies its settings into the still request.
     */
    private CaptureRequest.Builder cameraRequest;
    private CameraCharacteristics cameraCharacteristics;
    private CameraCaptureSession.CaptureCallback cameraCallback;
    /**
     * Still request the camera has not yet completed, failed or aborted. takePhoto refuses a new
     * photo while it is set, even after photo itself was cleared.
     */
    private Request photoInFlight;
    private boolean photoCompleted;
    private boolean photoAnnounced;
    /**
     * True from just before openCamera until the first device state callback. cameraReserved
     * counts it, and suspend uses it to decide whether a kept camera must still stop.
     */
    private boolean cameraOpening;
    private boolean closed;
    /**
     * camera.stop requests whose stopped reply waits until no device is opening or closing.
     * finishStop sends them.
     */
    private final List<Request> stopReplies = new ArrayList<>();
    /**
     * Active physical camera id by sensor timestamp, kept for the newest 32 capture results in
     * insertion order. Frames, depth and photos look up the lens that produced them here.
     */
    private final LinkedHashMap<Long, String> physicalByTimestamp = new LinkedHashMap<>();
    private SensorEventListener sensorListener;
    private int intervalMs = 250;
    /**
     * Elapsed-realtime milliseconds of the last emitted metadata, depth sample and frame. The 250
     * ms, 500 ms and 150/500 ms throttles are measured from these, and stopCamera resets them to
     * 0.
     */
    private long lastMetadata;
    private long lastDepth;
    private long lastFrame;
    /**
     * Incremented on every camera start and every stop. Asynchronous camera callbacks capture the
     * value at start and do nothing once it differs.
     */
    private long cameraEpoch;
    /**
     * For each sensor type, either the last accepted event timestamp or, for paced body-motion
     * channels, the value DeviceSensePolicy returned as the next deadline.
     */
    private final Map<Integer, Long> lastSensor = new HashMap<>();
    private final Set<Integer> subscribed = new HashSet<>();

    /**
     * Any system service may be null. A null sensor or camera manager is checked where it is used,
     * and a missing vibrator is reported through unavailableReason.
     */
    NativeSensesBridge(Context context, Handler mainHandler, Host host) {
        this.context = context;
        main = mainHandler;
        this.host = host;
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        haptics = new NativeHapticPolicy.Playback<>(new NativeHapticPolicy.Driver() {
            // null means playback can go ahead. A missing vibrator is checked before the VIBRATE
            // permission, so a device without one reports haptics-unsupported even when permission
            // is denied.
            @Override public String unavailableReason() {
                if (vibrator == null || !vibrator.hasVibrator()) return "haptics-unsupported";
                return ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE)
                        == PackageManager.PERMISSION_GRANTED
                        ? null : "haptics-permission-denied";
            }

            @Override public void play(long[] durations) {
                // A repeat index of -1 plays the waveform once without looping. The timings
                // alternate off and on, starting with a wait before the first vibration.
                vibrator.vibrate(VibrationEffect.createWaveform(durations, -1));
            }

            @Override public void cancel() {
                vibrator.cancel();
            }
        }, new NativeHapticPolicy.Scheduler() {
            @Override public void after(Runnable task, long delayMs) {
                main.postDelayed(task, delayMs);
            }

            @Override public void remove(Runnable task) {
                main.removeCallbacks(task);
            }
        }, new NativeHapticPolicy.Listener<>() {
            @Override public boolean current(Request request) {
                return valid(request);
            }

            @Override public void ended(Request request, String reason) {
                emit(request, "haptics.ended", json("reason", reason));
            }
        });
    }
    /**
     * Fires 3 s after a camera.frame is accepted if no preview image has answered it. It errors
     * the waiting request and frees the slot for the next one.
     */
    private final Runnable frameTimeout = () -> {
        Request active = frame;
        if (active != null) { error(active, "frame-timeout"); frame = null; }
    };
    /**
     * Posted 10 s before openCamera. If no capture session exists by then, the whole start fails.
     * configureCamera removes it on success and stopCamera removes it on teardown.
     */
    private final Runnable openTimeout = () -> {
        if (camera != null && capture == null) cameraFailure("camera-timeout");
    };
    /**
     * Posted 6.5 s after a still is submitted and removed on announcement. Until then, any stall
     * in capture or readback ends in photo-timeout.
     */
    private final Runnable photoTimeout = () -> {
        if (photo != null) failPhoto("photo-timeout");
    };
    /**
     * Posted 15 s after a photo is announced, so unreleased bytes are dropped.
     */
    private final Runnable photoExpiry = this::clearPhoto;

    /**
     * True from camera.start through the permission prompt, opening and running, and until a
     * closing device reports onClosed. It refuses a second start and holds back stopped replies.
     */
    boolean cameraReserved() {
        return camera != null || cameraOpening || closingDevice != null;
    }

    /**
     * Every outgoing message depends on this. A request is answered only while the bridge is open,
     * the host is active, and the request arrived in the current host generation.
     */
    private boolean valid(Request request) {
        return request != null && !closed && host.active() && request.generation == host.generation();
    }

    /**
     * Stricter than valid: the request must still own the camera and the captured epoch must
     * match. Callbacks from a camera that was stopped therefore do nothing, even if their request
     * is otherwise still valid.
     */
    private boolean current(Request request, long epoch) {
        return valid(request) && request == camera && epoch == cameraEpoch;
    }

    /**
     * Builds an object from alternating key and value arguments. A null value leaves the key
     * absent. A non-String key, a non-finite number or an odd argument count stops the loop
     * silently, keeping the pairs already added.
     */
    static JSONObject json(Object... pairs) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception ignored) {
        }
        return value;
    }

    private void emit(Request request, String type, JSONObject body) {
        // Drops the message when the request is no longer valid or the WebView lacks the
        // web-message listener feature. The envelope fields are added to the caller's object,
        // overwriting same-named keys, and posting failures are ignored.
        if (!valid(request) || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            body.put("v", 1).put("sessionId", request.session).put("requestId", request.id)
                    .put("generation", request.generation).put("type", type)
                    .put("receivedMonotonicMs", SystemClock.elapsedRealtime())
                    .put("timestamp", System.currentTimeMillis());
            request.reply.postMessage(body.toString());
        } catch (Exception ignored) {
        }
    }

    private void error(Request request, String code) { emit(request, "error", json("error", code)); }

    /**
     * Null messages, messages over 8192 characters, and messages arriving while inactive or closed
     * are ignored without a reply. The Request is built before the version check, so an
     * unsupported version still gets an answer.
     */
    void receive(String message, JavaScriptReplyProxy reply) {
        if (!host.active() || closed || message == null || message.length() > 8192) return;
        Request request = null;
        try {
            JSONObject value = new JSONObject(message);
            request = new Request(value, host.generation(), reply);
            if (value.optInt("v") != 1) { error(request, "unsupported-version"); return; }
            switch (value.getString("command")) {
                case "capabilities": capabilities(request); break;
                case "sensors.start": startSensors(request, value); break;
                case "sensors.stop":
                    if (!owns(sensing, request, value)) { error(request, "not-owner"); return; }
                    stopSensors(); emit(request, "stopped", json()); break;
                case "camera.start": startCamera(request, value); break;
                case "camera.frame": {
                    // Only the camera owner can ask for a frame, and only once the capture session
                    // exists. This records the waiter; readFrame answers it from the next preview
                    // image.
                    if (!owns(camera, request, value) || capture == null) {
                        error(request, "camera-not-ready");
                        return;
                    }
                    // Tracking requests may come 150 ms after the last delivered frame, others 500
                    // ms after it. A non-tracking request 300 ms after a frame gets frame-busy.
                    long minimum = value.optBoolean("tracking") ? 150 : 500;
                    if (frame != null || SystemClock.elapsedRealtime() - lastFrame < minimum) {
                        error(request, "frame-busy");
                        return;
                    }
                    frame = request;
                    // The timeout is removed in readFrame and stopCamera, so it only fires when no
                    // image arrives.
                    main.postDelayed(frameTimeout, 3_000);
                    break;
                }
                case "camera.photo": takePhoto(request, value); break;
                case "camera.photo.read": readPhotoChunk(request, value); break;
                // The camera owner may release when no photo is held. When one is held,
                // photoRequestId must also name it.
                case "camera.photo.release":
                    if (!owns(camera, request, value) || (photo != null && !ownsPhoto(request, value))) {
                        error(request, "not-owner");
                        return;
                    }
                    clearPhoto();
                    emit(request, "camera.photo.released", json());
                    break;
                // Resubmits the repeating request after applying controls, firing one autofocus
                // trigger first when AF mode is auto. Validation errors keep their unsupported-
                // code; any other failure becomes camera-controls-failed.
                case "camera.controls":
                    if (!owns(camera, request, value) || capture == null) { error(request, "camera-not-ready"); return; }
                    try {
                        applyControls(cameraRequest, cameraCharacteristics, value);
                        triggerAutoFocus(capture, cameraRequest);
                        capture.setRepeatingRequest(cameraRequest.build(), cameraCallback, main);
                        emit(request, "camera.controls", json(
                                "cameraId", cameraId, "cameraEpoch", cameraEpoch, "accepted", true));
                    } catch (Exception failure) {
                        String reason = failure.getMessage() != null
                                && failure.getMessage().startsWith("unsupported-")
                                ? failure.getMessage() : "camera-controls-failed";
                        error(request, reason);
                    }
                    break;
                case "haptics.play": playHaptics(request, value); break;
                // The current haptic owner can cancel playback. A request matching
                // haptics.retired() is answered with stopped without cancelling anything.
                case "haptics.stop":
                    if (owns(haptics.owner(), request, value)) {
                        if (haptics.cancel("cancelled")) emit(request, "stopped", json("cancelled", true));
                        else error(request, "haptics-stop-failed");
                    } else if (owns(haptics.retired(), request, value)) {
                        emit(request, "stopped", json("cancelled", true));
                    } else {
                        error(request, "not-owner");
                    }
                    break;
                // Either the live owner or the last retired owner may stop the camera. The reply
                // is queued, and finishStop sends it only once no device is opening or closing, so
                // stopped means the hardware is released.
                case "camera.stop":
                    if (!owns(camera, request, value) && !owns(retiredCamera, request, value)) {
                        error(request, "not-owner"); return;
                    }
                    // A stop for an already-stopped camera is queued too. It is answered at once
                    // when nothing is still closing.
                    stopReplies.add(request);
                    stopCamera();
                    finishStop();
                    break;
                // Tears down sensors, camera and haptics with no owner check, then replies
                // stopped.
                case "revoke":
                    invalidate();
                    emit(request, "stopped", json());
                    break;
                default: error(request, "unsupported-command");
            }
        } catch (Exception ignored) {
            // Any exception from parsing or a handler becomes invalid-request. If the failing
            // request already owned the sensors or the camera, that resource is stopped so a
            // half-started session does not linger.
            if (request != null) error(request, "invalid-request");
            if (request != null && request == sensing) stopSensors();
            if (request != null && request == camera) stopCamera();
        }
    }

    /**
     * Delegates to DeviceSensePolicy with the caller's session, its targetRequestId (empty when
     * absent), and both generations. A null owner never matches.
     */
    private boolean owns(Request owner, Request request, JSONObject value) {
        return owner != null && DeviceSensePolicy.ownsGeneration(
                request.session, value.optString("targetRequestId"),
                request.generation, owner.session, owner.id, owner.generation);
    }

    /**
     * Requires consent and a pattern of 1 to MAX_SEGMENTS entries. The reply is haptics.started
     * when playback began; otherwise it is haptics.result carrying the policy's reason.
     */
    private void playHaptics(Request request, JSONObject value)
            throws Exception {
        if (!value.optBoolean("consent")) { error(request, "consent-required"); return; }
        JSONArray array = value.getJSONArray("pattern");
        if (array.length() < 1 || array.length() > NativeHapticPolicy.MAX_SEGMENTS) {
            error(request, "haptics-invalid-pattern"); return;
        }
        long[] pattern = new long[array.length()];
        for (int index = 0; index < pattern.length; index++) {
            Object item = array.get(index);
            if (!(item instanceof Number)) {
                error(request, "haptics-invalid-pattern"); return;
            }
            // Each entry must be a JSON number that is finite, whole, not negative and no greater
            // than MAX_DURATION_MS. 50.0 passes as 50, while 12.5 or the string "50" gives
            // haptics-invalid-pattern.
            double number = ((Number) item).doubleValue();
            if (!Double.isFinite(number) || number < 0 || number > NativeHapticPolicy.MAX_DURATION_MS
                    || Math.floor(number) != number) {
                error(request, "haptics-invalid-pattern"); return;
            }
            pattern[index] = (long) number;
        }
        NativeHapticPolicy.Result result = haptics.play(request, pattern);
        emit(request, result.started ? "haptics.started" : "haptics.result",
                json("source", "android-vibrator", "available", result.available,
                "started", result.started, "durationMs", result.durationMs,
                "reason", result.reason, "active", haptics.owner() == request));
    }

    /**
     * Reports each named sensor, every camera id with its optics, controls and physical
     * sub-cameras, the haptic limits, the camera permission, and which of this session's requests
     * own each resource.
     */
    private void capabilities(Request request) {
        JSONArray sensorList = new JSONArray();
        JSONArray cameraList = new JSONArray();
        for (Map.Entry<String, Integer> entry : TYPES.entrySet()) {
            Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(entry.getValue());
            sensorList.put(json("name", entry.getKey(), "available", sensor != null,
                    "source", "android-sensor-manager",
                    "reportingMode", sensor == null ? JSONObject.NULL : sensor.getReportingMode(),
                    "reportingModeName", sensor == null ? JSONObject.NULL : reportingModeName(sensor.getReportingMode()),
                    "maxRange", sensor == null ? JSONObject.NULL : sensor.getMaximumRange(),
                    "resolution", sensor == null ? JSONObject.NULL : sensor.getResolution()));
        }
        String discoveryError = "";
        try {
            String[] ids = cameras == null ? new String[0] : cameras.getCameraIdList();
            for (String id : ids) {
                CameraCharacteristics characteristics = cameras.getCameraCharacteristics(id);
                StreamConfigurationMap streams = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                JSONArray modes = new JSONArray();
                int[] faceModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
                if (faceModes != null) for (int mode : faceModes) modes.put(faceMode(mode));
                JSONArray physicalIds = new JSONArray();
                JSONArray physicalDetails = new JSONArray();
                // Physical cameras are listed from API 28. Their characteristics are fetched on
                // API 29 and later, or below that only when the id is also in the top-level list.
                // A failed fetch leaves out just that detail entry.
                if (Build.VERSION.SDK_INT >= 28) for (String physical : characteristics.getPhysicalCameraIds()) {
                    physicalIds.put(physical);
                    boolean independent = Arrays.asList(ids).contains(physical);
                    if (Build.VERSION.SDK_INT >= 29 || independent) try {
                        physicalDetails.put(json("cameraId", physical, "independentlyListed", independent,
                                "optics", cameraOptics(cameras.getCameraCharacteristics(physical))));
                    } catch (Exception ignored) {
                    }
                }
                JSONArray outputs = new JSONArray();
                if (streams != null) for (int output : streams.getOutputFormats()) outputs.put(output);
                // The entry is appended, then fetched back by index so controls, optics and
                // physicalCameras are added with put, whose exceptions reach the catch below. A
                // failure anywhere keeps the cameras listed so far and sets cameraError.
                // frameAvailable uses the same 640x480 YUV test as startCamera.
                cameraList.put(json("cameraId", id,
                        "lensFacing", characteristics.get(CameraCharacteristics.LENS_FACING),
                        "sensorOrientation", characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION),
                        "faceModes", modes,
                        "maxFaces", characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT),
                        "physicalCameraIds", physicalIds,
                        "depth16", streams != null && streams.isOutputSupportedFor(ImageFormat.DEPTH16),
                        "outputFormats", outputs,
                        "frameAvailable", choose(streams, ImageFormat.YUV_420_888, 640, 480) != null,
                        "activeArray", rect(characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)),
                        "timestampSource",
                        characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE))
                ).getJSONObject(cameraList.length() - 1)
                        .put("controls", controlCapabilities(characteristics))
                        .put("optics", cameraOptics(characteristics))
                        .put("physicalCameras", physicalDetails);
            }
        } catch (Exception failure) { discoveryError = "camera-discovery-unavailable"; }
        JSONObject hapticCapability = json(
                "supported", haptics.unavailableReason() == null,
                "maxSegments", NativeHapticPolicy.MAX_SEGMENTS, "maxDurationMs", NativeHapticPolicy.MAX_DURATION_MS);
        // Ownership ids are reported only for the asking session; other sessions see null.
        // cameraOwnership reports native use ahead of the page's own camera use.
        emit(request, "capabilities", json("source", "android-native",
                "installationId", "04dc1eb7298684084e8d35d6",
                "sensors", sensorList, "cameras", cameraList, "cameraError", discoveryError,
                "foregroundOnly", true, "haptics", hapticCapability,
                "cameraPermission", ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
                "activeSensorRequestId", sensing != null
                && sensing.session.equals(request.session) ? sensing.id : JSONObject.NULL,
                "activeCameraRequestId", camera != null
                && camera.session.equals(request.session) ? camera.id : JSONObject.NULL,
                "activeHapticRequestId", haptics.owner() != null
                && haptics.owner().session.equals(request.session)
                ? haptics.owner().id : JSONObject.NULL,
                "cameraOwnership", cameraReserved() ? "native"
                : host.webCameraReserved() ? "web-document" : "available"));
    }

    /**
     * Body-motion channels use the negotiated interval directly; other sensors use
     * DeviceSensePolicy.interval applied to it.
     */
    private int sensorIntervalMs(int type) {
        return bodyMotionChannel(type) ? intervalMs : DeviceSensePolicy.interval(intervalMs);
    }

    /**
     * Sensor names are checked before any state changes, so a bad name leaves a running session
     * untouched. The length limit counts raw names, while requested holds each Sensor once, so
     * duplicate names collapse.
     */
    private void startSensors(Request request, JSONObject value) throws Exception {
        if (!value.optBoolean("consent")) { error(request, "consent-required"); return; }
        if (sensing != null) { error(request, "sensors-busy"); return; }
        JSONArray names = value.getJSONArray("sensors");
        if (names.length() == 0 || names.length() > TYPES.size() || sensors == null) {
            error(request, "unsupported-sensors");
            return;
        }
        List<Sensor> requested = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            Integer type = TYPES.get(names.getString(i));
            Sensor sensor = type == null ? null : sensors.getDefaultSensor(type);
            // Unknown names and sensors the device lacks are both rejected with the offending name
            // attached.
            if (sensor == null) { error(request, "unsupported-sensor:" + names.getString(i)); return; }
            if (!requested.contains(sensor)) requested.add(sensor);
        }
        // True only when accelerometer, gyroscope and linear acceleration are all requested.
        // getDefaultSensor yields one sensor per type, so three body-motion entries means all
        // three types.
        boolean aligned = requested.stream()
                .filter(sensor -> bodyMotionChannel(sensor.getType())).count() == 3;
        // sensing is set before registering, so a failed registration goes through stopSensors and
        // unregisters the sensors already added.
        sensing = request;
        intervalMs = DeviceSensePolicy.interval(
                value.optInt("intervalMs", 250), aligned);
        // A fresh listener per start checks its own request. Events still queued for a stopped
        // session are dropped, even after a new session has begun.
        sensorListener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                if (sensing == request) NativeSensesBridge.this.onSensorChanged(event);
            }

            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        for (Sensor sensor : requested) {
            // registerListener takes the sampling period in microseconds, so 250 ms becomes
            // 250,000. Events are delivered on the main handler.
            if (!sensors.registerListener(sensorListener, sensor, sensorIntervalMs(sensor.getType()) * 1000, main)) {
                stopSensors();
                error(request, "sensor-registration-failed");
                return;
            }
            subscribed.add(sensor.getType());
        }
        emit(request, "sensors.started", json("sensors", names, "intervalMs", intervalMs));
    }

    /**
     * Continuous body-motion sensors at BODY_MOTION_INTERVAL_MS are paced by deadlines from
     * DeviceSensePolicy. Other continuous sensors are throttled by timestamp difference, and every
     * event of other reporting modes passes.
     */
    @Override public void onSensorChanged(SensorEvent event) {
        if (!valid(sensing)) { stopSensors(); return; }
        if (!subscribed.contains(event.sensor.getType())) return;
        int sensorType = event.sensor.getType();
        // With an effective 250 ms interval, a continuous gravity event 100 ms after the last
        // accepted one is skipped, since 100,000,000 ns is under 250,000,000 ns. Skipped events do
        // not advance the stored timestamp.
        Long previous = lastSensor.get(sensorType);
        // A null deadline drops the event. Otherwise the returned value is stored and given back
        // as previous for the next event.
        if (event.sensor.getReportingMode() == Sensor.REPORTING_MODE_CONTINUOUS
                && bodyMotionChannel(sensorType) && intervalMs == DeviceSensePolicy.BODY_MOTION_INTERVAL_MS) {
            Long nextSampleNs = DeviceSensePolicy.nextBodyMotionDeadline(
                    event.timestamp, previous);
            if (nextSampleNs == null) return;
            lastSensor.put(sensorType, nextSampleNs);
        } else if (event.sensor.getReportingMode() == Sensor.REPORTING_MODE_CONTINUOUS
                && previous != null
                && event.timestamp - previous < sensorIntervalMs(sensorType) * 1_000_000L) return;
        else lastSensor.put(sensorType, event.timestamp);
        // entry.getValue() is an Integer compared with an int, so it unboxes and compares values.
        String friendlyType = "";
        for (Map.Entry<String, Integer> entry : TYPES.entrySet()) {
            if (entry.getValue() == event.sensor.getType()) friendlyType = entry.getKey();
        }
        JSONArray values = new JSONArray();
        // JSON cannot encode NaN or infinity, so such samples are sent as null.
        for (float sampleValue : event.values) {
            values.put(Float.isFinite(sampleValue) ? sampleValue : JSONObject.NULL);
        }
        // Nanosecond timestamps go as strings because they can exceed what a JavaScript number
        // holds exactly. monotonicMs gives the same instant as fractional milliseconds.
        JSONObject value = json("sensor", friendlyType, "values", values,
                "accuracy", event.accuracy, "sensorTimestampNs", Long.toString(event.timestamp),
                "reportingMode", event.sensor.getReportingMode(),
                "reportingModeName", reportingModeName(event.sensor.getReportingMode()),
                "monotonicMs", event.timestamp / 1_000_000.0, "source", "android-sensor-manager",
                "maxRange", event.sensor.getMaximumRange());
        // Rotation-vector events get a replacement object that adds azimuth, pitch and roll in
        // radians, taken from the rotation matrix in the device's natural frame. This object has
        // no maxRange.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotation = new float[9];
            float[] orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, orientation);
            value = json("sensor", friendlyType, "values", values, "accuracy", event.accuracy,
                    "sensorTimestampNs", Long.toString(event.timestamp),
                    "reportingMode", event.sensor.getReportingMode(),
                    "reportingModeName", reportingModeName(event.sensor.getReportingMode()),
                    "monotonicMs", event.timestamp / 1_000_000.0, "source", "android-sensor-manager",
                    "azimuthRadians", orientation[0], "pitchRadians", orientation[1],
                    "rollRadians", orientation[2], "coordinateSystem", "device-natural");
        }
        emit(sensing, "sensor", value);
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Idempotent; with no listener it only clears state. Clearing lastSensor lets a restarted
     * session accept the first event of each type at once.
     */
    private void stopSensors() {
        if (sensors != null && sensorListener != null) sensors.unregisterListener(sensorListener);
        sensorListener = null;
        sensing = null;
        subscribed.clear();
        lastSensor.clear();
    }

    private static String reportingModeName(int mode) {
        switch (mode) {
            case Sensor.REPORTING_MODE_CONTINUOUS:
                return "continuous";
            case Sensor.REPORTING_MODE_ON_CHANGE:
                return "on-change";
            case Sensor.REPORTING_MODE_ONE_SHOT:
                return "one-shot";
            case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                return "special-trigger";
            default:
                return "unknown";
        }
    }

    /**
     * Any mode other than full or simple is reported as off.
     */
    private static String faceMode(int mode) {
        return mode == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL ? "full"
                : mode == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE ? "simple" : "off";
    }

    /**
     * A null rectangle becomes an empty array, not null; otherwise the array is [left, top, right,
     * bottom].
     */
    private static JSONArray rect(Rect source) {
        return source == null
                ? new JSONArray()
                : new JSONArray()
                .put(source.left).put(source.top).put(source.right).put(source.bottom);
    }

    /**
     * Picks the largest-area size that fits both bounds. With sizes 1280x720, 720x480, 640x480 and
     * 320x240 and bounds 640x480, it returns 640x480. Returns null when the format is unsupported
     * or nothing fits.
     */
    private static Size choose(StreamConfigurationMap streams, int format, int maxWidth, int maxHeight) {
        if (streams == null || !streams.isOutputSupportedFor(format)) return null;
        Size[] sizes = streams.getOutputSizes(format);
        if (sizes == null) return null;
        return Arrays.stream(sizes)
                .filter(size -> size.getWidth() <= maxWidth && size.getHeight() <= maxHeight)
                .max(Comparator.comparingInt(size -> size.getWidth() * size.getHeight()))
                .orElse(null);
    }

    /**
     * JPEG sizes become width/height pairs, with null entries left null, and
     * NativeAnalysisPhotoPolicy picks an index. A negative index means no still stream is set up.
     */
    private static Size analysisJpeg(StreamConfigurationMap streams) {
        if (streams == null || !streams.isOutputSupportedFor(ImageFormat.JPEG)) return null;
        Size[] sizes = streams.getOutputSizes(ImageFormat.JPEG);
        if (sizes == null) return null;
        int[][] dimensions = new int[sizes.length][];
        for (int index = 0; index < sizes.length; index++) {
            if (sizes[index] != null) dimensions[index] = new int[]{
                    sizes[index].getWidth(), sizes[index].getHeight()};
        }
        int selected = NativeAnalysisPhotoPolicy.choose(dimensions);
        return selected < 0 ? null : sizes[selected];
    }

    /**
     * Keeps at most 32 finite, positive focal lengths. A missing or non-positive physical sensor
     * size is reported as null.
     */
    private static JSONObject cameraOptics(CameraCharacteristics characteristics) throws JSONException {
        JSONArray focalLengths = new JSONArray();
        float[] values = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (values != null) for (float value : values) {
            if (Float.isFinite(value) && value > 0 && focalLengths.length() < 32) {
                focalLengths.put(value);
            }
        }
        SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        return json("source", "android-camera2-characteristics",
                "focalLengthsMm", focalLengths,
                "sensorPhysicalSizeMm", size == null
                        || !Float.isFinite(size.getWidth())
                        || !Float.isFinite(size.getHeight())
                        || size.getWidth() <= 0 || size.getHeight() <= 0
                        ? JSONObject.NULL
                        : json("width", size.getWidth(), "height", size.getHeight()));
    }

    /**
     * Zoom defaults to 1 up to the maximum digital zoom. On API 30 and later a zoom-ratio range
     * replaces this when present. The minimum focus distance is in dioptres, so it is the largest
     * manual value; when missing it is 0, as are the exposure limits.
     */
    private static JSONObject controlCapabilities(CameraCharacteristics characteristics) {
        Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        Float maximumZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        JSONArray focusModes = new JSONArray();
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null) for (int mode : modes) focusModes.put(mode);
        float minimumZoom = 1;
        float largestZoom = maximumZoom == null ? 1 : maximumZoom;
        if (Build.VERSION.SDK_INT >= 30) {
            Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (zoomRange != null) {
                minimumZoom = zoomRange.getLower();
                largestZoom = zoomRange.getUpper();
            }
        }
        JSONObject zoom = json("min", minimumZoom, "max", largestZoom);
        return json("zoom", zoom,
                "torch", Boolean.TRUE.equals(characteristics.get(
                        CameraCharacteristics.FLASH_INFO_AVAILABLE)),
                "focusModes", focusModes,
                "manualFocusMaxDioptres", minimumFocusDistance == null ? 0 : minimumFocusDistance,
                "exposureCompensation", json(
                        "min", exposureRange == null ? 0 : exposureRange.getLower(),
                        "max", exposureRange == null ? 0 : exposureRange.getUpper(),
                        "stepEv", exposureStep == null ? 0 : exposureStep.doubleValue()));
    }

    /**
     * Checks every requested control against controlCapabilities before touching the builder, so a
     * rejected request leaves it unchanged. Errors carry unsupported- messages that receive passes
     * to the page, and a missing controls object changes nothing.
     */
    private static void applyControls(
            CaptureRequest.Builder request, CameraCharacteristics characteristics,
            JSONObject value) throws Exception {
        JSONObject controls = value.optJSONObject("controls");
        if (controls == null) return;
        JSONObject supported = controlCapabilities(characteristics);
        if (controls.has("zoom")) {
            double zoom = controls.getDouble("zoom");
            JSONObject range = supported.getJSONObject("zoom");
            if (!Double.isFinite(zoom) || zoom < range.getDouble("min")
                    || zoom > range.getDouble("max")) {
                throw new Exception("unsupported-zoom");
            }
        }
        if (controls.has("torch") && controls.getBoolean("torch")
                && !supported.getBoolean("torch")) {
            throw new Exception("unsupported-torch");
        }
        if (controls.has("exposureCompensation")) {
            int exposure = controls.getInt("exposureCompensation");
            JSONObject range = supported.getJSONObject("exposureCompensation");
            if (exposure < range.getInt("min") || exposure > range.getInt("max")) {
                throw new Exception("unsupported-exposure");
            }
        }
        // An explicit focusMode wins. With only focusDistanceDioptres given, the mode is manual;
        // with neither, no AF mode is set. An unknown name maps to -1 and fails the availability
        // check.
        String mode = controls.optString("focusMode",
                controls.has("focusDistanceDioptres") ? "manual" : "");
        int afMode = mode.equals("manual") ? CameraCharacteristics.CONTROL_AF_MODE_OFF
                : mode.equals("continuous") ? CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                : mode.equals("auto") ? CameraCharacteristics.CONTROL_AF_MODE_AUTO : -1;
        if (!mode.isEmpty()) {
            int[] available = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afMode < 0 || available == null || Arrays.stream(available).noneMatch(candidate -> candidate == afMode)) {
                throw new Exception("unsupported-focus-mode");
            }
        }
        if (controls.has("focusDistanceDioptres")) {
            double distance = controls.getDouble("focusDistanceDioptres");
            // A distance is accepted only in manual mode, so focusMode auto with a distance is
            // rejected.
            if (!mode.equals("manual") || !Double.isFinite(distance) || distance < 0
                    || distance > supported.getDouble("manualFocusMaxDioptres")) {
                throw new Exception("unsupported-focus-distance");
            }
        }
        if (controls.has("zoom")) {
            float zoom = (float) controls.getDouble("zoom");
            if (Build.VERSION.SDK_INT >= 30 && characteristics.get(
                    CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null) {
                request.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
            } else {
                // Below API 30, or without a zoom-ratio range, zoom becomes a centred crop of the
                // active array. A 4000x3000 array at zoom 2.0 gives a 2000x1500 crop starting 1000
                // and 750 pixels in from the array's left and top.
                Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (active == null) throw new Exception("unsupported-zoom");
                int width = (int) (active.width() / zoom);
                int height = (int) (active.height() / zoom);
                int left = active.left + (active.width() - width) / 2;
                int top = active.top + (active.height() - height) / 2;
                request.set(CaptureRequest.SCALER_CROP_REGION,
                        new Rect(left, top, left + width, top + height));
            }
        }
        if (controls.has("torch")) request.set(CaptureRequest.FLASH_MODE, controls.getBoolean("torch")
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        if (controls.has("exposureCompensation")) request.set(
                CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                controls.getInt("exposureCompensation"));
        // afMode is -1 when no mode was named, which leaves the builder's current AF mode.
        if (afMode >= 0) request.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        if (controls.has("focusDistanceDioptres")) request.set(
                CaptureRequest.LENS_FOCUS_DISTANCE,
                (float) controls.getDouble("focusDistanceDioptres"));
    }

    /**
     * Only in AUTO focus mode: sends one capture with the start trigger, then resets the builder's
     * trigger to idle. The repeating request built afterwards therefore does not restart focus on
     * every frame.
     */
    private void triggerAutoFocus(CameraCaptureSession session,
                                  CaptureRequest.Builder request)
            throws CameraAccessException {
        if (Objects.equals(request.get(CaptureRequest.CONTROL_AF_MODE),
                CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
            session.capture(request.build(), null, main);
            request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        }
    }

    /**
     * Checks consent, that neither native nor page camera use is active, that the id exists, that
     * the face mode is listed, and that bounded YUV and (if asked) depth streams exist.
     */
    private void startCamera(Request request, JSONObject value) throws Exception {
        if (!value.optBoolean("consent")) { error(request, "consent-required"); return; }
        if (cameraReserved() || host.webCameraReserved()) {
            error(request, "camera-busy");
            return;
        }
        if (cameras == null) { error(request, "camera-unavailable"); return; }
        String id = value.getString("cameraId");
        if (!Arrays.asList(cameras.getCameraIdList()).contains(id)) {
            error(request, "unsupported-camera");
            return;
        }
        CameraCharacteristics characteristics = cameras.getCameraCharacteristics(id);
        String faceModeValue = value.optString("faceMode", "off");
        // The mode must appear in the camera's available list, off included. A camera reporting no
        // list fails here.
        int mode = faceModeValue.equals("full")
                ? CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL
                : faceModeValue.equals("simple")
                ? CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE
                : faceModeValue.equals("off")
                ? CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF : -1;
        int[] supportedModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        if (mode < 0 || supportedModes == null
                || Arrays.stream(supportedModes).noneMatch(candidate -> candidate == mode)) {
            error(request, "unsupported-face-mode");
            return;
        }
        StreamConfigurationMap streams = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size frameSize = choose(streams, ImageFormat.YUV_420_888, 640, 480);
        boolean depthRequested = value.optBoolean("depth");
        Size depthSize = depthRequested
                ? choose(streams, ImageFormat.DEPTH16, 640, 480)
                : null;
        if (frameSize == null || depthRequested && depthSize == null) {
            error(request,
                    depthRequested
                            ? "unsupported-bounded-depth-stream"
                            : "unsupported-bounded-frame-stream");
            return;
        }
        // Clearing retiredCamera means a stop aimed at the previous owner no longer matches once
        // this camera starts.
        retiredCamera = null;
        camera = request;
        cameraId = id;
        physicalCameraId = null;
        // Ownership and the new epoch are set before asking for permission. A stop during the
        // prompt bumps the epoch, so the permission callback then does nothing.
        long epoch = ++cameraEpoch;
        host.cameraPermission(granted -> {
            if (!current(request, epoch)) return;
            if (!granted) { cameraFailure("camera-permission-denied"); return; }
            open(request, epoch, id, frameSize, depthSize, mode, characteristics, value);
        });
    }

    /**
     * Permission is checked again because the host callback may report a grant the context does
     * not hold.
     */
    private void open(Request request, long epoch, String id, Size size,
                      Size depthSize, int mode,
                      CameraCharacteristics characteristics, JSONObject value) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraFailure("camera-permission-denied");
            return;
        }
        try {
            // Each reader buffers two images. The listeners carry the starting request and epoch,
            // so images from a replaced camera fail captureAllowed.
            images = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            images.setOnImageAvailableListener(reader -> readFrame(reader, request, epoch), main);
            if (depthSize != null) {
                depths = ImageReader.newInstance(depthSize.getWidth(), depthSize.getHeight(), ImageFormat.DEPTH16, 2);
                depths.setOnImageAvailableListener(reader -> readDepth(reader, request, epoch), main);
            }
            Size photoSize = analysisJpeg(characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            // A failure while setting up the still reader and its thread only removes still
            // support; the preview still opens.
            if (photoSize != null) try {
                photoThread = new HandlerThread("CrowBot-camera-still");
                photoThread.start();
                photoHandler = new Handler(photoThread.getLooper());
                photos = ImageReader.newInstance(
                        photoSize.getWidth(), photoSize.getHeight(),
                        ImageFormat.JPEG, 2);
                photos.setOnImageAvailableListener(
                        reader -> readPhoto(reader, request, epoch), photoHandler);
            } catch (Exception ignored) {
                closePhotoReader();
            }
            // Posted before openCamera, so a device that never calls back still ends the start.
            main.postDelayed(openTimeout, 10_000);
            cameraOpening = true;
            // If onOpened arrives for a request that is no longer current, the new device is
            // closed at once. Through closeDevice it still counts as reserved until onClosed.
            cameras.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    cameraOpening = false;
                    if (!current(request, epoch)) {
                        closeDevice(opened);
                        return;
                    }
                    device = opened;
                    try {
                        configureCamera(request, epoch, opened, size,
                                depthSize, mode, characteristics, value, true);
                    } catch (Exception ignored) {
                        if (current(request, epoch))
                            cameraFailure("camera-session-unavailable");
                    }
                }

                // The device is closed, and its onClosed will run finishStop. Only a still-current
                // owner is told of the disconnect.
                @Override public void onDisconnected(CameraDevice disconnected) {
                    cameraOpening = false;
                    closeDevice(disconnected);
                    if (current(request, epoch)) cameraFailure("camera-disconnected");
                }

                @Override public void onError(CameraDevice failed, int error) {
                    cameraOpening = false;
                    closeDevice(failed);
                    if (current(request, epoch))
                        cameraFailure("camera-device-error:" + error);
                }

                // closingDevice is cleared only when it is this device, since a newer close may
                // have replaced it. Queued stop replies then go out if nothing else holds the
                // camera.
                @Override public void onClosed(CameraDevice closed) {
                    if (closingDevice == closed) closingDevice = null;
                    finishStop();
                }
            }, main);
        } catch (Exception failure) {
            cameraOpening = false;
            cameraFailure("camera-open-failed");
            finishStop();
        }
    }

    /**
     * Creates a session over the preview, optional depth and optional still surfaces. If that
     * surface set is rejected, it retries once without the still reader, so the camera runs with
     * stillAvailable false.
     */
    private void configureCamera(
            Request request, long epoch, CameraDevice opened, Size size,
            Size depthSize, int mode, CameraCharacteristics characteristics,
            JSONObject value, boolean mayRetryWithoutPhoto)
            throws CameraAccessException {
        try {
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(images.getSurface());
            if (depths != null) surfaces.add(depths.getSurface());
            if (photos != null) surfaces.add(photos.getSurface());
            opened.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {
                // The repeating request targets only the YUV and depth surfaces; the still surface
                // is written only by takePhoto. Controls sent with camera.start are applied here,
                // so an unsupported one fails the start with camera-capture-unavailable.
                @Override public void onConfigured(CameraCaptureSession configured) {
                    if (!current(request, epoch)) { configured.close(); return; }
                    capture = configured;
                    try {
                        CaptureRequest.Builder preview = opened.createCaptureRequest(
                                CameraDevice.TEMPLATE_PREVIEW);
                        preview.addTarget(images.getSurface());
                        if (depths != null) preview.addTarget(depths.getSurface());
                        preview.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mode);
                        preview.set(CaptureRequest.CONTROL_MODE,
                                CaptureRequest.CONTROL_MODE_AUTO);
                        applyControls(preview, characteristics, value);
                        cameraRequest = preview;
                        cameraCharacteristics = characteristics;
                        triggerAutoFocus(configured, preview);
                        // Kept so camera.controls can resubmit the repeating request with the same
                        // result callback.
                        cameraCallback = new CameraCaptureSession.CaptureCallback() {
                            @Override public void onCaptureCompleted(CameraCaptureSession session,
                                    CaptureRequest captured, TotalCaptureResult result) {
                                metadata(request, epoch, result);
                            }

                            @Override public void onCaptureFailed(CameraCaptureSession session,
                                    CaptureRequest captured, CaptureFailure failure) {
                                if (current(request, epoch)) cameraFailure("camera-capture-failed");
                            }
                        };
                        configured.setRepeatingRequest(preview.build(), cameraCallback, main);
                        // The open timeout is removed only once the repeating request is running.
                        main.removeCallbacks(openTimeout);
                        // stillProtocol is 1 when a still reader exists and 0 otherwise.
                        emit(request, "camera.started", json("cameraId", cameraId,
                                "width", size.getWidth(), "height", size.getHeight(),
                                "faceMode", faceMode(mode), "depth", depthSize != null,
                                "sensorOrientation", characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION),
                                "displayRotationDegrees", host.displayRotationDegrees(),
                                "stillAvailable", photos != null,
                                "stillProtocol", photos == null ? 0 : 1,
                                "stillWidth", photos == null ? JSONObject.NULL : photos.getWidth(),
                                "stillHeight", photos == null ? JSONObject.NULL : photos.getHeight(),
                                "lensFacing", characteristics.get(CameraCharacteristics.LENS_FACING),
                                "activeArray", rect(characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)),
                                "timestampSource", characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE),
                                "cameraEpoch", epoch));
                    } catch (Exception ignored) {
                        if (current(request, epoch))
                            cameraFailure("camera-capture-unavailable");
                    }
                }

                // The failed session is closed first. When the still surface was part of the set,
                // configuration is tried once more without it; otherwise the start fails as
                // unsupported-stream-combination.
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    failed.close();
                    if (current(request, epoch)) {
                        // mayRetryWithoutPhoto is false on the retry, so the session is never
                        // configured more than twice.
                        if (mayRetryWithoutPhoto && photos != null) {
                            closePhotoReader();
                            try {
                                configureCamera(request, epoch, opened, size,
                                        depthSize, mode, characteristics, value, false);
                            } catch (Exception ignored) {
                                if (current(request, epoch)) {
                                    cameraFailure("camera-session-unavailable");
                                }
                            }
                            return;
                        }
                        cameraFailure("unsupported-stream-combination");
                    }
                }
            }, main);
        } catch (CameraAccessException | IllegalArgumentException mayBeTooLarge) {
            if (!mayRetryWithoutPhoto || photos == null || !current(request, epoch)) {
                throw mayBeTooLarge;
            }
            closePhotoReader();
            configureCamera(request, epoch, opened, size, depthSize, mode,
                    characteristics, value, false);
        }
    }

    /**
     * Besides checking that the callback is current, this rechecks camera permission for every
     * capture result, frame and depth image. A revoked permission stops the camera with
     * camera-permission-revoked.
     */
    private boolean captureAllowed(Request request, long epoch) {
        if (!current(request, epoch)) return false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) return true;
        cameraFailure("camera-permission-revoked");
        return false;
    }

    /**
     * Common fields for frame, depth, metadata and photo messages. captureAt converts a sensor
     * timestamp to wall-clock time only when the camera uses the elapsed-realtime clock: a frame
     * taken 40 ms ago gives currentTimeMillis minus 40. It is null for an unknown clock or a zero
     * timestamp.
     */
    private JSONObject cameraFields(long timestamp) {
        String physicalId = physicalByTimestamp.get(timestamp);
        boolean monotonic = cameraCharacteristics != null
                && Objects.equals(cameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE),
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        return json("cameraId", cameraId,
                "physicalCameraId", physicalId == null ? JSONObject.NULL : physicalId,
                "displayRotationDegrees", host.displayRotationDegrees(),
                "cameraEpoch", cameraEpoch,
                "sensorTimestampNs", Long.toString(timestamp),
                "captureAt", monotonic && timestamp > 0
                        ? System.currentTimeMillis()
                        - (SystemClock.elapsedRealtimeNanos() - timestamp) / 1_000_000
                        : JSONObject.NULL,
                "captureClock", monotonic ? "elapsed-realtime" : "camera-unknown",
                "source", "android-camera2");
    }

    /**
     * Runs for every preview result. It always records the physical camera by timestamp, but emits
     * camera.faces at most every 250 ms. A failure building the message sends
     * camera-metadata-failed and leaves the camera running.
     */
    private void metadata(Request request, long epoch, TotalCaptureResult result) {
        if (!captureAllowed(request, epoch)) return;
        if (Build.VERSION.SDK_INT >= 29) {
            physicalCameraId = result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID);
        }
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            physicalByTimestamp.put(timestamp, physicalCameraId);
            // A LinkedHashMap iterates in insertion order, so its first key is the oldest
            // timestamp.
            while (physicalByTimestamp.size() > 32) {
                physicalByTimestamp.remove(physicalByTimestamp.keySet().iterator().next());
            }
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastMetadata < 250) return;
        lastMetadata = now;
        try {
            JSONObject value = cameraFields(timestamp == null ? 0 : timestamp);
            android.hardware.camera2.params.Face[] found = result.get(CaptureResult.STATISTICS_FACES);
            JSONArray faces = new JSONArray();
            if (found != null) for (android.hardware.camera2.params.Face face : found) {
                JSONObject item = json("bounds", rect(face.getBounds()), "score", face.getScore());
                if (face.getId() != android.hardware.camera2.params.Face.ID_UNSUPPORTED) {
                    item.put("trackingId", face.getId());
                }
                if (face.getLeftEyePosition() != null) item.put("leftEye",
                        new JSONArray(new int[]{face.getLeftEyePosition().x,
                                face.getLeftEyePosition().y}));
                if (face.getRightEyePosition() != null) item.put("rightEye",
                        new JSONArray(new int[]{face.getRightEyePosition().x,
                                face.getRightEyePosition().y}));
                if (face.getMouthPosition() != null) item.put("mouth",
                        new JSONArray(new int[]{face.getMouthPosition().x,
                                face.getMouthPosition().y}));
                faces.put(item);
            }
            Integer resultMode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
            Rect activeBounds = cameraCharacteristics == null
                    ? null
                    : cameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            String coordinateSpace = "sensor-active-array";
            // When the result reports distortion correction off and the camera has a
            // pre-correction array, coordinates are labelled with and bounded by that array
            // instead.
            if (Build.VERSION.SDK_INT >= 28 && cameraCharacteristics != null
                    && Objects.equals(result.get(CaptureResult.DISTORTION_CORRECTION_MODE),
                    CaptureResult.DISTORTION_CORRECTION_MODE_OFF)) {
                Rect preCorrection = cameraCharacteristics.get(
                        CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
                if (preCorrection != null) {
                    coordinateSpace = "sensor-pre-correction-active-array";
                    activeBounds = preCorrection;
                }
            }
            JSONObject controls = json(
                    "torch", Objects.equals(result.get(CaptureResult.FLASH_MODE),
                            CaptureResult.FLASH_MODE_TORCH),
                    "exposureCompensation", result.get(
                            CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION),
                    "focusMode", result.get(CaptureResult.CONTROL_AF_MODE),
                    "focusState", result.get(CaptureResult.CONTROL_AF_STATE),
                    "focusDistanceDioptres", result.get(
                            CaptureResult.LENS_FOCUS_DISTANCE));
            // json and put leave out null values, so when the ratio is missing or the API is
            // older, zoom is derived from the crop: a 4000-wide array with a 2000-wide crop gives
            // 2.0.
            if (Build.VERSION.SDK_INT >= 30) {
                controls.put("zoom", result.get(CaptureResult.CONTROL_ZOOM_RATIO));
            }
            if (!controls.has("zoom") && cameraCharacteristics != null) {
                Rect active = cameraCharacteristics.get(
                        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Rect crop = result.get(CaptureResult.SCALER_CROP_REGION);
                if (active != null && crop != null && crop.width() > 0) {
                    controls.put("zoom", (double) active.width() / crop.width());
                }
            }
            emit(request, "camera.faces", value
                    .put("faces", faces)
                    .put("metadataAvailable", found != null)
                    .put("faceMode", resultMode == null ? "unknown" : faceMode(resultMode))
                    .put("controls", controls)
                    .put("coordinateSystem", coordinateSpace)
                    .put("activeArray", rect(activeBounds))
                    .put("cropRegion", rect(result.get(CaptureResult.SCALER_CROP_REGION)))
                    .put("frameNumber", Long.toString(result.getFrameNumber())));
        } catch (Exception ignored) {
            error(request, "camera-metadata-failed");
        }
    }

    /**
     * Runs for each preview image on the main handler. acquireLatestImage drops older queued
     * images, and try-with-resources closes the image so the two-image reader keeps flowing. Only
     * a waiting camera.frame request causes a conversion.
     */
    private void readFrame(ImageReader reader, Request request, long epoch) {
        Request active = null;
        try (Image image = reader.acquireLatestImage()) {
            if (image == null || !captureAllowed(request, epoch)) return;
            active = frame;
            if (active == null) return;
            frame = null;
            main.removeCallbacks(frameTimeout);
            lastFrame = SystemClock.elapsedRealtime();
            int width = image.getWidth();
            int height = image.getHeight();
            // NV21 holds width*height luma bytes followed by half as many chroma bytes. 640x480
            // gives 307,200 + 153,600 = 460,800 bytes.
            byte[] nv21 = new byte[width * height * 3 / 2];
            Image.Plane[] planes = image.getPlanes();
            // Repack the three YUV planes into NV21: luma, then interleaved V/U.
            for (int channel = 0; channel < 3; channel++) {
                ByteBuffer source = planes[channel].getBuffer();
                int rowStride = planes[channel].getRowStride();
                int pixelStride = planes[channel].getPixelStride();
                int channelWidth = channel == 0 ? width : width / 2;
                int channelHeight = channel == 0 ? height : height / 2;
                for (int y = 0; y < channelHeight; y++) {
                    for (int x = 0; x < channelWidth; x++) {
                        // Plane 1 (U) lands at odd offsets and plane 2 (V) at even offsets of the
                        // chroma area. Each chroma row takes width bytes for its width/2 pairs.
                        int target = channel == 0
                                ? y * width + x
                                : width * height + y * width + x * 2 + (channel == 1 ? 1 : 0);
                        // Row and pixel strides let the same loop read planar and semi-planar
                        // YUV_420_888 layouts.
                        nv21[target] = source.get(y * rowStride + x * pixelStride);
                    }
                }
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(nv21, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 75, jpeg);
            byte[] encoded = jpeg.toByteArray();
            // The JPEG is encoded at quality 75, and anything over 256 KiB is refused rather than
            // sent.
            if (encoded.length > 256 * 1024) { error(active, "frame-too-large"); return; }
            // rotationApplied and mirrored are false because the pixels are sent as the sensor
            // produced them.
            JSONObject metadata = cameraFields(image.getTimestamp())
                    .put("width", width).put("height", height)
                    .put("mimeType", "image/jpeg")
                    .put("base64", Base64.encodeToString(encoded, Base64.NO_WRAP))
                    .put("rotationApplied", false).put("mirrored", false);
            emit(active, "camera.frame", metadata);
        } catch (Exception failure) {
            if (active != null) error(active, "frame-conversion-failed");
        }
    }

    /**
     * Same session and generation as the held photo, with photoRequestId naming it. The requester
     * itself may differ, since each chunk read arrives as a new request.
     */
    private boolean ownsPhoto(Request request, JSONObject value) {
        return photo != null && photo.session.equals(request.session)
                && photo.generation == request.generation
                && photo.id.equals(value.optString("photoRequestId"));
    }

    /**
     * Leaves photoInFlight alone, so a still still inside the camera keeps blocking new photos
     * until its callback arrives.
     */
    private void clearPhoto() {
        main.removeCallbacks(photoTimeout);
        main.removeCallbacks(photoExpiry);
        photo = null;
        photoBytes = null;
        photoMetadata = null;
        photoTimestamp = 0;
        photoImageTimestamp = 0;
        photoCompleted = false;
        photoAnnounced = false;
    }

    /**
     * The error is sent only before camera.photo was announced. After that, a failure just drops
     * the bytes.
     */
    private void failPhoto(String errorCode) {
        if (photo != null && !photoAnnounced) error(photo, errorCode);
        clearPhoto();
    }

    /**
     * quitSafely lets messages already queued to the still thread run before its looper ends.
     */
    private void closePhotoReader() {
        clearPhoto();
        if (photos != null) {
            photos.close();
            photos = null;
        }
        if (photoThread != null) {
            photoThread.quitSafely();
            photoThread = null;
            photoHandler = null;
        }
    }

    /**
     * After copying, auto exposure is forced on, flash is torch only if the preview used torch and
     * off otherwise, and both triggers are idle. The still therefore does not restart focus or
     * metering.
     */
    private static void copyPreviewControls(
            CaptureRequest preview, CaptureRequest.Builder photo) {
        for (CaptureRequest.Key key : preview.getKeys()) {
            String name = key.getName();
            // Copy the preview's control, lens, crop, flash and face settings,
            // but not its capture intent, triggers or JPEG settings.
            if (name.equals("android.control.captureIntent")
                    || name.equals("android.control.afTrigger")
                    || name.equals("android.control.aePrecaptureTrigger")
                    || name.startsWith("android.jpeg.")) continue;
            if (name.startsWith("android.control.")
                    || name.startsWith("android.lens.")
                    || name.equals("android.scaler.cropRegion")
                    || name.equals("android.flash.mode")
                    || name.equals("android.statistics.faceDetectMode")) {
                photo.set(key, preview.get(key));
            }
        }
        photo.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);
        photo.set(CaptureRequest.FLASH_MODE,
                Objects.equals(preview.get(CaptureRequest.FLASH_MODE),
                        CaptureRequest.FLASH_MODE_TORCH)
                        ? CaptureRequest.FLASH_MODE_TORCH
                        : CaptureRequest.FLASH_MODE_OFF);
        photo.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        photo.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
    }

    /**
     * Ownership and readiness are checked before consent, so a non-owner gets camera-not-ready
     * rather than consent-required.
     */
    private void takePhoto(Request request, JSONObject value) throws Exception {
        if (!owns(camera, request, value) || capture == null || device == null
                || !captureAllowed(camera, cameraEpoch)) {
            error(request, "camera-not-ready");
            return;
        }
        if (!value.optBoolean("consent")) {
            error(request, "consent-required");
            return;
        }
        if (photos == null) {
            error(request, "native-photo-unsupported");
            return;
        }
        // A held photo, announced or not, must be released or expire before another can be taken.
        if (photo != null || photoInFlight != null) {
            error(request, "photo-busy");
            return;
        }
        // Orientation inputs are checked before any photo state is set, so this refusal leaves
        // nothing to clear.
        Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        int displayRotation = host.displayRotationDegrees();
        if (sensorOrientation == null || facing == null
                || (facing != CameraCharacteristics.LENS_FACING_FRONT
                && facing != CameraCharacteristics.LENS_FACING_BACK)
                || displayRotation < 0 || displayRotation % 90 != 0) {
            error(request, "photo-orientation-unavailable");
            return;
        }
        photo = request;
        photoRequestedAt = System.currentTimeMillis();
        photoRequestedMonotonic = SystemClock.elapsedRealtimeNanos();
        photoDisplayRotation = displayRotation;
        // Sensor orientation plus display rotation for a front camera, minus it for a back camera,
        // wrapped into 0..359. A back camera with 90° sensor and 270° display gives
        // (90-270+360)%360 = 180; a front camera with 270° and 90° gives 0.
        photoRotation = (sensorOrientation + (facing == CameraCharacteristics.LENS_FACING_FRONT
                ? displayRotation : -displayRotation) + 360) % 360;
        // Captured so the callbacks check the camera that was current when the photo was
        // requested, not the one current when they run.
        Request owner = camera;
        long epoch = cameraEpoch;
        try {
            CaptureRequest.Builder still = device.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            copyPreviewControls(cameraRequest.build(), still);
            still.addTarget(photos.getSurface());
            still.set(CaptureRequest.JPEG_QUALITY, (byte) NativeAnalysisPhotoPolicy.JPEG_QUALITY);
            still.set(CaptureRequest.JPEG_ORIENTATION, photoRotation);
            still.setTag(request);
            // The timeout is posted before submission, so a capture call that never reports back
            // still ends the photo.
            main.postDelayed(photoTimeout, 6_500);
            photoInFlight = request;
            capture.capture(still.build(), new CameraCaptureSession.CaptureCallback() {
                // Records the timestamp early, so readPhoto can reject a JPEG from any other
                // capture; onCaptureCompleted must later report the same value.
                @Override public void onCaptureStarted(CameraCaptureSession session,
                                                       CaptureRequest captured, long timestamp, long frame) {
                    if (photo == request
                            && captureAllowed(owner, epoch)) {
                        photoTimestamp = timestamp;
                        announcePhoto();
                    }
                }

                // photoInFlight is cleared before the ownership check, so even a late result for a
                // cleared photo unblocks the next one.
                @Override public void onCaptureCompleted(CameraCaptureSession session,
                                                         CaptureRequest captured, TotalCaptureResult result) {
                    if (photoInFlight == request) photoInFlight = null;
                    if (photo != request
                            || !captureAllowed(owner, epoch)) return;
                    Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                    // The result needs a positive timestamp that equals any value seen at capture
                    // start; otherwise the photo fails with photo-timestamp-mismatch. The physical
                    // camera is then stored under this timestamp for cameraFields.
                    if (timestamp == null || timestamp <= 0
                            || (photoTimestamp != 0 && photoTimestamp != timestamp)) {
                        failPhoto("photo-timestamp-mismatch");
                        return;
                    }
                    photoTimestamp = timestamp;
                    if (Build.VERSION.SDK_INT >= 29) physicalByTimestamp.put(timestamp,
                            result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID));
                    photoCompleted = true;
                    announcePhoto();
                }

                // Failure and abort both free photoInFlight and fail the photo only if it is still
                // the one held.
                @Override public void onCaptureFailed(CameraCaptureSession session,
                                                       CaptureRequest captured, CaptureFailure failure) {
                    if (photoInFlight == request) photoInFlight = null;
                    if (photo == request) failPhoto("photo-capture-failed");
                }

                @Override public void onCaptureSequenceAborted(CameraCaptureSession session,
                                                               int sequence) {
                    if (photoInFlight == request) photoInFlight = null;
                    if (photo == request) failPhoto("photo-capture-aborted");
                }
            }, main);
        } catch (Exception failure) {
            photoInFlight = null;
            failPhoto("photo-capture-unavailable");
        }
    }

    /**
     * Runs on the still-capture thread. It copies the JPEG and computes its SHA-256 there, then
     * posts the result to the main handler, where photo state is checked and changed.
     */
    private void readPhoto(ImageReader reader, Request request, long epoch) {
        Request active = photo;
        try (Image image = reader.acquireNextImage()) {
            if (image == null || active == null) return;
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            int length = buffer.remaining();
            // A buffer outside 1 byte to PHOTO_MAX_BYTES is never copied; the failure is posted to
            // the main handler like every other photo state change.
            if (length <= 0 || length > PHOTO_MAX_BYTES) {
                main.post(() -> {
                    if (current(request, epoch) && photo == active) failPhoto("photo-too-large");
                });
                return;
            }
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            long timestamp = image.getTimestamp();
            // Each digest byte becomes two lowercase hex digits, 64 characters in all.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder(64);
            for (byte item : digest.digest(bytes)) hex.append(String.format(
                    Locale.ROOT, "%02x", item & 0xff));
            String sha256 = hex.toString();
            main.post(() -> {
                // The bytes are kept only for the photo still held and not yet announced, and only
                // when they match a known capture timestamp.
                if (!captureAllowed(request, epoch) || photo != active || photoAnnounced) return;
                if (photoTimestamp > 0 && timestamp != photoTimestamp) return;
                // When bytes are already held, an image with an equal or older timestamp is
                // ignored.
                if (photoBytes != null && timestamp <= photoImageTimestamp) return;
                photoBytes = bytes;
                photoImageTimestamp = timestamp;
                photoMetadata = json("sha256", sha256);
                announcePhoto();
            });
        } catch (Exception failure) {
            main.post(() -> {
                if (current(request, epoch) && photo == active) failPhoto("photo-read-failed");
            });
        }
    }

    /**
     * Called from onCaptureStarted, onCaptureCompleted and readPhoto, in whatever order they
     * arrive. camera.photo is sent once the capture has completed, the bytes have arrived and
     * their timestamps agree.
     */
    private void announcePhoto() {
        if (photo == null || photoBytes == null || !photoCompleted) return;
        if (photoTimestamp <= 0 || photoAnnounced) return;
        if (photoImageTimestamp != photoTimestamp) {
            // Bytes from a different capture are dropped so a matching image can still replace
            // them before the timeout.
            photoBytes = null;
            photoMetadata = null;
            return;
        }
        boolean monotonic = Objects.equals(cameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE),
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        // With an elapsed-realtime clock, a capture timestamp earlier than the request means the
        // frame was exposed before the photo was asked for.
        if (monotonic && photoTimestamp < photoRequestedMonotonic) {
            failPhoto("stale-photo-capture");
            return;
        }
        try {
            JSONObject metadata = cameraFields(photoTimestamp);
            // Without a comparable clock, the request time is given as a lower bound for the
            // capture time.
            if (!monotonic) {
                metadata.put("captureAt", photoRequestedAt)
                        .put("captureClock", "request-lower-bound");
            }
            metadata.put("displayRotationDegrees", photoDisplayRotation)
                    .put("requestedAt", photoRequestedAt)
                    .put("photoRequestId", photo.id)
                    .put("byteLength", photoBytes.length)
                    .put("chunkBytes", PHOTO_CHUNK_BYTES)
                    .put("mimeType", "image/jpeg")
                    .put("sourceWidth", photos.getWidth())
                    .put("sourceHeight", photos.getHeight())
                    .put("orientation", "from-image")
                    .put("rotationApplied", JSONObject.NULL)
                    .put("rotationDegrees", photoRotation)
                    .put("mirrored", false)
                    .put("sha256", photoMetadata.getString("sha256"));
            photoMetadata = metadata;
            photoAnnounced = true;
            // The capture timeout gives way to the 15 s expiry of the held bytes.
            main.removeCallbacks(photoTimeout);
            main.postDelayed(photoExpiry, 15_000);
            emit(photo, "camera.photo", metadata);
        } catch (Exception failure) {
            failPhoto("photo-metadata-failed");
        }
    }

    /**
     * The offset must lie inside the photo and on a chunk boundary, so a reader steps it by
     * chunkBytes from 0 until byteLength.
     */
    private void readPhotoChunk(Request request, JSONObject value) throws Exception {
        if (!owns(camera, request, value) || !ownsPhoto(request, value)
                || !photoAnnounced || photoBytes == null
                || !captureAllowed(camera, cameraEpoch)) {
            error(request, "photo-not-ready");
            return;
        }
        int offset = value.getInt("offset");
        if (offset < 0 || offset >= photoBytes.length || offset % PHOTO_CHUNK_BYTES != 0) {
            error(request, "invalid-photo-offset");
            return;
        }
        // The last chunk is shorter: a 100,000-byte photo at offset 98304 returns 1,696 bytes.
        int length = Math.min(PHOTO_CHUNK_BYTES, photoBytes.length - offset);
        emit(request, "camera.photo.chunk", json(
                "cameraId", cameraId, "cameraEpoch", cameraEpoch,
                "photoRequestId", photo.id, "offset", offset,
                "byteLength", length,
                "base64", Base64.encodeToString(photoBytes, offset, length,
                        Base64.NO_WRAP)));
    }

    /**
     * At most every 500 ms, samples the DEPTH16 image down to at most 32x24 points by picking
     * source pixels. A 640x480 image maps output point (1, 1) to source (20, 20).
     * DeviceSensePolicy converts each sample to millimetres and confidence.
     */
    private void readDepth(ImageReader reader, Request request, long epoch) {
        try (Image image = reader.acquireLatestImage()) {
            if (image == null || !captureAllowed(request, epoch)) return;
            long now = SystemClock.elapsedRealtime();
            if (now - lastDepth < 500) return;
            lastDepth = now;
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer().order(ByteOrder.LITTLE_ENDIAN);
            int width = Math.min(32, image.getWidth());
            int height = Math.min(24, image.getHeight());
            JSONArray millimetres = new JSONArray();
            JSONArray confidence = new JSONArray();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int sourceX = x * image.getWidth() / width;
                    int sourceY = y * image.getHeight() / height;
                    // Samples are 16-bit little-endian, and the mask keeps them unsigned.
                    int sample = buffer.getShort(sourceY * plane.getRowStride()
                            + sourceX * plane.getPixelStride()) & 0xffff;
                    millimetres.put(DeviceSensePolicy.depthMillimetres(sample));
                    confidence.put(DeviceSensePolicy.depthConfidence(sample));
                }
            }
            JSONObject value = cameraFields(image.getTimestamp())
                    .put("width", width).put("height", height)
                    .put("sourceWidth", image.getWidth())
                    .put("sourceHeight", image.getHeight())
                    .put("millimetres", millimetres).put("confidence", confidence)
                    .put("format", "DEPTH16").put("alignedToRgb", false);
            emit(request, "camera.depth", value);
        } catch (Exception failure) {
            if (current(request, epoch)) cameraFailure("depth-read-failed");
        }
    }
    /**
     * Errors the camera owner and any waiting frame request, then stops the camera. Both errors go
     * out before stopCamera clears the owners.
     */
    private void cameraFailure(String errorCode) {
        error(camera, errorCode);
        Request active = frame;
        if (active != null) error(active, errorCode);
        stopCamera();
    }

    /**
     * closingDevice is set before close, so cameraReserved stays true until onClosed reports the
     * release.
     */
    private void closeDevice(CameraDevice opened) {
        closingDevice = opened;
        opened.close();
    }

    /**
     * Answers queued camera.stop requests only when nothing reserves the camera and the host is
     * active; otherwise they wait for onClosed or resume.
     */
    private void finishStop() {
        if (cameraReserved() || !host.active()) return;
        List<Request> pending = new ArrayList<>(stopReplies);
        stopReplies.clear();
        for (Request request : pending) emit(request, "stopped", json());
    }

    /**
     * Moves the owner to retiredCamera and bumps the epoch, so every callback of this camera turns
     * stale. It then closes the session, device and readers and resets camera state. With no
     * camera it still advances the epoch.
     */
    private void stopCamera() {
        if (camera != null) retiredCamera = camera;
        ++cameraEpoch;
        camera = null;
        if (frame != null) error(frame, "camera-stopped");
        frame = null;
        main.removeCallbacks(frameTimeout);
        main.removeCallbacks(openTimeout);
        if (capture != null) {
            capture.close();
            capture = null;
        }
        if (device != null) {
            closeDevice(device);
            device = null;
        }
        if (images != null) {
            images.close();
            images = null;
        }
        if (depths != null) {
            depths.close();
            depths = null;
        }
        // An announced photo is dropped without an error; an unannounced one gets camera-stopped.
        failPhoto("camera-stopped");
        closePhotoReader();
        photoInFlight = null;
        cameraId = null;
        physicalCameraId = null;
        lastMetadata = 0;
        lastDepth = 0;
        lastFrame = 0;
        cameraRequest = null;
        cameraCharacteristics = null;
        cameraCallback = null;
        physicalByTimestamp.clear();
    }

    /**
     * Haptics and sensors always stop when backgrounded, each reporting background as the reason.
     */
    void suspend(boolean keepCamera) {
        haptics.cancel("background");
        if (sensing != null)
            emit(sensing, "sensors.stopped", json("reason", "background"));
        stopSensors();
        // With keepCamera, an open device survives backgrounding, as does a start that waits on
        // its permission prompt. One that is still opening is stopped all the same.
        if (keepCamera && !cameraOpening) return;
        if (camera != null)
            emit(camera, "camera.stopped", json("reason", "background"));
        stopCamera();
    }

    /**
     * Unlike suspend, this always stops the camera, with document-invalidated as the reason.
     * closed stays false, so a later generation can use the bridge again.
     */
    void invalidate() {
        haptics.cancel("document-invalidated");
        if (sensing != null) emit(sensing, "sensors.stopped", json("reason", "document-invalidated"));
        if (camera != null) emit(camera, "camera.stopped", json("reason", "document-invalidated"));
        stopSensors();
        stopCamera();
    }

    /**
     * closed is set after invalidate, so its stopped messages still pass valid. From then on
     * receive ignores everything and emit sends nothing.
     */
    void close() {
        invalidate();
        closed = true;
    }

    /**
     * Sends the camera.stop replies held back while the host was inactive.
     */
    void resume() { finishStop(); }

    /**
     * The three channels treated as body motion for pacing and for the aligned interval.
     */
    private static boolean bodyMotionChannel(int sensorType) {
        return sensorType == Sensor.TYPE_ACCELEROMETER
                || sensorType == Sensor.TYPE_LINEAR_ACCELERATION
                || sensorType == Sensor.TYPE_GYROSCOPE;
    }
}

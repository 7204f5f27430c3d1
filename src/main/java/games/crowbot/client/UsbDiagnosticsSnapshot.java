/*
 * Builds a fixed JavaScript diagnostic snapshot, runs it through a caller-supplied Host and waits
 * a bounded time for one result. script() checks an event cursor and appends it as arguments to
 * the fixed function text. capture() posts the evaluation to the host's dispatcher, then blocks
 * the calling thread on a latch. It stays there until the evaluation callback, a thrown error, a
 * refused post, an interrupt or the timeout settles a shared Pending holder. Pending keeps only
 * the first result, so a callback that arrives after the timeout is dropped. A Result carries
 * either the script's text or a code and reason.
 */
package games.crowbot.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The embedded script reads page globals, DOM classes and caches that already exist, and copies
 * chosen fields into a new object through allow-lists. pick() keeps booleans, finite numbers and
 * strings, passing the strings through text(). metrics() keeps only booleans and finite numbers.
 * enums() keeps a string only when it is in a fixed choice list. Events keep a fixed set of data
 * keys, and each body.* event type has its own key list. learning.waking events add tag fields
 * only when the tag is 64 lowercase hex characters. Any data.path loses everything from its first
 * '?' or '#'.
 */
final class UsbDiagnosticsSnapshot {
    /**
     * 512 * 1024 = 524288, the same figure the script's text() uses as its cap when its max
     * argument is null. text() turns any non-string into an empty string and slices to the cap. It
     * then replaces inline base64 image or audio data URLs with '[media omitted]'. Bearer tokens,
     * 'sk-' style keys and cookie, authorization, key and token assignments become '[credential
     * omitted]'. When given a field path, it records originalLength, returnedLength, truncated and
     * redacted under that path in the textBounds map.
     */
    static final int MAX_RESPONSE_BYTES = 512 * 1024;
    /**
     * 9007199254740991 is 2^53 − 1, JavaScript's Number.MAX_SAFE_INTEGER, the largest integer a
     * JavaScript number holds exactly. script() rejects larger cursors, so the decimal literal it
     * emits parses back to the same id. The script uses the same ceiling: event ids must be
     * positive safe integers, and many body-projection counters and times are kept only between 0
     * and Number.MAX_SAFE_INTEGER. Wall-clock style fields are bounded by 8640000000000000, the
     * largest millisecond value a JavaScript Date accepts.
     */
    static final long MAX_EVENT_ID = 9007199254740991L;
    /**
     * 2500 ms. capture() takes its wait as a parameter and does not read this constant; when
     * passed there, it bounds how long the calling thread waits on the latch. The script applies
     * the same figure to the body. embodiment.statusFresh is true only when the retained
     * notification says statusFresh, the projected snapshot has fresh === true, statusAgeMs is a
     * number no greater than 2500, and notificationAgeMs is a number. So a status 2600 ms old
     * reads as not fresh even if every flag is true.
     */
    static final long TIMEOUT_MS = 2500L;

    /** Fixed diagnostic projection; callers only supply the event cursor. */
    static final String SNAPSHOT_FUNCTION =
        "(function(afterEventId,afterEpoch){\n" +
        "  'use strict';\n" +
        "  var w=window,d=document,now=Date.now(),schema='crowbot.usb-diagnostics/v1',bounds={};\n" +
        "  function fail(code,reason){return JSON.stringify({schema:schema,ok:false,fresh:false,error:{code:code,reason:reason}});}\n" +
        "  function text(value,max,field){var original=typeof value==='string'?value:'',returned=original.slice(0,max==null?524288:max)\n" +
        "    .replace(/data:(?:image|audio)\\/[A-Za-z0-9.+-]+;base64,[A-Za-z0-9+/=]*/gi,'[media omitted]')\n" +
        "    .replace(/\\bBearer\\s+[A-Za-z0-9._~+\\/-]+=*/gi,'[credential omitted]')\n" +
        "    .replace(/\\bsk-(?:or-v1-|proj-)?[A-Za-z0-9_-]{12,}/g,'[credential omitted]')\n" +
        "    .replace(/\\b(?:cookie|authorization|api[_ -]?key|access[_ -]?token|refresh[_ -]?token|account[_ -]?token)\\s*[:=]\\s*\\S+/gi,'[credential omitted]');\n" +
        "    if(field)bounds[field]={originalLength:original.length,returnedLength:returned.length,truncated:original.length>(max==null?524288:max),redacted:returned!==original.slice(0,max==null?524288:max)};\n" +
        "    return returned;}\n" +
        "  function pick(value,keys,prefix){var out={};keys.forEach(function(key){var item=value&&value[key];\n" +
        "    if(typeof item==='boolean'||typeof item==='number'&&Number.isFinite(item))out[key]=item;\n" +
        "    else if(typeof item==='string')out[key]=text(item,160,prefix+'.'+key);});return out;}\n" +
        "  function metrics(value,keys){var out={};keys.forEach(function(key){var item=value&&value[key];\n" +
        "    if(typeof item==='boolean'||typeof item==='number'&&Number.isFinite(item))out[key]=item;});return out;}\n" +
        "  function enums(value,choices,prefix){var out={};Object.keys(choices).forEach(function(key){var item=value&&value[key];\n" +
        "    if(typeof item==='string'&&choices[key].indexOf(item)>=0)out[key]=text(item,160,prefix+'.'+key);});return out;}\n" +
        "  // Fixed projection shared by the consumer cache and independent USB boundary.\n" +
        "  // No arbitrary strings, object spread, ownership identifiers or raw status data.\n" +
        "  function projectGetUpPreparation(v) {\n" +
        "      if (!v || typeof v !== 'object' || Array.isArray(v) || v.version !== 1) return null;\n" +
        "      var out = {version:1};\n" +
        "      ['beganAtMs','observedAtMs','elapsedMs','timeoutMs','releasedAtMs','stableSinceMs','stableForMs'].forEach(function(k) {\n" +
        "        if (v[k] === null || typeof v[k] === 'number' && Number.isFinite(v[k]) && v[k] >= 0 && v[k] <= 8640000000000000) out[k] = v[k];\n" +
        "      });\n" +
        "      if (v.outputsReleased === null || typeof v.outputsReleased === 'boolean') out.outputsReleased = v.outputsReleased;\n" +
        "      if (['awaiting-observation','awaiting-output-release','awaiting-posture','settling','settled','timed-out'].indexOf(v.phase) >= 0) out.phase = v.phase;\n" +
        "      if (v.failureCode === 'get-up-preparation-not-settled') out.failureCode = v.failureCode;\n" +
        "      if (v.posture && typeof v.posture === 'object' && !Array.isArray(v.posture)) {\n" +
        "        var p = v.posture, q = {};\n" +
        "        if (['unknown','up','screen_up','screen_down','side','slant','moving','mixed'].indexOf(p.kind) >= 0) q.kind = p.kind;\n" +
        "        if (['','non_monotonic_time','invalid_sample','sign_changed','gravity_magnitude','sample_count','sample_stale','sample_span','moving','mixed'].indexOf(p.reason) >= 0) q.reason = p.reason;\n" +
        "        ['n','bad'].forEach(function(k) { if (Number.isSafeInteger(p[k]) && p[k] >= 0 && p[k] <= 1000000) q[k] = p[k]; });\n" +
        "        ['age','span','magnitude'].forEach(function(k) { if (p[k] === null || typeof p[k] === 'number' && Number.isFinite(p[k]) && p[k] >= 0 && p[k] <= 8640000000000000) q[k] = p[k]; });\n" +
        "        if ([-1,0,1].indexOf(p.upright) >= 0) q.upright = p.upright;\n" +
        "        if (typeof p.soft === 'boolean') q.soft = p.soft;\n" +
        "        out.posture = q;\n" +
        "      }\n" +
        "      return out;\n" +
        "    }\n" +
        "  function projectBodyDiagnostic(value) {\n" +
        "      function object(v) { return v && typeof v === 'object' && !Array.isArray(v) ? v : {}; }\n" +
        "      function flags(v, names) { var out = {}; names.forEach(function(k) { if (typeof v[k] === 'boolean') out[k] = v[k]; }); return out; }\n" +
        "      function numbers(out, v, names, max) { names.forEach(function(k) { if (typeof v[k] === 'number' && Number.isFinite(v[k]) && v[k] >= 0 && v[k] <= max) out[k] = v[k]; }); }\n" +
        "      function integers(out, v, names, max) { names.forEach(function(k) { if (Number.isSafeInteger(v[k]) && v[k] >= 0 && v[k] <= max) out[k] = v[k]; }); }\n" +
        "      function choice(out, v, k, allowed) { if (typeof v[k] === 'string') out[k] = allowed.indexOf(v[k]) >= 0 ? v[k] : 'unknown'; }\n" +
        "      function pair(v, max, nullable) { return Array.isArray(v) && v.length === 2 && v.every(function(n) { return nullable && n === null || typeof n === 'number' && Number.isFinite(n) && n >= 0 && n <= max; }) ? v.slice() : null; }\n" +
        "      var intents = ['body.walk','body.turn','body.gesture','body.get-up','body.rest','body.pose-pair','body.action','body.stop','body.routine','body.intent'];\n" +
        "      var phases = ['preparing-rest','idle','ready','preparing','prepared','starting','running','ending','idle-hold','timed-hold','gliding','post-drain','recovery-holding','stopping','closed','failed','admitted','rejected','finished','requested','accepted','acknowledged','completed','cancelled','blocked'];\n" +
        "      var reasons = [\"invalid-creature-natural-ending\",\"prepared-motion-transfer-required\",\"invalid-natural-ending-configuration\",\"natural-ending-target-out-of-domain\",\"natural-ending-failed\",\"natural-ending-clock-gap\",\"natural-ending-closed\",\"invalid-natural-ending-context\",\"natural-ending-context-required\",\"natural-ending-context-unavailable\",\"natural-ending-sensor-stale-or-incomplete\",\"natural-ending-sensor-time-reversed\",\"natural-ending-sensor-time-reused\",\"natural-ending-grabbed\",\"natural-ending-tipped\",\"natural-ending-pose-expired\",\"natural-ending-invalid-wire-witness\",\"natural-ending-hold-unconfirmed\",\"async-natural-ending-context\",\"natural-ending-glide-unconfirmed\",\"natural-ending-profile-changed\",\"natural-ending-owner-changed\",\"natural-ending-status-stale\",\"natural-ending-unexpected-output-release\",\"natural-ending-gravity-sign-required\",\"natural-ending-sensor-unavailable\",\"natural-ending-invalid-sensor-clock\",\"natural-ending-incomplete-motion\",\"get-up-preparation-clock-invalid\",\"get-up-preparation-not-settled\",\"get-up-preparation-outside-command-domain\",\"get-up-preparation-failed\",\"get-up-preparation-owner-changed\",\"get-up-preparation-status-stale\",\"creature-action-cancelled\",\"not-upright\",\"hold-timer-gap\",\"hold-ack-timeout\",\"hold-rejected\",\"hold-send-failed\",\"async-hold-pose-hook\",\"pose-expired\", '', 'none','completed','complete','elapsed','stopped','rested','cancelled','superseded','already_upright','not_screen_up','sensor_missing_or_stale',\n" +
        "        'controller-queued','controller-rejected','not-attached','socket-closed','connecting','closed','error','disconnected','ack-timeout','send-failed','operator-stop','motion-inhibited',\n" +
        "        'no-body','faulted','stale','profile-mismatch','unsupported','busy','command-cancelled','completion-unobserved','invalid-outcome-evidence','physical-acceptance-pending',\n" +
        "        'body-action-unavailable','body-action-failed','creature-gravity-measurement-unavailable','creature-gravity-sensors-not-ready','creature-action-cancelled','creature-action-unavailable',\n" +
        "        'creature-gain-outside-profile','creature-prepared-controller-unavailable','creature-adapter-unavailable','unsupported-creature-intent','creature-stopped','creature-context-unavailable',\n" +
        "        'creature-action-rejected','creature-completion-unavailable','creature-owner-changed','recovery-invalid-wire-witness','feedback-preparation-timeout','feedback-wire-sensor-expired',\n" +
        "        'operator-session-not-started','stale-initial-gravity-window','operator-orientation-invalid','another-body-movement-active','creature-controller-mismatch','creature-controller-gain-mismatch',\n" +
        "        'invalid-creature-preparation-duration','recovery-context-unavailable','previous-socket-close-failed','invalid-motion-event-clock','incomplete-real-motion-channels',\n" +
        "        'incomplete-real-linear-acceleration','operator-status-or-connection-stale','operator-controller-fast-stop-write-capability-required','operator-motion-context-unavailable',\n" +
        "        'creature-recovery-sensors-not-ready','pose-expired','outcome-unreported','action-rejected'].concat([\n" +
        "        \"stop-unconfirmed\",\n" +
        "        \"sequence-ack-timeout\",\"sequence-timer-gap\",\"sequence-send-failed\",\"sequence-rejected\",\"sequence-completion-order\",\"sequence-queue-capability-changed\",\"invalid-queued-receipt\",\"completion-unobserved\",\"motion-context-changed\",\"motion-owner-changed\",\"natural-ending-owner-changed\",\"natural-ending-status-stale\",\"natural-ending-sensor-stale-or-incomplete\",\"natural-ending-tipped\",\"natural-ending-grabbed\",\"not-upright\",\n" +
        "        \"recovery-hooks-required\",\n" +
        "        \"recovery-session-already-owned\",\n" +
        "        \"invalid-recovery-bounds\",\n" +
        "        \"recovery-boot-identity-required\",\n" +
        "        \"explicit-recovery-reference-and-mapping-required\",\n" +
        "        \"recovery-invalid-clock\",\n" +
        "        \"recovery-recording-failed\",\n" +
        "        \"recovery-profile-or-calibration-changed\",\n" +
        "        \"recovery-connection-changed\",\n" +
        "        \"recovery-owner-changed\",\n" +
        "        \"recovery-context-unavailable\",\n" +
        "        \"recovery-status-stale-or-profile-changed\",\n" +
        "        \"recovery-body-not-awake\",\n" +
        "        \"recovery-sensor-stale-or-identity-changed\",\n" +
        "        \"recovery-sensor-time-reversed\",\n" +
        "        \"recovery-sensor-time-reused\",\n" +
        "        \"recovery-gravity-sign-changed\",\n" +
        "        \"recovery-stopped\",\n" +
        "        \"recovery-unexpected-output-release\",\n" +
        "        \"recovery-pose-ack-timeout\",\n" +
        "        \"recovery-duration-elapsed\",\n" +
        "        \"recovery-pose-delivery-starved\",\n" +
        "        \"recovery-pose-backpressure\",\n" +
        "        \"recovery-projection-expired\",\n" +
        "        \"recovery-command-out-of-domain\",\n" +
        "        \"recovery-stale-at-dispatch\",\n" +
        "        \"recovery-pose-rejected\",\n" +
        "        \"recovery-scheduler-failed\",\n" +
        "        \"recovery-acquire-timeout\",\n" +
        "        \"recovery-handoff-not-ready\",\n" +
        "        \"recovery-handoff-posture-changed\",\n" +
        "        \"recovery-not-prepared\",\n" +
        "        \"recovery-request-already-used\",\n" +
        "        \"recovery-start-requires-outputs-off\",\n" +
        "        \"recovery-prepared-factory-contract\",\n" +
        "        \"recovery-already-active\",\n" +
        "        \"recovery-invalid-motion-clock\",\n" +
        "        \"recovery-incomplete-real-motion-channels\",\n" +
        "        \"recovery-document-hidden\",\n" +
        "        \"recovery-page-hidden\",\n" +
        "        \"recovery-reconnecting\",\n" +
        "        \"creature-recovery-not-started\",\n" +
        "        \"feedback-invalid-clock\",\n" +
        "        \"feedback-recording-failed\",\n" +
        "        \"feedback-motion-owner-changed\",\n" +
        "        \"feedback-motion-context-changed\",\n" +
        "        \"feedback-status-stale-or-profile-changed\",\n" +
        "        \"paired-servo-outputs-disabled\",\n" +
        "        \"feedback-fast-stop-write-capability-required\",\n" +
        "        \"recovery-source:timer_gap\",\n" +
        "        \"recovery-source:body_or_page_unavailable\",\n" +
        "        \"recovery-source:owner_or_connection_changed\",\n" +
        "        \"recovery-source:calibration_or_body_changed\",\n" +
        "        \"recovery-source:sensor_missing_or_stale\",\n" +
        "        \"recovery-source:gravity_sign_changed\",\n" +
        "        \"recovery-source:hold_finished\",\n" +
        "        \"recovery-source:stopped\",\n" +
        "        \"recovery-source:outside_servo_bounds\",\n" +
        "        \"recovery-source:pose_callback_failed\",\n" +
        "        \"recovery-source:stop_callback_failed\",\n" +
        "        \"recovery-source:agent_stop\",\n" +
        "        \"recovery-source:halt\",\n" +
        "        \"recovery-source:owner_changed\",\n" +
        "        \"recovery-source:superseded\",\n" +
        "        \"recovery-source:paused\",\n" +
        "        \"recovery-source:hidden\",\n" +
        "        \"recovery-source:upright_not_confirmed_up\",\n" +
        "        \"recovery-source:hold_posture_up\",\n" +
        "        \"recovery-source:upright_not_confirmed_screen_up\",\n" +
        "        \"recovery-source:hold_posture_screen_up\",\n" +
        "        \"recovery-source:upright_not_confirmed_screen_down\",\n" +
        "        \"recovery-source:hold_posture_screen_down\",\n" +
        "        \"recovery-source:upright_not_confirmed_side\",\n" +
        "        \"recovery-source:hold_posture_side\",\n" +
        "        \"recovery-source:upright_not_confirmed_slant\",\n" +
        "        \"recovery-source:hold_posture_slant\",\n" +
        "        \"recovery-source:upright_not_confirmed_unknown\",\n" +
        "        \"recovery-source:hold_posture_unknown\",\n" +
        "        \"recovery-source:upright_not_confirmed_moving\",\n" +
        "        \"recovery-source:hold_posture_moving\",\n" +
        "        \"recovery-source:upright_not_confirmed_mixed\",\n" +
        "        \"recovery-source:hold_posture_mixed\",\n" +
        "        \"recovery-source-not-ready:up\",\n" +
        "        \"recovery-source-not-ready:screen_up\",\n" +
        "        \"recovery-source-not-ready:screen_down\",\n" +
        "        \"recovery-source-not-ready:side\",\n" +
        "        \"recovery-source-not-ready:slant\",\n" +
        "        \"recovery-source-not-ready:unknown\",\n" +
        "        \"recovery-source-not-ready:moving\",\n" +
        "        \"recovery-source-not-ready:mixed\",\n" +
        "        \"recovery-source-not-ready:non_monotonic_time\",\n" +
        "        \"recovery-source-not-ready:invalid_sample\",\n" +
        "        \"recovery-source-not-ready:sign_changed\",\n" +
        "        \"recovery-source-not-ready:gravity_magnitude\",\n" +
        "        \"recovery-source-not-ready:sample_count\",\n" +
        "        \"recovery-source-not-ready:sample_stale\",\n" +
        "        \"recovery-source-not-ready:sample_span\",\n" +
        "        \"recovery-source-not-ready:missing-samples\"\n" +
        "      ]);\n" +
        "      reasons = reasons.concat([\"fresh-fused-deviceorientation-required\",\"stale-initial-source-motion-sample\",\"orientation-source-identity-changed\",\"source-gaze-preparation-owner-changed\",\"source-gaze-preparation-pose-unconfirmed\",\"source-gaze-preparation-hold-failed\",\"source-gaze-preparation-hold-unconfirmed\"]);\n" +
        "      function action(v) {\n" +
        "        v = object(v); var out = flags(v, ['sustained']);\n" +
        "        choice(out,v,'intent',intents); choice(out,v,'kind',['feedback','gesture','recovery']);\n" +
        "        choice(out,v,'direction',['forward','backward','left','right']); choice(out,v,'until',['stop']);\n" +
        "        choice(out,v,'controlMode',['basic','residual','mels','stock-backward','spin-left','spin-right']); choice(out,v,'posture',['screen_up']);\n" +
        "        integers(out,v,['durationMs'],60000); integers(out,v,['holdMs'],600000); if (v.durationMs === null) out.durationMs = null;\n" +
        "        numbers(out,v,['gain'],1);\n" +
        "        if (Array.isArray(v.steps) && v.steps.length <= 8) out.steps = v.steps.map(function(s) {\n" +
        "          s = object(s); var step = {}; integers(step,s,['l','r'],180); integers(step,s,['ms'],3000); return step;\n" +
        "        });\n" +
        "        return out;\n" +
        "      }\n" +
        "      function nativeTiming(v) {\n" +
        "        v = object(v);\n" +
        "        if (!Array.isArray(v.chunks) || !v.chunks.length || v.chunks.length > 32 || !Number.isSafeInteger(v.omittedChunks) || v.omittedChunks < 0 || v.omittedChunks > 2050) return null;\n" +
        "        var chunks = [], absolute = ['chunkSubmittedAtMs','callbackAtMs','handlerAtMs','bookkeepingEndAtMs','emitAtMs'];\n" +
        "        var durations = ['chunkToCallbackMs','callbackToHandlerMs','handlerToBookkeepingEndMs','bookkeepingEndToEmitMs','callbackToEmitMs'];\n" +
        "        for (var i = 0; i < v.chunks.length; i++) {\n" +
        "          var r = object(v.chunks[i]), t = object(r.nativeTiming), row = {}, timing = {}, previous = chunks[chunks.length-1];\n" +
        "          integers(row,r,['offset'],2049); integers(row,r,['byteLength'],64); numbers(row,r,['calledAtMs','returnedAtMs'],Number.MAX_SAFE_INTEGER);\n" +
        "          numbers(timing,t,absolute,Number.MAX_SAFE_INTEGER); numbers(timing,t,durations,120000);\n" +
        "          integers(timing,t,['chunkOffset','chunkBytes'],64);\n" +
        "          if (Object.keys(row).length !== 4 || row.byteLength < 1 || row.offset+row.byteLength > 2050 || row.returnedAtMs < row.calledAtMs\n" +
        "              || t.clock !== 'android.os.SystemClock.elapsedRealtimeNanos' || t.unit !== 'ms' || Object.keys(timing).length !== 12\n" +
        "              || timing.chunkBytes < 1 || timing.chunkOffset+timing.chunkBytes !== row.byteLength\n" +
        "              || previous && (row.offset < previous.offset+previous.byteLength || row.calledAtMs < previous.returnedAtMs)) return null;\n" +
        "          for (var j = 1; j < absolute.length; j++) if (timing[absolute[j]] < timing[absolute[j-1]]) return null;\n" +
        "          timing.clock = t.clock; timing.unit = 'ms'; row.nativeTiming = timing; chunks.push(row);\n" +
        "        }\n" +
        "        return {chunks:chunks,omittedChunks:v.omittedChunks};\n" +
        "      }\n" +
        "      function nativeCorrelation(v) {\n" +
        "        v = object(v);\n" +
        "        if (v.mapping !== 'diagnostic-only-native-orientation-clock' || !Array.isArray(v.chunks) || !v.chunks.length || v.chunks.length > 32) return null;\n" +
        "        var out = {mapping:v.mapping,anchor:{}}, anchor = object(v.anchor);\n" +
        "        numbers(out.anchor,anchor,['eventTimeMs','monotonicMs','receivedMonotonicMs','timestamp','observedAtMs'],Number.MAX_SAFE_INTEGER);\n" +
        "        numbers(out,v,['anchorAgeAtObservationMs'],Number.MAX_SAFE_INTEGER);\n" +
        "        if (Object.keys(out.anchor).length !== 5 || out.anchor.eventTimeMs > out.anchor.observedAtMs || out.anchor.monotonicMs > out.anchor.receivedMonotonicMs+1 || out.anchorAgeAtObservationMs === undefined) return null;\n" +
        "        out.chunks = [];\n" +
        "        for (var i = 0; i < v.chunks.length; i++) {\n" +
        "          var r = object(v.chunks[i]), row = flags(r,['nativeSingleChunk','clockOrderConsistent']);\n" +
        "          integers(row,r,['offset'],2049); integers(row,r,['byteLength'],64);\n" +
        "          numbers(row,r,['submissionAtMs','callbackAtMs','emitAtMs'],Number.MAX_SAFE_INTEGER);\n" +
        "          ['callToSubmissionMs','callbackToReturnMs'].forEach(function(k) { if (typeof r[k] === 'number' && Number.isFinite(r[k]) && Math.abs(r[k]) <= 120000) row[k] = r[k]; });\n" +
        "          if (Object.keys(row).length !== 9 || row.byteLength < 1 || row.offset+row.byteLength > 2050) return null;\n" +
        "          out.chunks.push(row);\n" +
        "        }\n" +
        "        return out;\n" +
        "      }\n" +
        "      function transportObservations(v) {\n" +
        "        if (!v || typeof v !== 'object' || Array.isArray(v)) return null;\n" +
        "        var out = {}, scalar = ['maxWireObservationGapMs','maxSourceCallbackGapMs','maxSourceCallbackLatenessMs','maxDispatchDelayMs',\n" +
        "          'maxSensorObservationGapMs','maxSensorObservationDelayMs','maxSensorEventGapMs','stoppedAtMs',\n" +
        "          'wireSilenceAtStopMs','sourceCallbackSilenceAtStopMs','sensorObservationSilenceAtStopMs'];\n" +
        "        numbers(out,v,scalar,Number.MAX_SAFE_INTEGER);\n" +
        "        scalar.forEach(function(k) { if (v[k] === null) out[k] = null; });\n" +
        "        ['firstWire','latestWire'].forEach(function(k) {\n" +
        "          if (v[k] === null) { out[k] = null; return; }\n" +
        "          var w = object(v[k]);\n" +
        "          if (w.clock !== 'session-js-clock' || w.unit !== 'ms') return;\n" +
        "          var wire = {clock:'session-js-clock',unit:'ms'};\n" +
        "          integers(wire,w,['sequence','motionGeneration'],Number.MAX_SAFE_INTEGER); integers(wire,w,['requestId'],2147483647);\n" +
        "          if (w.requestId === null) wire.requestId = null;\n" +
        "          numbers(wire,w,['requestedAtMs','validUntilMs','sensorEventTimeMs','submittedAtMs','completionObservedAtMs','witnessObservedAtMs'],Number.MAX_SAFE_INTEGER);\n" +
        "          wire.nativeWriteTiming = nativeTiming(w.nativeWriteTiming);\n" +
        "          wire.nativeClockCorrelation = wire.nativeWriteTiming ? nativeCorrelation(w.nativeClockCorrelation) : null;\n" +
        "          out[k] = wire;\n" +
        "        });\n" +
        "        return out;\n" +
        "      }\n" +
        "      function recoveryEvidence(out,v) {\n" +
        "        if (v.transportObservations !== undefined) out.transportObservations = transportObservations(v.transportObservations);\n" +
        "        choice(out,v,'triggerReason',reasons);\n" +
        "        choice(out,v,'sourcePhase',['idle','sweep','settling','holding']);\n" +
        "        numbers(out,v,['lastDeliveredAtMs','lastWireProgressAtMs','stopAckObservedAt'],Number.MAX_SAFE_INTEGER);\n" +
        "        integers(out,v,['stopRequestId'],2147483647);\n" +
        "        ['lastDeliveredAtMs','lastWireProgressAtMs','stopAckObservedAt','stopRequestId'].forEach(function(k) { if (v[k] === null) out[k] = null; });\n" +
        "        if (v.poseDropReasons) { out.poseDropReasons = {}; integers(out.poseDropReasons,object(v.poseDropReasons),['pose-expired','pose-superseded'],Number.MAX_SAFE_INTEGER); }\n" +
        "        if (v.targetProof === null) out.targetProof = null;\n" +
        "        else if (v.targetProof) { var p = object(v.targetProof); out.targetProof = {};\n" +
        "          integers(out.targetProof,p,['sequence','ownerGeneration'],Number.MAX_SAFE_INTEGER); integers(out.targetProof,p,['requestId'],2147483647);\n" +
        "          numbers(out.targetProof,p,['completedAtMs'],Number.MAX_SAFE_INTEGER); }\n" +
        "        if (v.wireRejection === null) out.wireRejection = null;\n" +
        "        else if (v.wireRejection) {\n" +
        "          var w = object(v.wireRejection), r = {};\n" +
        "          integers(r,w,['sequence'],Number.MAX_SAFE_INTEGER); integers(r,w,['requestId'],2147483647); if (w.requestId === null) r.requestId = null;\n" +
        "          numbers(r,w,['requestedAtMs','validUntilMs','sampleTimeMs','observedAtMs','startedAtMs','completedAtMs'],Number.MAX_SAFE_INTEGER);\n" +
        "          ['startedAtMs','completedAtMs'].forEach(function(k) { if (w[k] === null) r[k] = null; });\n" +
        "          var checks = ['kind','request-id','request-match','finite-clock','start-before-request','start-after-deadline','completion-before-start','completion-in-future','stale-sample','dropped-pose'];\n" +
        "          if (Array.isArray(w.failedChecks) && w.failedChecks.length <= checks.length) r.failedChecks = w.failedChecks.filter(function(k,index,array) { return checks.indexOf(k) >= 0 && array.indexOf(k) === index; });\n" +
        "          var transport = object(w.transportTiming), native = nativeTiming(transport.nativeWriteTiming), correlation = nativeCorrelation(transport.nativeClockCorrelation);\n" +
        "          if (native) { r.transportTiming = {nativeWriteTiming:native,nativeClockCorrelation:correlation}; }\n" +
        "          out.wireRejection = r;\n" +
        "        }\n" +
        "      }\n" +
        "      function recoveryReadiness(v) {\n" +
        "        if (!v || typeof v !== 'object' || Array.isArray(v)) return null;\n" +
        "        var out = flags(v,['ready','authorityGranted','physicalMotionObserved']);\n" +
        "        var postureKinds = ['up','screen_up','screen_down','side','slant','unknown','moving','mixed'];\n" +
        "        var postureReasons = ['','non_monotonic_time','invalid_sample','sign_changed','gravity_magnitude','sample_count','sample_stale','sample_span','moving','mixed'];\n" +
        "        choice(out,v,'reason',reasons.concat(postureReasons));\n" +
        "        if (v.posture) {\n" +
        "          var p = object(v.posture), posture = {};\n" +
        "          choice(posture,p,'kind',postureKinds); choice(posture,p,'reason',reasons.concat(postureReasons));\n" +
        "          integers(posture,p,['n'],1000000); numbers(posture,p,['age','span'],Number.MAX_SAFE_INTEGER); numbers(posture,p,['magnitude'],1000000);\n" +
        "          ['age','magnitude'].forEach(function(k) { if (p[k] === null) posture[k] = null; });\n" +
        "          out.posture = posture;\n" +
        "        }\n" +
        "        if (v.sensorHistory) {\n" +
        "          var h = object(v.sensorHistory), history = {};\n" +
        "          choice(history,h,'post',postureKinds); choice(history,h,'reason',postureReasons);\n" +
        "          choice(history,h,'reset',['no_samples','unmeasured_sign','missing_gyro','missing_gravity','missing_linear','invalid_sample','sign_changed','non_monotonic_time','sample_gap']);\n" +
        "          integers(history,h,['n','resets'],1000000); numbers(history,h,['age','span','reset_ms'],Number.MAX_SAFE_INTEGER);\n" +
        "          if (h.age === null) history.age = null;\n" +
        "          out.sensorHistory = history;\n" +
        "        }\n" +
        "        return out;\n" +
        "      }\n" +
        "      function controllerFault(v) {\n" +
        "        if (!v || typeof v !== 'object' || Array.isArray(v) || v.latched !== true) return null;\n" +
        "        var absent = {latched:true,detailsAvailable:false};\n" +
        "        if (v.detailsAvailable !== true) return absent;\n" +
        "        var categories=[\"unknown\",\"memory\",\"os\",\"value\",\"type\",\"runtime\",\"other\"], phases=[\"external\",\"receive-act\",\"receive-pose\",\"receive-stop\",\"receive-other\",\"disconnect\",\"tick-clock\",\"tick-driver\",\"tick-engine\",\"tick-report\"], codes=[\"controller-clock-reversed\",\"servo-release-readback\",\"hardware-disabled\",\"stopping\",\"servo-angle\",\"validated-action-rejected\",\"disabled-servo-output-not-zero\",\"classic-esp32-servo-configuration\",\"servo-calibration\",\"servo-channel-configuration\",\"servo-pulse-endpoints\",\"servo-pulse-limits\",\"calibration-explicit-endpoints-required\",\"calibration-outside-driver-pulse-limits\",\"calibration-outputs-not-off\",\"calibration-preview-bounds\",\"calibration-channel-disabled\",\"calibration-preview-readback\",\"esp32-controller-profile-required\",\"esp32-only-profile-required\"];\n" +
        "        if (categories.indexOf(v.category)<0 || phases.indexOf(v.phase)<0 || !(v.errno===null || Number.isInteger(v.errno) && v.errno>=-32768 && v.errno<=32767) || typeof v.outputRemovalFailed!=='boolean') return absent;\n" +
        "        return {latched:true,detailsAvailable:true,category:v.category,phase:v.phase,errno:v.errno,code:codes.indexOf(v.code)>=0?v.code:null,outputRemovalFailed:v.outputRemovalFailed};\n" +
        "      }\n" +
        "      function outcome(v) {\n" +
        "        if (!v || typeof v !== 'object' || Array.isArray(v)) return null;\n" +
        "        var out = flags(v,['canonicalSourceStream','transmitted','acknowledged','controllerCompletionReported','stopConfirmed','stopAcknowledged','ownershipTransferred','stopRequired',\n" +
        "          'observedOutputsOn','outputsOffObserved','travelPhaseComplete','sourceUprightObserved','latestTargetDelivered']);\n" +
        "        choice(out,v,'intent',intents); choice(out,v,'phase',phases); choice(out,v,'state',phases); choice(out,v,'reason',reasons); choice(out,v,'error',reasons); choice(out,v,'triggerReason',reasons);\n" +
        "        integers(out,v,['generation','outcomeId','ownerGeneration','inferenceTicks','poseRequests','poseAcknowledged','wireSubmissions','poseDropped','poseDelivered',\n" +
        "          'definitelyUnsentSuperseded','pendingPoses','pendingPoseAcknowledgements','skippedDispatches','sampleCount',\"sequenceChunksSent\",\"sequenceChunksCompleted\",\"sequenceChunksPrebuffered\",\"endingSequenceChunksSent\",\"endingSequenceChunksCompleted\"],Number.MAX_SAFE_INTEGER);\n" +
        "        integers(out,v,['requestId'],2147483647); numbers(out,v,['atMs','elapsedMs','requestedDurationMs'],8640000000000000); integers(out,v,['stepCount'],64);\n" +
        "        if (v.logicalPose) { out.logicalPose = {}; numbers(out.logicalPose,object(v.logicalPose),['left','right'],180); }\n" +
        "        if (v.requestedAction) out.requestedAction = action(v.requestedAction);\n" +
        "        if (v.request) out.request = action(v.request);\n" +
        "        if (v.sensorEvidence) { var s = object(v.sensorEvidence); out.sensorEvidence = flags(s,['available','initialWindowReady']);\n" +
        "          integers(out.sensorEvidence,s,['sampleCount','freshSampleCount'],Number.MAX_SAFE_INTEGER);\n" +
        "          numbers(out.sensorEvidence,s,['observedAtMs','firstEventAtMs','lastEventAtMs','windowMs','latestAgeMs'],8640000000000000); }\n" +
        "        out.sourceGetUpPreparation = projectGetUpPreparation(v.sourceGetUpPreparation);\n" +
        "        recoveryEvidence(out,v);\n" +
        "        return out;\n" +
        "      }\n" +
        "      value = object(value);\n" +
        "      var out = flags(value,['connected','authenticated','fresh','profileMatch','bodyPresent','awake','movementReady','movementHeld','outputs','pairedServoOutputsEnabled',\n" +
        "        'sessionActive','creaturePending','feedbackPending','feedbackStopping']);\n" +
        "      choice(out,value,'state',['attached','disconnected','connecting','unauthenticated','awaiting-status','stale','no-body','faulted','profile-mismatch','error','unavailable','loading-credential','preparing-profile','status']);\n" +
        "      choice(out,value,'hubState',['ready','no-body','faulted','stale','unknown']);\n" +
        "      out.controllerFault = value.connected===true && value.authenticated===true && value.fresh===true && value.profileMatch===true && value.bodyPresent===true && value.hubState==='faulted' ? controllerFault(value.controllerFault) : null;\n" +
        "      integers(out,value,['connectionGeneration'],Number.MAX_SAFE_INTEGER); numbers(out,value,['statusAgeMs'],8640000000000000);\n" +
        "      if (Array.isArray(value.servoChannelsEnabled) && value.servoChannelsEnabled.length === 2 && value.servoChannelsEnabled.every(function(v) { return typeof v === 'boolean'; })) out.servoChannelsEnabled = value.servoChannelsEnabled.slice();\n" +
        "      var legs = object(value.legs); out.legs = flags(legs,['available','outputsEnabled']);\n" +
        "      if (legs.basis === 'controller-commanded') out.legs.basis = legs.basis;\n" +
        "      if (legs.version === 0 || legs.version === 1) out.legs.version = legs.version;\n" +
        "      choice(out.legs,legs,'state',['off','queued','moving','holding','releasing','fault','pulse-preview','outputs-active']);\n" +
        "      out.legs.measuredAnglesDeg = null;\n" +
        "      ['commandedAnglesDeg','targetAnglesDeg'].forEach(function(k) { if (legs[k] === null) out.legs[k] = null; else { var p = pair(legs[k],180,false); if (p) out.legs[k] = p; } });\n" +
        "      if (legs.commandedPulseUs === null) out.legs.commandedPulseUs = null; else { var pulses = pair(legs.commandedPulseUs,4000,true); if (pulses) out.legs.commandedPulseUs = pulses; }\n" +
        "      integers(out.legs,legs,['requestId'],2147483647); if (legs.requestId === null) out.legs.requestId = null;\n" +
        "      numbers(out.legs,legs,['statusAgeMs'],8640000000000000); numbers(out.legs,legs,['interpolationProgress'],1);\n" +
        "      if (legs.interpolationProgress === null) out.legs.interpolationProgress = null;\n" +
        "      var creature = object(value.creature); out.creature = flags(creature,['ready','busy','inhibited','nextMovementAllowed','idleHoldActive','travelPhaseComplete','preparingMovement']);\n" +
        "      integers(out.creature,creature,['generation'],Number.MAX_SAFE_INTEGER); choice(out.creature,creature,'motionPhase',phases); choice(out.creature,creature,'reason',reasons);\n" +
        "      out.creature.sourceGetUpPreparation = projectGetUpPreparation(creature.sourceGetUpPreparation);\n" +
        "      out.creature.lastOutcome = outcome(creature.lastOutcome); out.creature.lastRunOutcome = outcome(creature.lastRunOutcome); out.creature.currentAction = outcome(creature.currentAction); out.creature.pendingAction = outcome(creature.pendingAction);\n" +
        "      out.lastCommand = outcome(value.lastCommand); out.lastMotionOutcome = outcome(value.lastMotionOutcome);\n" +
        "      ['feedback','recovery'].forEach(function(k) { var v = object(value[k]); out[k] = {}; choice(out[k],v,'phase',phases); choice(out[k],v,'error',reasons); out[k].result = outcome(v.result); out[k].session = outcome(v.session); });\n" +
        "      var recovery = object(value.recovery); choice(out.recovery,recovery,'reason',reasons); choice(out.recovery,recovery,'sensorError',reasons);\n" +
        "      ['reason','sensorError'].forEach(function(k) { if (recovery[k] === null) out.recovery[k] = null; });\n" +
        "      ['readiness','lastPreparedReadiness'].forEach(function(k) { if (recovery[k] !== undefined) out.recovery[k] = recoveryReadiness(recovery[k]); });\n" +
        "      return out;\n" +
        "    }\n" +
        "  var textJobs=['birth-reflection','conversation-reply','conversation-vision','ambient-thought','ambient-vision','dream-reflection'];\n" +
        "  function learningReceipt(value,prefix){var out={};if(!value)return out;\n" +
        "    if(value.receiptVersion===1)out.receiptVersion=1;\n" +
        "    Object.assign(out,enums(value,{learningPhase:['committed','reopened','dispatched','answered','unavailable']},prefix));\n" +
        "    ['scopeTag','learnedStateTag','identityTag','beforeStateTag','beforeIdentityTag','contextTag'].forEach(function(key){\n" +
        "      if(typeof value[key]==='string'&&/^[a-f0-9]{64}$/.test(value[key]))out[key]=text(value[key],64,prefix+'.'+key);});\n" +
        "    ['durable','matchesLive','identityIncluded','identityChanged'].forEach(function(key){if(typeof value[key]==='boolean')out[key]=value[key];});\n" +
        "    ['localRevision','turn','activeEntries','invalidatedEntries'].forEach(function(key){var n=value[key];\n" +
        "      if(Number.isSafeInteger(n)&&n>=0&&(['activeEntries','invalidatedEntries'].indexOf(key)<0||n<=64))out[key]=n;});return out;}\n" +
        "  function bodyEvent(value,type,prefix){var out={};if(!value)return out;\n" +
        "    if(type==='body.state'){\n" +
        "      [\"bodyReady\",\"bodyProviderReady\",\"bodyContextReady\",\"bodyInhibited\",\"bodyPaused\",\"bodyHidden\",\"bodyWakeDormant\",\"bodyMenuOpen\",\"bodyAccessSuspended\",\"bodyAccessActive\",\"bodyAccessReady\",\"bodySessionReady\",\"bodyMotionAllowed\",\"bodyFocused\",\"bodyLive\",\"bodyAwake\"].forEach(function(key){if(typeof value[key]==='boolean')out[key]=value[key];});\n" +
        "      Object.assign(out,enums(value,{bodyAccessPhase:[\"not_started\",\"premium_taste\",\"included_ai\",\"free_tier\",\"unlocked\",\"locked\",\"house_demo\",\"provider_trial\",\"provider_required\",\"interaction_sync\",\"unknown\"]},prefix));\n" +
        "    }else if(type==='body.reply'){\n" +
        "      [\"bodyWalkRequested\",\"bodyRecoveryRequested\",\"bodyGestureRequested\",\"bodyFreshVision\",\"bodyViewHeld\",\"bodyTravelHeld\",\"bodyPaused\"].forEach(function(key){if(typeof value[key]==='boolean')out[key]=value[key];});\n" +
        "      Object.assign(out,enums(value,{bodyRecoveryPosture:['absent','screen_up','other'],bodyMode:['phone','legs','unknown'],\n" +
        "        bodyDispatch:[\"none\",\"requested\",\"rested\",\"paused\",\"phone\",\"precondition\",\"fresh_view_unavailable\",\"view_frame_transition\",\"unsafe_view_frame\",\"unknown\"]},prefix));\n" +
        "    }else if(type==='body.action'){\n" +
        "      Object.assign(out,enums(value,{bodyActionKind:[\"body.walk\",\"body.turn\",\"body.gesture\",\"body.get-up\",\"body.rest\",\"unknown\"],\n" +
        "        bodyActionPhase:[\"admitted\",\"rejected\",\"finished\",\"failed\",\"unknown\"],bodyActionReason:[\"body-action-unavailable\",\"body-action-failed\",\"creature-gravity-measurement-unavailable\",\"creature-gravity-sensors-not-ready\",\"creature-action-cancelled\",\"creature-action-unavailable\",\"creature-gain-outside-profile\",\"creature-prepared-controller-unavailable\",\"creature-adapter-unavailable\",\"unsupported-creature-intent\",\"creature-stopped\",\"creature-context-unavailable\",\"creature-action-rejected\",\"creature-completion-unavailable\",\"creature-owner-changed\",\"recovery-invalid-wire-witness\",\"feedback-preparation-timeout\",\"feedback-wire-sensor-expired\",\"operator-session-not-started\",\"stale-initial-gravity-window\",\"operator-orientation-invalid\",\"another-body-movement-active\",\"creature-controller-mismatch\",\"creature-controller-gain-mismatch\",\"invalid-creature-preparation-duration\",\"recovery-context-unavailable\",\"previous-socket-close-failed\",\"invalid-motion-event-clock\",\"incomplete-real-motion-channels\",\"incomplete-real-linear-acceleration\",\"operator-status-or-connection-stale\",\"operator-controller-fast-stop-write-capability-required\",\"operator-motion-context-unavailable\",\"creature-recovery-sensors-not-ready\",\"already_upright\",\"not_screen_up\",\"sensor_missing_or_stale\",\"pose-expired\",\"elapsed\",\"complete\",\"completed\",\"stopped\",\"rested\",\"superseded\",\"cancelled\",\"unknown\"]},prefix));\n" +
        "      Object.assign(out,enums(value,{bodyActionDirection:['forward','backward','left','right','none','unknown'],\n" +
        "        bodyControlMode:['basic','residual','mels','stock-backward','spin-left','spin-right','none','unknown'],\n" +
        "        bodyPreparationPhase:['idle','preparing','starting','running','stopping','closed','failed','unknown'],\n" +
        "        bodySensorError:['none','invalid-motion-event-clock','incomplete-real-motion-channels','incomplete-real-linear-acceleration','unknown']},prefix));\n" +
        "      if(Number.isInteger(value.bodyPreparationSamples)&&value.bodyPreparationSamples>=0&&value.bodyPreparationSamples<=15)out.bodyPreparationSamples=value.bodyPreparationSamples;\n" +
        "      if(typeof value.bodyStopConfirmed==='boolean')out.bodyStopConfirmed=value.bodyStopConfirmed;\n" +
        "      ['bodyActionId','bodyWireSequence','bodyWireRequestId'].forEach(function(key){var n=value[key];if(Number.isSafeInteger(n)&&n>=0)out[key]=n;});\n" +
        "      ['bodyWireRequestedAtMs','bodyWireValidUntilMs','bodyWireSampleTimeMs','bodyWireObservedAtMs','bodyWireStartedAtMs','bodyWireCompletedAtMs'].forEach(function(key){var n=value[key];\n" +
        "        if(typeof n==='number'&&Number.isFinite(n)&&n>=0&&n<=8640000000000000)out[key]=n;});\n" +
        "      var mask=value.bodyWireFailedMask;if(Number.isInteger(mask)&&mask>=0&&mask<512)out.bodyWireFailedMask=mask;\n" +
        "    }return out;}\n" +
        "  function eventMetadata(value,prefix){var out=enums(value,{errorName:['Error','TypeError','RangeError','SyntaxError','ReferenceError','URIError','EvalError','AbortError',\n" +
        "      'NotAllowedError','NotFoundError','NotReadableError','OverconstrainedError','SecurityError','QuotaExceededError','InvalidStateError','NetworkError','TimeoutError','DataError','OperationError'],\n" +
        "      providerFailureSource:['managed_stop','upstream_http','upstream_payload','response_body','transport'],providerLastAttempt:['none','primary','backup'],\n" +
        "      imageFailureStage:['generation_request','generation_transport','generation_http','generation_metadata',\n" +
        "        'image_download_request','image_download_transport','image_download_http','image_download_body'],\n" +
        "      imageFailureClass:['AbortError','TimeoutError','TypeError','RangeError','LegacyImageError','MediaError','Error','other'],\n" +
        "      imageFailureReason:['metadata_deadline','metadata_body','metadata_length','metadata_size','metadata_utf8','metadata_json',\n" +
        "        'metadata_object','service_errno','service_interrupted','result_shape','result_url','endpoint_changed','metadata_stream','metadata_unknown'],\n" +
        "      event:['click','pointerdown','pointerup','pointercancel','input','change','submit','focusin','keydown','toggle','unknown'],\n" +
        "      tag:['button','input','textarea','select','summary','a','canvas','form','div','body','unknown']},prefix);\n" +
        "    ['audio','camera','video','trusted'].forEach(function(key){if(value&&typeof value[key]==='boolean')out[key]=value[key];});\n" +
        "    if(value&&typeof value.control==='string')out.control=text(/^(?:control|startBtn|crowHatchEgg|deskLater|talkBtn|sendBtn|textIn|gateSkip|imprint(?:Submit|Back|CrowName|PersonName)|traceBtn|brainTabBtn|uiToggle|camFlipBtn|sense(?:Camera|Microphone|Motion|Stop)|bpSense(?:Camera|Microphone|Motion|Stop)|bClose|bpClose|crowbot(?:Gate)?Doctor(?:Refresh|Export|Clear|Toggle|Check|DeepScan|Repair|DeepRepair|Cancel))$/.test(value.control)?value.control:'control',160,prefix+'.control');\n" +
        "    if(value&&Number.isInteger(value.providerAttempts)&&value.providerAttempts>=0&&value.providerAttempts<=2)out.providerAttempts=value.providerAttempts;\n" +
        "    if(value&&Number.isInteger(value.imageUpstreamStatus)&&value.imageUpstreamStatus>=100&&value.imageUpstreamStatus<=599)out.imageUpstreamStatus=value.imageUpstreamStatus;return out;}\n" +
        "  function contextBudget(value,prefix){return Object.assign(metrics(value,['contextTokens','workingContextTokens','configuredWorkingContextTokens',\n" +
        "    'inputTokenBudget','providerInputTokenBudget','reservedOutputTokens','protocolReserveTokens','requestBytesLimit','maxTextCharacters','maxTotalTextCharacters','maxMessages','expandedTextEnvelope','measured']),\n" +
        "    enums(value,{workingPolicy:['automatic_output_workload'],capacitySource:['provider_catalogue','bundled_catalogue','cached_provider_catalogue','unconfirmed'],\n" +
        "      tokenMeasurement:['estimated_utf8','provider_usage'],contextAdmission:['provider']},prefix));}\n" +
        "  function contextEstimate(value,prefix){return Object.assign(metrics(value,['estimatedInputTokens','requestBytes','textBytes','mediaParts','tokenRatio','transportRatio','fullness','fieldRatio','mediaTokensUnknown','measured']),\n" +
        "    enums(value,{tokenMeasurement:['estimated_utf8','provider_usage']},prefix));}\n" +
        "  function classed(id,name){var node=d.getElementById(id);return !!(node&&node.classList&&node.classList.contains(name));}\n" +
        "  function retainedSceneRejection(soul,namespace,mode,prefix){\n" +
        "    try{\n" +
        "      var api=w.CrowBotAccount,store=api&&api.storage&&api.storage.local;\n" +
        "      if(!soul||typeof soul.creatureId!=='string'||!soul.creatureId||typeof namespace!=='string'||!namespace\n" +
        "          ||!store||typeof store.getItem!=='function')return null;\n" +
        "      var raw=store.getItem('crowbot_scene_reflection_v2:'+mode+':'+soul.creatureId);\n" +
        "      if(typeof raw!=='string'||raw.length>1048576)return null;\n" +
        "      var saved=JSON.parse(raw),value=saved&&saved.rejectedSemanticProposal;\n" +
        "      if(!saved||saved.version!==2||saved.mode!==mode||saved.creatureId!==soul.creatureId||saved.namespace!==namespace\n" +
        "          ||!Number.isSafeInteger(saved.sceneAt)||saved.sceneAt<=0||saved.sceneAt>now\n" +
        "          ||saved.phase!=='failed'||saved.semanticComplete===true\n" +
        "          ||!value||!['invalid_semantic_proposal','invalid_dream_proposal'].includes(value.reason)\n" +
        "          ||typeof value.sourceKey!=='string'||!/^[a-f0-9]{64}$/.test(value.sourceKey)\n" +
        "          ||!Number.isSafeInteger(value.outputLimit)||value.outputLimit<1\n" +
        "          ||!Number.isSafeInteger(value.sourceCount)||value.sourceCount<1)return null;\n" +
        "      var encoded=JSON.stringify(value.proposal);\n" +
        "      if(typeof encoded!=='string'||encoded.length>value.outputLimit)return null;\n" +
        "      var sanitized=JSON.stringify(value.proposal,function(key,item){\n" +
        "        if(['cookie','authorization','apikey','accesstoken','refreshtoken','accounttoken','password','secret','clientsecret','idtoken','sessiontoken'].indexOf(key.replace(/[_ -]/g,'').toLowerCase())>=0)return undefined;\n" +
        "        return typeof item==='string'?text(item,524288):item;\n" +
        "      });\n" +
        "      var field=prefix+'.proposalJson',out={reason:value.reason,sourceKey:value.sourceKey,sourceCount:value.sourceCount,\n" +
        "        outputLimit:value.outputLimit,proposalJson:text(sanitized,131072,field)};\n" +
        "      bounds[field].originalLength=encoded.length;bounds[field].redacted=encoded!==sanitized||bounds[field].redacted;\n" +
        "      if(Number.isSafeInteger(value.rejectedAtMs)&&value.rejectedAtMs>0&&value.rejectedAtMs<=now)out.rejectedAtMs=value.rejectedAtMs;\n" +
        "      if(typeof value.model==='string')out.model=text(value.model,200,prefix+'.model');\n" +
        "      return out;\n" +
        "    }catch(ignoredScene){return null;}\n" +
        "  }\n" +
        "  function scene(run,soul,namespace,prefix,mode){var same=!!(run&&soul&&(run.soul===soul||run.scope&&run.scope.soul===soul)\n" +
        "      &&(!run.reflection||!run.reflection.namespace||run.reflection.namespace===namespace)),out={active:!!run,scopeCurrent:same};\n" +
        "    var rejected=retainedSceneRejection(soul,namespace,mode,prefix+'.rejectedSemanticProposal');\n" +
        "    if(rejected)out.rejectedSemanticProposal=rejected;\n" +
        "    if(!same)return out;\n" +
        "    Object.assign(out,metrics(run,['manual','visualOnly','captureStarted','animationFinished','sceneFinished','reflectionStarted','reflectionFinished','brainCaptureSucceeded','ledgerCompleted',\n" +
        "      'startedAtMs','sceneFinishedAtMs','contextTraces','contextDiary','contextPressure']),enums(run,{kind:['manual','automatic','scheduled'],\n" +
        "      meterPhase:['collecting','processing','prepared','committing','committed','interrupted']},prefix));\n" +
        "    out.errorPresent=!!run.reflectionError;\n" +
        "    out.reflection=Object.assign(metrics(run.reflection,['version','sceneAt','semanticComplete','semanticCommits','settled']),\n" +
        "      enums(run.reflection,{mode:['lab','sleep'],phase:['pending','requesting','prepared','semantic-partial','story-saved','image-pending','failed','complete'],\n" +
        "        storyState:['not-requested','requesting','prepared','saved','failed'],imageState:['not-requested','requesting','saved','failed','disabled']},prefix+'.reflection'));return out;}\n" +
        "  try{\n" +
        "    if(d.hidden||d.visibilityState!=='visible')return fail('stale','background');\n" +
        "    var monitor=w.CrowBotDiagnostics;\n" +
        "    if(!monitor||typeof monitor.report!=='function'||typeof monitor.events!=='function')return fail('unavailable','diagnostics_unavailable');\n" +
        "    // A diagnostic read must still work when the creature cannot write.\n" +
        "    // Fence account/document identity without requiring its write lease\n" +
        "    // or scanning/serializing the full local brain status.\n" +
        "    function owner(){var api=w.CrowBotAccount,s=api&&typeof api.state==='function'?api.state():null,i=s&&(s.account||s.visitor);\n" +
        "      return{brain:w.CrowBotBrain,live:w._live,creatureId:w._live&&w._live.creatureId,transition:!!(s&&(s.pending||s.reloadRequired)),\n" +
        "        namespace:api&&typeof api.storageNamespace==='function'?api.storageNamespace():i&&i.storageNamespace,\n" +
        "        account:JSON.stringify([i&&i.id,i&&i.storageNamespace,s&&s.authenticated,s&&s.guest,s&&s.pending,s&&s.reloadRequired])};}\n" +
        "    var ownerBefore=owner();if(ownerBefore.transition)return fail('stale','account_transition');\n" +
        "    var report=monitor.report(),all=monitor.events();\n" +
        "    if(!report||!Array.isArray(all)||typeof report.session!=='string'||!/^[-A-Za-z0-9_]{1,64}$/.test(report.session))return fail('unavailable','diagnostics_unavailable');\n" +
        "    var epoch=report.session,ordered=all.filter(function(row){return row&&Number.isSafeInteger(row.id)&&row.id>0;}).sort(function(a,b){return a.id-b.id;});\n" +
        "    var oldest=ordered.length?ordered[0].id:0,latest=ordered.length?ordered[ordered.length-1].id:0;\n" +
        "    var reset=!!afterEpoch&&afterEpoch!==epoch||afterEventId>latest;\n" +
        "    var effectiveAfter=reset?0:afterEventId,gap=reset||oldest>effectiveAfter+1;\n" +
        "    var pending=ordered.filter(function(row){return row.id>effectiveAfter;}),events=[],eventChars=0;\n" +
        "    var dataKeys=['method','path','operation','status','duration','reason','code','outcome','state','source','type','error','length','finalLength','interimLength','service','configuredService','serviceSelection','job','providerStatus','count','phase','mode','pending','active',\n" +
        "      'completionShape','finishReason','choicesInspected','retryAfterSeconds','promptTokens','completionTokens','reasoningTokens'];\n" +
        "    for(var n=0;n<pending.length&&events.length<256;n++){\n" +
        "      var source=pending[n],eventIndex=events.length,data=pick(source.data,dataKeys,'events.'+eventIndex+'.data');\n" +
        "      if(source.type==='body.state'||source.type==='body.action'||source.type==='body.reply')data=bodyEvent(source.data,source.type,'events.'+eventIndex+'.data');\n" +
        "      else Object.assign(data,eventMetadata(source.data,'events.'+eventIndex+'.data'));\n" +
        "      if(source.type==='learning.waking')Object.assign(data,learningReceipt(source.data,'events.'+eventIndex+'.data'));\n" +
        "      if(typeof data.path==='string'){var originalPath=data.path;data.path=data.path.split(/[?#]/)[0];\n" +
        "        bounds['events.'+eventIndex+'.data.path'].returnedLength=data.path.length;\n" +
        "        bounds['events.'+eventIndex+'.data.path'].redacted=bounds['events.'+eventIndex+'.data.path'].redacted||data.path!==originalPath;}\n" +
        "      var event={id:source.id,at:Number(source.at)||0,type:text(source.type,64,'events.'+eventIndex+'.type'),severity:text(source.severity,12,'events.'+eventIndex+'.severity'),action:Number(source.action)||0,data:data};\n" +
        "      var size=JSON.stringify(event).length;if(eventChars+size>100000){Object.keys(bounds).forEach(function(key){if(key.indexOf('events.'+eventIndex+'.')===0)delete bounds[key];});break;}eventChars+=size;events.push(event);\n" +
        "    }\n" +
        "    var work=w.activeWork||w.activeThinkRequest||null,soul=w._live,working=soul&&soul.scratch||w.scratch||{},traces=Array.isArray(working.traces)?working.traces.slice(-16):[];\n" +
        "    var rows=traces.map(function(row,index){var prefix='current.traces.'+index;return{at:Number(row.t)||0,kind:text(row.kind,40,prefix+'.kind'),inputSource:text(row.input_source,12,prefix+'.inputSource'),\n" +
        "      userText:text(row.user_text,2000,prefix+'.userText'),answer:text(row.a,2000,prefix+'.answer'),event:text(row.event,700,prefix+'.event')};});\n" +
        "    function parts(values){return Array.isArray(values)?values.filter(function(value){return typeof value==='string';}).join(' '):'';}\n" +
        "    var recognized=parts(w._manualSpeechParts)||parts(w._persistentSpeechParts)||parts(w.ambientBrowserUtterance&&w.ambientBrowserUtterance.parts);\n" +
        "    var say=d.getElementById('say'),deviceSpeech=w.CrowBotDeviceSpeech;\n" +
        "    var speechStatus=deviceSpeech&&typeof deviceSpeech.status==='function'?deviceSpeech.status():null;\n" +
        "    var speech=pick(speechStatus,['native','capabilitiesConfirmed','recognitionAvailable','onDeviceRecognitionAvailable','ttsReady','mayUseNetwork','recognitionService','configuredRecognitionService','recognitionServiceSelection'],'current.speech');\n" +
        "    var ambient=speechStatus&&speechStatus.ambientPcm;speech.ambientPcm=ambient&&typeof ambient==='object'?{}:null;\n" +
        "    if(speech.ambientPcm){if(typeof ambient.supported==='boolean')speech.ambientPcm.supported=ambient.supported;if(ambient.protocol===1)speech.ambientPcm.protocol=1;}\n" +
        "    var token=w._speechSession,recognizing=!!(token&&!token.done&&!token.cancelled)||!token&&!!w.recognizing;\n" +
        "    speech.recognition=Object.assign(pick(token,['id','owner','browser','captureStarted','done','cancelled','suppressed','hearing','finalCount','startedAt'],'current.speech.recognition'),{active:recognizing});\n" +
        "    var synthesis=deviceSpeech&&typeof deviceSpeech.synthesis==='function'?deviceSpeech.synthesis():null;\n" +
        "    speech.synthesis=pick(synthesis,['speaking','pending','paused'],'current.speech.synthesis');\n" +
        "    var sense=w.CrowBotSensePolicy&&typeof w.CrowBotSensePolicy.state==='function'?w.CrowBotSensePolicy.state():null;\n" +
        "    function vector(value,keys){var out={};keys.forEach(function(key){var n=value&&value[key];out[key]=typeof n==='number'&&Number.isFinite(n)?n:null;});return out;}\n" +
        "    var motionMeta={};['gravity','linear','rotation'].forEach(function(key){motionMeta[key]=vector(w.motionChannelMeta&&w.motionChannelMeta[key],['interval','eventTimestamp','receivedAt']);});\n" +
        "    var cachedState={};['runtime','brain','account','sense-policy','speech-output','creature','service-worker'].forEach(function(key){\n" +
        "      cachedState[key]=pick(report.state&&report.state[key],['ready','state','kind','warning','count','records','failures','camera','microphone','nativeMic','reloadRequired','installed','active'],'doctor.state.'+key);});\n" +
        "    var creatureSession=w.CrowBotCreatureSession&&typeof w.CrowBotCreatureSession.state==='function'?w.CrowBotCreatureSession.state():null;\n" +
        "    // Read only already-retained fields. Never call the brain status,\n" +
        "    // witness, context builder, scene/game helpers or a camera method.\n" +
        "    var cachedContext=w._normalModelContext,contextCurrent=false;\n" +
        "    if(cachedContext&&soul&&cachedContext.soul===soul&&typeof cachedContext.scope==='string'&&cachedContext.scope.length<=8192){\n" +
        "      try{var contextScope=JSON.parse(cachedContext.scope);contextCurrent=Array.isArray(contextScope)&&contextScope[0]===soul.creatureId&&contextScope[1]===ownerBefore.namespace;}catch(ignoredScope){}}\n" +
        "    var context={available:contextCurrent,cached:true};\n" +
        "    if(contextCurrent){Object.assign(context,metrics(cachedContext,['usedTokens','fullness','baseTokens','baseBytes','lastPromptTokens','sourceRevision']),\n" +
        "      enums(cachedContext,{job:textJobs},'current.context'));context.budget=contextBudget(cachedContext.budget,'current.context.budget');}\n" +
        "    var requestContext=work&&work.normalContext,requestCurrent=!!(work&&(!work.creatureId||soul&&work.creatureId===soul.creatureId));\n" +
        "    var normalContext=requestCurrent&&requestContext?Object.assign(metrics(requestContext,['complete','sourceRevision']),enums(requestContext,{job:textJobs},'current.request.normalContext'),\n" +
        "      {estimate:contextEstimate(requestContext.estimate,'current.request.normalContext.estimate'),budget:contextBudget(requestContext.budget,'current.request.normalContext.budget')}):{};\n" +
        "    var detail=requestCurrent&&work&&work.cameraDetail,cameraDetail=Object.assign(metrics(detail,['sourceWidth','sourceHeight','width','height','decodedWidth','decodedHeight','originalBytes','bytes','quality','capturedAt','requestBytes']),\n" +
        "      enums(detail,{source:['native-sensor-still','sensor-still','video-frame'],captureClock:['elapsed-realtime','camera-unknown','request-lower-bound','browser result time','video sample time','unreported'],\n" +
        "        fallback:['','the native camera supplies video frames but no still capture','still capture is not supported','an earlier sensor exposure is still pending','the sensor exposure timed out',\n" +
        "          'sensor still capture is not supported by this client','the sensor could not provide a still picture']},'current.request.cameraDetail'));\n" +
        "    if(detail&&detail.native&&detail.native.metadata)cameraDetail.nativeMetadata=Object.assign(metrics(detail.native.metadata,['requestedAt','captureAt','width','height','encodedWidth','encodedHeight','exifOrientation','mirrored']),\n" +
        "      enums(detail.native.metadata,{orientation:['from-image']},'current.request.cameraDetail.nativeMetadata'));\n" +
        "    var retainedBrain=w._normalContextBrainStatus,brainCurrent=!!(retainedBrain&&soul&&soul.creatureId&&retainedBrain.creatureId===soul.creatureId&&retainedBrain.accountScope===ownerBefore.namespace);\n" +
        "    var memory={available:brainCurrent,cached:true};\n" +
        "    if(brainCurrent){Object.assign(memory,metrics(retainedBrain,['ready','records','localVerified','localPending','writing','recoveryRequired','restoreRehydrationPending','lastLocalSaveAt','semanticSourceRevision']));\n" +
        "      var receipt=retainedBrain.consolidation;if(receipt){memory.consolidation=Object.assign(metrics(receipt,['version','semantic','processed','promoted','archivedOriginals','completedAtMs','committed']),\n" +
        "        enums(receipt,{mode:['lab','sleep']},'current.memory.consolidation'));\n" +
        "        ['before','after'].forEach(function(key){memory.consolidation[key]=metrics(receipt[key],['traces','diary','traceChars','diaryChars']);});}}\n" +
        "    // Read the already-produced, bounded notification cache only. The ordinary\n" +
        "    // snapshot/context accessors can revoke scope and must not run here.\n" +
        "    var embodiment={available:false,cached:true,source:'retained-body-notification',reason:'accessor-unavailable',\n" +
        "      context:{available:false,reason:'side-effectful-context-accessor'}};\n" +
        "    try {\n" +
        "      var bodyApi=w.CrowBotEmbodiment,body=bodyApi&&typeof bodyApi.diagnosticSnapshot==='function'\n" +
        "        ?bodyApi.diagnosticSnapshot({live:soul,creatureId:soul&&soul.creatureId,namespace:ownerBefore.namespace}):null;\n" +
        "      if(body&&body.source==='retained-body-notification'&&body.cached===true){\n" +
        "        embodiment.available=body.available===true;\n" +
        "        if(embodiment.available){\n" +
        "          ['observedAtMs','notificationAgeMs','statusAgeMs'].forEach(function(key){var n=body[key];if(typeof n==='number'&&Number.isFinite(n)&&n>=0&&n<=8640000000000000)embodiment[key]=n;});\n" +
        "          if(body.statusAgeMs===null)embodiment.statusAgeMs=null;\n" +
        "          embodiment.snapshot=projectBodyDiagnostic(body.snapshot);delete embodiment.reason;\n" +
        "          embodiment.statusFresh=body.statusFresh===true&&embodiment.snapshot.fresh===true&&typeof embodiment.statusAgeMs==='number'&&embodiment.statusAgeMs<=2500&&typeof embodiment.notificationAgeMs==='number';\n" +
        "        }else Object.assign(embodiment,enums(body,{reason:['snapshot-unavailable','owner-mismatch','clock-unavailable']},'current.embodiment'));\n" +
        "      }\n" +
        "    }catch(ignoredBody){embodiment.reason='read-unavailable';}\n" +
        "    var menuSection='';['care','play','talk','explore','nest','activity','body','camera','gallery'].forEach(function(name){if(classed('crowbotGameSection-'+name,'active'))menuSection=name;});\n" +
        "    var gameStage=d.getElementById('crowbotGameStage'),echoOwner=w._echoMelodyOwner;\n" +
        "    var games={mimic:Object.assign({active:!!w.mimicOn,recording:!!w.mimicRec,armed:!!w.mimicArmed},\n" +
        "        metrics(w,['mimicRecStart','mimicCoolUntil','mimicNudgeN']),enums({phase:w.mimicPhase},{phase:['teach','try']},'current.games.mimic')),\n" +
        "      echo:Object.assign({starting:!!w._echoStartPromise,ownerPresent:!!(echoOwner&&echoOwner.soul===soul),streamPresent:!!w._echoOwnedStream,\n" +
        "        generation:Number(w._echoStartGeneration)||0,segmentCount:w.melodyState&&Array.isArray(w.melodyState.segments)?w.melodyState.segments.length:0},\n" +
        "        metrics(w.melodyState,['lastPitchedAt','lastEventAt']),enums(w.melodyState,{source:['ambient','manual']},'current.games.echo')),\n" +
        "      seek:{active:typeof w.seekGoal==='string'&&!!w.seekGoal,ticks:Number(w.seekTicks)||0},\n" +
        "      tune:{stageOpen:!!(gameStage&&!gameStage.hidden),open:classed('crowbotTuneGame','open')}};\n" +
        "    var menu={section:menuSection,panelOpen:classed('crowbotGamePanel','open'),brainOpen:!!w._brainOn||classed('brain','show'),detailsOpen:!!w._detailsOn,\n" +
        "      accountOpen:classed('crowbotAccountPanel','open'),accessOpen:classed('crowbotAccessGate','open'),doctorOpen:classed('crowbotDoctorScreen','open'),wakeHold:!!w._wakeGateUp};\n" +
        "    var result={schema:schema,ok:true,fresh:true,capturedAtMs:now,epoch:epoch,\n" +
        "      cursor:{afterEventId:afterEventId,afterEpoch:afterEpoch,epoch:epoch,oldestEventId:oldest,latestEventId:latest,\n" +
        "        nextEventId:events.length?events[events.length-1].id:effectiveAfter,returned:events.length,limit:256,truncated:events.length<pending.length,\n" +
        "        gap:gap,gapReason:reset?(afterEpoch&&afterEpoch!==epoch?'epoch_changed':'cursor_ahead'):gap?'retention':'',reset:reset},\n" +
        "      doctor:Object.assign(pick(report,['schema','at','build','route','session','enabled','online','hidden','pendingRequests','retainedEvents','droppedEvents','rejectedEvents','persistence'],'doctor'),\n" +
        "        {statesFresh:false,state:cachedState,issues:Array.isArray(report.issues)?report.issues.slice(0,16).map(function(issue,index){return pick(issue,['code','detail'],'doctor.issues.'+index);}):[]}),\n" +
        "      events:events,textBounds:bounds,current:{pendingInput:text(w.pendingUser||w.pendingDirectUser||work&&work.recovery&&work.recovery.text,null,'current.pendingInput'),\n" +
        "        recognizedInput:text(recognized,null,'current.recognizedInput'),recognizedInterim:text(w._manualSpeechInterim,null,'current.recognizedInterim'),\n" +
        "        lastDeliveredReply:text(w.lastDeliveredReply,null,'current.lastDeliveredReply'),lastDeliveredReplyAvailable:typeof w.lastDeliveredReply==='string',\n" +
        "        lastWorkingAnswer:text(traces.length&&traces[traces.length-1].a,null,'current.lastWorkingAnswer'),\n" +
        "        readableReply:text(say&&say.textContent,null,'current.readableReply'),queuedReply:text(w._sayQ&&w._sayQ.t,null,'current.queuedReply'),\n" +
        "        creatureSession:pick(creatureSession,['phase','reason','owned','localOwned','generation','expiresAt','revision'],'current.creatureSession'),\n" +
        "        request:{active:!!work,id:work&&Number(work.id)||0,kind:text(work&&work.kind,40,'current.request.kind'),phase:work?(work.cancelled?'cancelled':work.superseded?'superseded':work.claimed?'claimed':'pending'):'idle',\n" +
        "          responseText:text(work&&work.responseText,null,'current.request.responseText'),photoMemoryAttempted:!!(work&&work.photoMemoryAttempted),\n" +
        "          normalContext:normalContext,cameraDetail:cameraDetail,cameraPending:!!w.eyePhotoPending},\n" +
        "        context:context,embodiment:embodiment,memory:memory,scenes:{lab:scene(w._labRun,soul,ownerBefore.namespace,'current.scenes.lab','lab'),sleep:scene(w._sleepRun,soul,ownerBefore.namespace,'current.scenes.sleep','sleep')},games:games,menu:menu,\n" +
        "        busy:{inFlight:!!w.inFlight,paused:!!w.paused,dreaming:!!w.dreaming,recording:!!w.recording,recognizing:recognizing,\n" +
        "          speechBusy:Number(w._speechBusy||w.speechRecognitionBusy)||0,speaking:!!w.speakingNow||Number(w.speakingUntil)>now,imagePending:!!w.crowBotImagePending,\n" +
        "          hidden:!!d.hidden,accessSuspended:!!w.accessInteractionSuspended},traces:rows,speech:speech,\n" +
        "        senses:{nativeBridge:!!w.CrowBotNativeSenses,cameraOn:!!w.camOn,cameraStarting:!!w.camStarting,cameraWanted:!!w.camWanted||!!w.camWantOn,\n" +
        "          webMicrophoneStream:!!w.micStream,accessSuspended:!!(sense&&sense.accessSuspended),allowed:pick(sense&&sense.allowed,['camera','microphone','motion'],'current.senses.allowed'),\n" +
        "          channels:pick(sense&&sense.channels,['voice','touch','motion','sight','light','microphone','hearing'],'current.senses.channels')},\n" +
        "        motion:{source:'app-consumed-globals',accel:vector(w.accel,['x','y','z']),linearAccel:vector(w.linearAccel,['x','y','z']),rate:vector(w.rate,['a','b','g']),\n" +
        "          motionChannelT:vector(w.motionChannelT,['gravity','linear','rotation']),motionChannelMeta:motionMeta,imuReady:!!w.imuReady,\n" +
        "          linMag:typeof w.linMag==='number'&&Number.isFinite(w.linMag)?w.linMag:null,spin:typeof w.spin==='number'&&Number.isFinite(w.spin)?w.spin:null,\n" +
        "          ori:Object.assign(vector(w.ori,['a','b','g','compass','compassAccuracy','eventTimestamp','receivedAt']),pick(w.ori,['source','absolute'],'current.motion.ori')),\n" +
        "          motionInterval:typeof w.motionInterval==='number'?w.motionInterval:null,motionEventTimestamp:typeof w.motionEventTimestamp==='number'?w.motionEventTimestamp:null,\n" +
        "          orientationEventTimestamp:typeof w.orientationEventTimestamp==='number'?w.orientationEventTimestamp:null}}};\n" +
        "    var ownerAfter=owner();\n" +
        "    if(ownerBefore.brain!==ownerAfter.brain||ownerBefore.live!==ownerAfter.live||ownerBefore.creatureId!==ownerAfter.creatureId||ownerBefore.account!==ownerAfter.account||ownerBefore.namespace!==ownerAfter.namespace||ownerAfter.transition||d.hidden)return fail('stale','owner_changed');\n" +
        "    function field(path,value){var keys=path.split('.'),target=result;for(var k=0;k<keys.length-1;k++){target=target&&target[keys[k]];if(!target)return null;}\n" +
        "      if(arguments.length===2){target[keys[keys.length-1]]=value;return value;}return target[keys[keys.length-1]];}\n" +
        "    function priority(path){return path==='current.pendingInput'||path==='current.lastDeliveredReply'||path==='current.readableReply'&&!result.current.lastDeliveredReplyAvailable?0:path.indexOf('current.traces.')===0||path==='current.lastWorkingAnswer'?2:path.indexOf('current.')===0?1:3;}\n" +
        "    function serialized(){return JSON.stringify(result);}\n" +
        "    var encoder=new TextEncoder(),output=serialized(),limit=520000,size=encoder.encode(output).byteLength;\n" +
        "    if(size>limit&&events.length){events.length=0;Object.keys(bounds).forEach(function(key){if(key.indexOf('events.')===0)delete bounds[key];});\n" +
        "      result.cursor.returned=0;result.cursor.truncated=true;result.cursor.nextEventId=effectiveAfter;output=serialized();size=encoder.encode(output).byteLength;}\n" +
        "    // At most four group passes; never repeatedly serialize the whole\n" +
        "    // archive or payload for every individual event/text character.\n" +
        "    for(var group=3;size>limit&&group>=0;group--){\n" +
        "      var choices=Object.keys(bounds).filter(function(key){return priority(key)===group&&typeof field(key)==='string'&&field(key).length>0;});\n" +
        "      var bytes=choices.reduce(function(total,key){return total+encoder.encode(JSON.stringify(field(key))).byteLength;},0);\n" +
        "      var fraction=Math.max(0,1-(size-limit+2048)/Math.max(1,bytes));\n" +
        "      choices.forEach(function(key){var value=field(key),shortened=value.slice(0,Math.floor(value.length*fraction));if(shortened===value)return;\n" +
        "        field(key,shortened);bounds[key].returnedLength=shortened.length;bounds[key].truncated=true;});output=serialized();size=encoder.encode(output).byteLength;}\n" +
        "    return size>limit?fail('unavailable','response_limit'):output;\n" +
        "  }catch(ignored){return fail('unavailable','snapshot_failed');}\n" +
        "})\n";

    /**
     * Returns a complete JavaScript expression: the fixed SNAPSHOT_FUNCTION text invoked at once
     * with the cursor. For example, script(42, "s1") ends in "})\n(42,\"s1\")". The id is written
     * as a decimal literal and the epoch inside double quotes, which is why both are checked
     * first. The epoch pattern admits only letters, digits, '_' and '-', so it cannot close the
     * string literal. When evaluated, the function yields one JSON string. Errors thrown in its
     * main body are caught and become an ok:false object with code unavailable and reason
     * snapshot_failed.
     */
    static String script(long afterEventId, String afterEpoch) {
        // The cursor must have an id in 0..2^53−1 and a non-null epoch of 0 to 64 characters from
        // [A-Za-z0-9_-]. String.matches tests the whole string, so a valid prefix followed by a
        // quote still fails. An empty epoch passes this check. In the script an empty string is
        // falsy, so the epoch comparison is skipped, and only an id beyond the latest retained
        // event can force a reset.
        if (afterEventId < 0 || afterEventId > MAX_EVENT_ID
                || afterEpoch == null || !afterEpoch.matches("[A-Za-z0-9_-]{0,64}")) {
            // This is thrown from script() before anything is posted. capture() calls script()
            // outside its try block, so this exception reaches capture's caller instead of being
            // folded into a failure Result.
            throw new IllegalArgumentException("invalid_cursor");
        }
        // Inside the script, the cursor drives paging. Events with positive safe-integer ids are
        // sorted by id. A reset happens when a non-empty afterEpoch differs from report.session or
        // afterEventId exceeds the latest id; paging then restarts from 0. gap is set on reset or
        // when the oldest id is past effectiveAfter+1. Example: after=10 with ids 15..40 gives no
        // reset, gap reason 'retention' and pending 15..40. after=50 with latest 40 gives reason
        // 'cursor_ahead'. At most 256 events and 100000 serialized characters are returned.
        // nextEventId is the last returned id, or effectiveAfter if none.
        return SNAPSHOT_FUNCTION + "(" + afterEventId + ",\"" + afterEpoch + "\")";
    }

    /**
     * Returns true for exactly three uid values, 0, 1000 and 2000, compared literally. Every other
     * value, including any negative uid, yields false. No lookup or state is involved, so the
     * answer depends only on the argument.
     */
    static boolean allowedCaller(int uid) {
        return uid == 0 || uid == 1000 || uid == 2000;
    }

    /**
     * Runs the snapshot on the host's dispatcher and blocks the caller until one outcome is
     * recorded. The outcome is the callback's Result, a failure when evaluate throws, a refused or
     * throwing post, the timeout, or an interrupt. Every path goes through Pending.complete, and
     * the first call wins, so the returned Result is not null. After a true await, a completion
     * has already stored it. After a timed-out await, complete() either stores the timeout failure
     * or finds a racing callback's result already set.
     */
    static Result capture(Host host, long afterEventId, String afterEpoch, long timeoutMs) {
        // The script is built on the calling thread, before the try. A bad cursor therefore throws
        // to the caller at once, and the posted lambda captures a finished string.
        final String script = script(afterEventId, afterEpoch);
        // Shared by this thread, the dispatcher thread running the posted task, and whatever
        // thread calls the evaluation callback. Its latch is the handoff back to this thread.
        final Pending pending = new Pending();
        // The try covers both posting and waiting. An interrupt during await and a runtime
        // exception from post() each become a failure Result instead of propagating.
        try {
            // post() reports acceptance through its return value, handled below. The task may run
            // later on another thread, possibly after capture() has already returned a timeout
            // failure.
            boolean posted = host.post(() -> {
                // If a completion has already been recorded, usually the timeout, the task skips
                // evaluation so the script is not run for a result that would be discarded. This
                // check is not atomic with evaluate(), so a timeout can still land while the
                // script runs; the later callback is then ignored by complete().
                if (pending.finished.get()) return;
                try {
                    // pending::complete is the callback, and evaluate may call it later and from
                    // another thread. When run, the script first fails as stale if the document is
                    // hidden or the account is mid-transition. It then takes an owner fingerprint:
                    // brain object, live creature, creature id, account tuple and storage
                    // namespace. After collecting everything, it takes the fingerprint again and
                    // returns stale/owner_changed if any part differs, a transition began, or the
                    // page became hidden.
                    host.evaluate(script, pending::complete);
                } catch (RuntimeException ignored) {
                    // Only exceptions thrown synchronously by evaluate() land here; a failure
                    // reported later through the callback does not. If the callback ran before the
                    // throw, this completion is ignored and the callback's result stands.
                    pending.complete(Result.failure("unavailable", "evaluation_failed"));
                }
            });
            // A refused post completes the holder at once, which counts the latch down. The await
            // below then returns immediately instead of waiting the full timeout.
            if (!posted) pending.complete(Result.failure("unavailable", "dispatcher_unavailable"));
            // await returns false only when the time elapsed with the latch still up; true means
            // some complete() already ran. A timeoutMs of zero or less makes this a non-blocking
            // check of the latch's current state.
            if (!pending.done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                // A callback can complete between the elapsed await and this call. complete() then
                // keeps the callback's result, so a barely late success is still returned. Any
                // callback after this call is dropped.
                pending.complete(Result.failure("timeout", "evaluation_timeout"));
            }
        } catch (InterruptedException ignored) {
            // await clears the thread's interrupt flag when it throws; setting it again lets code
            // further up the stack still see the interruption.
            Thread.currentThread().interrupt();
            // This records the failure only if nothing completed first. The posted task may still
            // run afterwards, but its finished check then skips evaluation.
            pending.complete(Result.failure("unavailable", "interrupted"));
        } catch (RuntimeException ignored) {
            // Catches a RuntimeException thrown by host.post() and reports it the same way as a
            // post that returned false.
            pending.complete(Result.failure("unavailable", "dispatcher_unavailable"));
        }
        // Read after the latch was released or after a complete() call on this thread, so the
        // volatile field holds the winning Result. A null from the callback was already replaced
        // by an empty_result failure.
        return pending.result;
    }

    /**
     * Separates where the script runs from the waiting logic. post() hands work to a dispatcher,
     * and evaluate() runs script text and reports back. capture() calls evaluate() only from
     * inside a posted task, so an implementation may rely on evaluate running on the dispatcher's
     * thread.
     */
    interface Host {
        /**
         * A false return is treated as dispatcher_unavailable and releases the waiting caller
         * without any delay.
         */
        boolean post(Runnable task);
        /**
         * capture() keeps the first Result passed to the callback. Later calls, and calls after a
         * timeout or interrupt failure, have no effect, and a null Result becomes an empty_result
         * failure.
         */
        void evaluate(String script, Consumer<Result> callback);
    }

    /**
     * Immutable outcome holder. success() fills value and nativeState and leaves code and reason
     * null. failure() fills code and reason and leaves value and nativeState null. The private
     * constructor keeps other combinations from being built outside these two factories.
     */
    static final class Result {
        /**
         * On success this holds the script's JSON text: schema, ok:true, fresh:true, capturedAtMs,
         * epoch, cursor, doctor, events, textBounds and current. doctor carries selected report
         * fields, up to 16 issues and per-component cached states. current holds input and reply
         * texts, the last 16 working traces, request and camera details, cached context and memory
         * figures, and the body snapshot. It also holds lab and sleep scene state, game, menu and
         * busy flags, speech, senses and motion readings. Failures inside the script also arrive
         * here, as ok:false JSON with an error object.
         */
        final String value;
        /**
         * Passed through from success() without being checked or read anywhere in this class;
         * failure results carry null here.
         */
        final String nativeState;
        /**
         * Java-side codes are 'unavailable' and 'timeout'. The script's own failures use 'stale'
         * and 'unavailable', but they come back inside the JSON value, not in this field, because
         * nothing here parses the script output.
         */
        final String code;
        /**
         * Java-side reasons are evaluation_failed, dispatcher_unavailable, evaluation_timeout,
         * interrupted, empty_result and response_limit. The script reports background,
         * account_transition, owner_changed, diagnostics_unavailable, response_limit and
         * snapshot_failed in its JSON error object.
         */
        final String reason;

        /**
         * Private, so every instance comes from success(), with its size check, or from failure().
         */
        private Result(String value, String nativeState, String code, String reason) {
            this.value = value;
            this.nativeState = nativeState;
            this.code = code;
            this.reason = reason;
        }

        /**
         * Wraps an evaluation result. This is the only path that checks the text before it reaches
         * capture's caller.
         */
        static Result success(String value, String nativeState) {
            // A null value covers a callback that reports success with no text. The limit counts
            // UTF-16 chars, not bytes. Script output within its 520000-byte target has at most
            // 520000 chars, because each char needs at least one UTF-8 byte, so such output passes
            // this check.
            if (value == null || value.length() > 1048576) {
                // The script reaches the same outcome itself after trying to shrink its output.
                // Above 520000 UTF-8 bytes, it first drops every event and its bounds. It then
                // trims strings group by group: priority 3 (fields outside current, such as
                // doctor), 2 (traces and lastWorkingAnswer), 1 (other current fields) and 0
                // (pending input, delivered reply, and readable reply when none was delivered).
                // Each string in a group is cut to the same fraction. For 530000 bytes against a
                // 50000-byte group, 1 − (10000 + 2048) / 50000 ≈ 0.759, so a 1000-character string
                // keeps 759.
                return failure("unavailable", "response_limit");
            }
            // code and reason stay null, which is how a success Result is told apart from a
            // failure.
            return new Result(value, nativeState, null, null);
        }

        /**
         * Performs no checks; the callers shown pass fixed code and reason pairs. value and
         * nativeState are left null.
         */
        static Result failure(String code, String reason) {
            return new Result(null, null, code, reason);
        }
    }

    /**
     * One-shot completion holder shared by capture's thread, the posted task and the evaluation
     * callback. The first complete() stores its Result and releases the latch. Every later call
     * returns without effect, so a result arriving after the timeout failure never replaces it.
     */
    private static final class Pending {
        /**
         * Count of one, counted down only by the first complete(); capture() waits on it with the
         * caller's timeout.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Read without the lock by the posted task as an early exit, and written only inside
         * synchronized complete().
         */
        final AtomicBoolean finished = new AtomicBoolean();
        /**
         * volatile, so capture's thread sees a value written by the callback's thread. It is also
         * published by the latch countdown that follows the write.
         */
        volatile Result result;

        /**
         * synchronized makes the check and the three writes one atomic step across the callback
         * thread, the dispatcher thread and capture's thread. Without it, two racing completions
         * could both pass the finished check.
         */
        synchronized void complete(Result result) {
            // A duplicate call, whether a second callback, a late callback after the timeout, or a
            // timeout after a result, is silently ignored here.
            if (finished.get()) return;
            // A null Result from the host callback is replaced here, so readers of the result
            // field never see null once finished is set.
            this.result = result == null ? Result.failure("unavailable", "empty_result") : result;
            // finished is set after result is stored and before the latch opens. Whoever the latch
            // releases, or whoever sees finished as true, therefore finds the result already in
            // place.
            finished.set(true);
            // Releases capture's await. If this happens before await is called, await returns true
            // at once.
            done.countDown();
        }
    }
}

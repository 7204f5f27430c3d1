/*
 * Bridges a web page's JSON reminder commands to a NativeReminderController and to Android
 * notifications, alarms and preference storage. Messages reach receive, are filtered by origin,
 * frame, request id, scope and a per-page sequence number, and are then dispatched under LOCK
 * either to the controller or handled directly. Answers go back as JSON through the replies
 * callback. The controller reaches Android only through the Host built by host, which keeps
 * reminder state as JSON in one private preferences file, schedules broadcast alarms and posts
 * notifications. Tapping a routine notification leads to recordLaunch, whose one-day launch record
 * status reports, consume-launch retires and applyRoutinePresentation uses once for the lock
 * screen.
 */
package games.crowbot.client;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one activity and one page origin, and close stops it answering. The static
 * helpers work from any Context, so alarm and launch code can run without an instance.
 */
final class AndroidNotifications {
  static final String BRIDGE = "CrowBotNotificationsAndroid";
  static final String ACTION = "games.crowbot.client.REMINDER";
  /**
   * Static monitor that serializes controller calls, command dispatch, launch recording and
   * lock-screen presentation, since they all read and rewrite the same preference entries.
   */
  static final Object LOCK = new Object();
  /**
   * Single private preferences file holding the reminder state, the device id, the armed-alarm
   * list, the launch record and the consumed_* markers.
   */
  private static final String STORE = "crowbot_notifications_v1";
  private static final String STATE = "state";
  private static final String LAUNCH = "routineLaunch";
  /**
   * Static weak reference to the most recently constructed activity. foreground reads it to skip
   * or tone down alerts while that activity is resumed, and the weak reference lets a finished
   * activity be collected.
   */
  private static WeakReference<androidx.activity.ComponentActivity> currentActivity = new WeakReference<>(null);
  private final NativeReminderController controller;
  private final ActivityResultLauncher<String> permissionLauncher;
  private final androidx.activity.ComponentActivity activity;
  private final BooleanSupplier active;
  private final String origin;
  private final LongSupplier generation;
  private final java.util.function.BooleanSupplier admission;
  /**
   * Controller callback waiting on the runtime permission dialog. At most one is held, and
   * permissionResult keeps the dialog outcome until resume hands it over.
   */
  private Consumer<Boolean> permissionReply;
  private Boolean permissionResult;
  private boolean closed;
  /**
   * Page generation that the sequence counter belongs to; starting at -1 makes the first command
   * reset lastSequence to 0.
   */
  private long commandPage = -1;
  /**
   * Highest sequence number accepted within the current page generation.
   */
  private long lastSequence;
  AndroidNotifications(
      androidx.activity.ComponentActivity owner,
      String page,
      BooleanSupplier enabled,
      java.util.function.BooleanSupplier ready,
      LongSupplier ownerGeneration) {
    activity = owner; origin = page; active = enabled; generation = ownerGeneration; admission = ready;
    // Channels are created on every construction, so notifications can be posted before any
    // command arrives.
    currentActivity = new WeakReference<>(owner); channels(owner);
    // The permission result is only stored here and is delivered by resume, which checks closed
    // and active first.
    permissionLauncher = owner.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
      permissionResult = granted; resume();
    });
    // The Host's active check also consults closed, so the controller treats this instance as
    // inactive after close.
    controller = new NativeReminderController(host(owner, () -> !closed && enabled.getAsBoolean(), ownerGeneration, reply -> {
      // Below API 33, or with POST_NOTIFICATIONS already granted, the answer is true at once.
      // While one request is outstanding, a second caller gets false rather than a second dialog.
      // Otherwise the reply is parked and the system dialog is launched.
      if (android.os.Build.VERSION.SDK_INT < 33
          || owner.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
              == android.content.pm.PackageManager.PERMISSION_GRANTED) reply.accept(true);
      else if (permissionReply != null) reply.accept(false);
      else { permissionReply = reply; permissionResult = null;
        permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS); }
    }));
  }
  /**
   * Runs when the activity resumes and after the permission dialog returns. It restores controller
   * state under LOCK, then delivers any finished permission result.
   */
  void resume() {
    if (!closed && active.getAsBoolean()) synchronized (LOCK) { controller.restore(); }
    if (!closed && permissionReply != null && permissionResult != null && active.getAsBoolean()) {
      // Both fields are cleared before the reply runs, so a reply that starts another request or
      // calls resume cannot receive the same result twice.
      var reply = permissionReply; var granted = permissionResult; permissionReply = null;
      permissionResult = null; reply.accept(granted);
    }
  }
  /**
   * Drops a waiting permission callback without answering it; after this, receive and resume do
   * nothing.
   */
  void close() { closed = true; permissionReply = null; permissionResult = null; }
  void receive(String messageOrigin, boolean mainFrame, String payload, Consumer<String> replies) {
    // Messages that fail these checks are dropped with no reply at all. The same holds for a bad
    // requestId or version below, because the error reply needs a valid requestId to address.
    if (closed || !mainFrame || !origin.equals(messageOrigin) || !active.getAsBoolean()
        || payload == null || payload.length() > 4096) return;
    String id = "";
    try {
      var message = new JSONObject(payload); id = message.optString("requestId", "");
      // The version must be the JSON integer 1; 1.0 or "1" fail the instanceof test.
      if (!id.matches("[A-Za-z0-9_-]{8,80}") || !(message.opt("v") instanceof Integer value)
          || value != 1) return;
      String action = message.getString("action"); String scope = message.getString("scope");
      // Scope must be exactly 64 lowercase hex characters. From here on, a failure produces an
      // error reply because id is already set.
      if (!scope.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("invalid_scope");
      long pageGeneration = generation.getAsLong();
      // The counter restarts per page generation, so a reloaded page may begin again at 1, while a
      // replayed command within the same generation is rejected.
      if (commandPage != pageGeneration) { commandPage = pageGeneration; lastSequence = 0; }
      // The upper bound is 2^53 − 1, the largest integer a JavaScript number holds exactly.
      // Example: after sequence 5 has been accepted, a message with 5 or 3 fails as stale_command
      // and 6 is accepted.
      long sequence = whole(message, "sequence", 1, 9_007_199_254_740_991L);
      if (sequence <= lastSequence) throw new IllegalArgumentException("stale_command");
      // The sequence is consumed before the action runs, so a command that fails later still
      // cannot be replayed.
      lastSequence = sequence;
      // These actions change state or leave the page, so they wait until admission reports ready.
      // status, revoke, revoke-account, bind, bind-creature and exit-app are not gated.
      if (List.of("configure", "permission", "update", "settings",
          "alarm-settings", "fullscreen-settings", "consume-launch", "exit").contains(action)
          && !admission.getAsBoolean()) {
        throw new IllegalStateException("account_handoff_pending");
      }
      // Generation captured for the reply closure. A reply that arrives after the page changed
      // generation, as a delayed permission answer may, is discarded.
      long replyGeneration = generation.getAsLong();
      String responseId = id; Consumer<Boolean> reply = ok -> {
        if (!active.getAsBoolean() || replyGeneration != generation.getAsLong()) return;
        // Every success reply is a full status snapshot plus requestId and ok. If building it
        // throws, the exception is swallowed and no reply is sent.
        try { replies.accept(status(scope).put("requestId", responseId).put("ok", ok).toString()); }
        catch (Exception ignored) {}
      };
      synchronized (LOCK) {
        switch (action) {
          case "status" -> reply.accept(true);
          case "revoke" -> reply.accept(controller.revoke(scope));
          case "revoke-account" -> reply.accept(controller.revokeAccount(scope));
          case "bind" -> reply.accept(controller.bindAccount(scope));
          case "bind-creature" -> reply.accept(controller.bindCreature(message.getString("accountScope"), scope));
          case "update" -> reply.accept(controller.updateAvailable(
              scope, message.getString("id")));
          case "consume-launch" -> {
            // Only the current stored owner, matching both scope and accountScope, may consume a
            // launch.
            requireOwner(scope, message);
            var record = launch(activity, scope);
            // Succeeds only if a valid launch record exists and its id, token and phase all match.
            // The consumed_<kind>_<phase> marker and the removal of the record are written in one
            // commit, and ok is false if that commit fails. Once the marker holds the token,
            // launch and recordLaunch reject that reminder phase.
            reply.accept(record != null
                && record.getString("id").equals(message.getString("id"))
                && record.getString("token").equals(message.getString("token"))
                && record.getString("phase").equals(message.getString("phase"))
                && activity.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                    .putString("consumed_" + record.getString("kind") + "_"
                        + record.getString("phase"), record.getString("token"))
                    .remove(LAUNCH).commit());
          }
          case "exit" -> {
            // The reply is sent before finishing, so the page receives ok before the task
            // disappears.
            requireOwner(scope, message); reply.accept(true);
            activity.finishAndRemoveTask();
          }
          // parseConfig validates the schedule and throws on any bad field, which turns the
          // command into an error reply.
          case "configure" -> reply.accept(controller.configure(parseConfig(
              scope, message.getString("accountScope"), message.getJSONObject("schedule"))));
          case "alarm-settings" -> {
            // The exact-alarm settings page (API 31+) and the full-screen-intent page (API 34+)
            // open only when the stored owner has a mode set to alarm. On older releases nothing
            // opens, but the reply is still true.
            requireAlarmOwner(scope, message);
            if (android.os.Build.VERSION.SDK_INT >= 31) activity.startActivity(new Intent(
                android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                android.net.Uri.parse("package:" + activity.getPackageName())));
            reply.accept(true);
          }
          case "fullscreen-settings" -> {
            requireAlarmOwner(scope, message);
            if (android.os.Build.VERSION.SDK_INT >= 34) activity.startActivity(new Intent(
                android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                android.net.Uri.parse("package:" + activity.getPackageName())));
            reply.accept(true);
          }
          // The controller answers through reply later, possibly after the permission dialog; this
          // is why reply rechecks the generation.
          case "permission" -> controller.permission(scope, reply);
          case "settings" -> {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            reply.accept(true);
          }
          case "exit-app" -> {
            // exit-app takes the all-zero scope instead of a real one and answers with a short
            // object rather than a status snapshot.
            if (!scope.equals("0".repeat(64))) throw new IllegalArgumentException("invalid_app_scope");
            if (!closed && active.getAsBoolean() && replyGeneration == generation.getAsLong()) {
              replies.accept(new JSONObject().put("v", 1)
                  .put("requestId", id).put("ok", true)
                  .put("supportsAppExit", true).toString());
              // Checked again after replying, so a close or a generation change during the reply
              // prevents finishing the task.
              if (!closed && active.getAsBoolean() && replyGeneration == generation.getAsLong()) {
                activity.finishAndRemoveTask();
              }
            }
          }
          default -> throw new IllegalArgumentException("invalid_action");
        }
      }
    } catch (Exception ignored) {
      if (!id.isEmpty()) replies.accept("{\"v\":1,\"ok\":false,\"requestId\":"
          + JSONObject.quote(id) + ",\"error\":\"notification_request_failed\"}");
    }
  }
  /**
   * Throws stale_owner unless stored state exists and both its scope and the message's
   * accountScope match; otherwise returns that state for further checks.
   */
  private NativeReminderController.State requireOwner(String scope, JSONObject message) throws Exception {
    var current = load(activity);
    if (current == null || !current.config().scope().equals(scope)
        || !current.config().accountScope().equals(message.getString("accountScope"))) {
      throw new IllegalArgumentException("stale_owner");
    }
    return current;
  }
  /**
   * Also requires sleepMode or wakeMode to be alarm.
   */
  private void requireAlarmOwner(String scope, JSONObject message) throws Exception {
    var config = requireOwner(scope, message).config();
    if (!config.sleepMode().equals("alarm") && !config.wakeMode().equals("alarm")) {
      throw new IllegalArgumentException("alarm_not_selected");
    }
  }
  /**
   * Builds the reply body. pending and routineLaunch depend on scope, while the permission and
   * channel fields describe the whole app.
   */
  private JSONObject status(String scope) throws Exception {
    var preferences = activity.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    String device = preferences.getString("device", "");
    // The device id is created once and persisted. If the commit fails, the whole command fails
    // instead of reporting the id, so the page never sees an id that would change next time.
    if (device == null || device.isEmpty()) {
      device = UUID.randomUUID().toString();
      if (!preferences.edit().putString("device", device).commit()) {
        throw new IllegalStateException("device_save_failed");
      }
    }
    var channels = new JSONObject();
    for (String category : NativeReminderPolicy.CATEGORIES) channels.put(category, allowed(activity, category));
    var response = new JSONObject().put("v", 1).put("deviceId", device)
        .put("localScheduled", true).put("remotePush", false).put("supportsAppExit", true)
        .put("permission", overallAllowed(activity) ? "granted" : "denied")
        .put("channels", channels).put("routineAlarms", new JSONObject()
            .put("supported", true).put("exactAllowed", exactAllowed(activity))
            .put("fullScreenAllowed", fullScreenAllowed(activity))
            .put("foregroundOpen", "notification").put("leadMinutes", NativeReminderPolicy.LEAD_MINUTES)
            .put("alarmChannelAllowed", allowed(activity, "routine_alarm"))
            .put("exactFallback", "inexact_notification")
            .put("fullScreenFallback", "notification"));
    // Reminders are listed only for the matching scope. The list includes those still pending plus
    // any whose due time has passed, notified or not.
    var pending = new JSONArray();
    var current = load(activity);
    if (current != null && current.config().scope().equals(scope)) {
      for (var reminder : current.reminders()) {
        if (reminder.pending() || reminder.dueAt() <= System.currentTimeMillis()) pending.put(
            new JSONObject().put("id", reminder.id()).put("kind", reminder.kind())
                .put("dueAt", reminder.dueAt()).put("targetAt", reminder.targetAt())
                .put("notified", reminder.notified()));
      }
    }
    var pendingLaunch = launch(activity, scope);
    if (pendingLaunch != null) response.put("routineLaunch", pendingLaunch);
    return response.put("pending", pending);
  }
  /**
   * Strict schedule parser shared by configure and load: unknown keys, a wrong key count,
   * non-boolean channel flags and out-of-range integers all throw.
   */
  static NativeReminderPolicy.Config parseConfig(
      String scope, String accountScope, JSONObject schedule) throws Exception {
    var schedulePermittedFields = new java.util.HashSet<>(List.of("timeZone",
        "bedtimeMinutes", "wakeMinutes", "careMinutes", "phone", "sleepCompletedAt",
        "labCompletedAt", "labDueAt", "labDueId", "sleepMode", "wakeMode"));
    for (var iterator = schedule.keys(); iterator.hasNext(); ) {
      if (!schedulePermittedFields.contains(iterator.next())) throw new IllegalArgumentException("invalid_schedule_fields");
    }
    // Eleven keys are permitted and nine are required. sleepMode and wakeMode may be absent, so
    // sizes 9 to 11 pass here, and a missing required key still fails at its getter below.
    if (schedule.length() < 9 || schedule.length() > 11) throw new IllegalArgumentException("invalid_schedule_fields");
    var phoneSource = schedule.getJSONObject("phone"); var phone = new HashMap<String, Boolean>();
    // Together with the per-category check, the phone object must hold exactly one boolean per
    // category and nothing else.
    if (phoneSource.length() != NativeReminderPolicy.CATEGORIES.size()) {
      throw new IllegalArgumentException("invalid_channels");
    }
    for (String category : NativeReminderPolicy.CATEGORIES) {
      if (!(phoneSource.get(category) instanceof Boolean)) throw new IllegalArgumentException("invalid_channel");
      phone.put(category, phoneSource.getBoolean(category));
    }
    long now = System.currentTimeMillis();
    for (String field : List.of("sleepCompletedAt", "labCompletedAt")) {
      // Completion timestamps must lie between 0 and the current time in milliseconds, a due
      // timestamp may lie later; minutes-of-day fields must be 0 to 1439.
      whole(schedule, field, 0, now);
    }
    whole(schedule, "labDueAt", 0, Long.MAX_VALUE);
    for (String field : List.of("bedtimeMinutes", "wakeMinutes", "careMinutes")) {
      whole(schedule, field, 0, 1439);
    }
    return new NativeReminderPolicy.Config(scope, accountScope,
        schedule.getString("timeZone"), schedule.getInt("bedtimeMinutes"),
        schedule.getInt("wakeMinutes"),
        schedule.getInt("careMinutes"),
        phone, schedule.getLong("sleepCompletedAt"),
        schedule.getLong("labCompletedAt"), schedule.getLong("labDueAt"),
        schedule.getString("labDueId"),
        schedule.has("sleepMode") ? schedule.getString("sleepMode")
            : phone.get("routine") ? "notify" : "off",
        schedule.has("wakeMode") ? schedule.getString("wakeMode") : "off");
  }
  /**
   * Accepts only JSON integers (Integer or Long), so 12.0 or "12" fail, and checks an inclusive
   * range. Example: bedtimeMinutes 1440 against a maximum of 1439 throws invalid_integer.
   */
  private static long whole(JSONObject source, String field, long minimum, long maximum) throws Exception {
    Object value = source.get(field);
    if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException("invalid_integer");
    long number = ((Number) value).longValue();
    if (number < minimum || number > maximum) throw new IllegalArgumentException("invalid_integer");
    return number;
  }
  /**
   * Inverse of parseConfig. It always writes sleepMode and wakeMode, so state saved once is read
   * back as phase-aware.
   */
  static JSONObject configJson(NativeReminderPolicy.Config config) throws Exception {
    return new JSONObject().put("timeZone", config.zone())
        .put("bedtimeMinutes", config.bedtime()).put("wakeMinutes", config.wake())
        .put("careMinutes", config.care()).put("phone", new JSONObject(config.phone()))
        .put("sleepCompletedAt", config.sleepCompletedAt())
        .put("labCompletedAt", config.labCompletedAt()).put("labDueAt", config.labDueAt())
        .put("labDueId", config.labDueId()).put("sleepMode", config.sleepMode())
        .put("wakeMode", config.wakeMode());
  }
  /**
   * Returns null for absent or invalid state rather than throwing, so every caller treats corrupt
   * storage as no configured reminders.
   */
  static NativeReminderController.State load(Context context) {
    try {
      String raw = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(STATE, null);
      if (raw == null) return null;
      var value = new JSONObject(raw);
      var config = parseConfig(value.getString("scope"), value.getString("accountScope"),
          value.getJSONObject("schedule"));
      var array = value.getJSONArray("reminders");
      // More than seven stored reminders makes the whole state invalid.
      if (array.length() > 7) return null;
      var reminders = new ArrayList<NativeReminderPolicy.Reminder>();
      // Because save always writes sleepMode, the shift below applies only to state stored without
      // it. Once that state is saved again, the shifted time is kept and not shifted a second
      // time. Example: dueAt 1,000,000 becomes 700,000, and a dueAt under 300,000 is clamped to 0.
      boolean phaseAware = value.getJSONObject("schedule").has("sleepMode");
      for (int index = 0; index < array.length(); index++) {
        var item = array.getJSONObject(index);
        long dueAt = item.getLong("dueAt");
        if (!phaseAware && item.getString("kind").equals("sleep")) dueAt = Math.max(0, dueAt - NativeReminderPolicy.LEAD_MILLIS); // without sleepMode, sleep reminders move five minutes earlier
        reminders.add(new NativeReminderPolicy.Reminder(
            config.scope(), item.getString("id"), item.getString("kind"),
            dueAt,
            item.getString("token"), item.getBoolean("pending"),
            item.getBoolean("notified"), item.optBoolean("targetNotified", false)));
      }
      return new NativeReminderController.State(config, reminders);
    } catch (Exception ignored) { return null; }
  }
  /**
   * Writes the state, or clears it when state is null, and returns whether it persisted. On a
   * failed commit it tries to write back the previous string.
   */
  private static boolean save(Context context, NativeReminderController.State state) {
    var preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    String previous = preferences.getString(STATE, null);
    try {
      String serialized = null;
      if (state != null) {
        var array = new JSONArray();
        for (var reminder : state.reminders()) array.put(new JSONObject()
            .put("id", reminder.id()).put("kind", reminder.kind())
            .put("dueAt", reminder.dueAt()).put("token", reminder.token())
            .put("pending", reminder.pending()).put("notified", reminder.notified())
            .put("targetNotified", reminder.targetNotified()));
        serialized = new JSONObject().put("scope", state.config().scope())
            .put("accountScope", state.config().accountScope())
            .put("schedule", configJson(state.config())).put("reminders", array).toString();
      }
      // putString with null removes the key, which is how a null state clears storage.
      var editor = preferences.edit().putString(STATE, serialized);
      // Compares against what is stored before this write. A change of owner, zone, bedtime, wake
      // time or either mode drops any pending launch record, while changes to care time, channels
      // or completion timestamps keep it.
      var existing = load(context);
      if (state == null || existing == null || !state.config().scope().equals(existing.config().scope())
          || !state.config().accountScope().equals(existing.config().accountScope())
          || !state.config().zone().equals(existing.config().zone())
          || state.config().bedtime() != existing.config().bedtime()
          || state.config().wake() != existing.config().wake()
          || !state.config().sleepMode().equals(existing.config().sleepMode())
          || !state.config().wakeMode().equals(existing.config().wakeMode())) {
        editor.remove(LAUNCH);
      }
      // Clearing the state also forgets which routine phases were consumed.
      if (state == null) editor.remove("consumed_sleep_lead").remove("consumed_sleep_target")
          .remove("consumed_wake_lead").remove("consumed_wake_target");
      if (editor.commit()) return true;
      // Best-effort restore of the previous string. Its result is ignored, and false is returned
      // either way.
      preferences.edit().putString(STATE, previous).commit();
    }
    catch (Exception ignored) {}
    return false;
  }
  /**
   * Adapter through which NativeReminderController reaches the clock, storage, permissions and
   * notification system; it holds only the Context and callbacks passed in.
   */
  static NativeReminderController.Host host(Context context, BooleanSupplier enabled,
      LongSupplier ownerGeneration, Consumer<Consumer<Boolean>> request) {
    return new NativeReminderController.Host() {
      public boolean active() { return enabled.getAsBoolean(); }
      public long pageGeneration() { return ownerGeneration.getAsLong(); }
      public long now() { return System.currentTimeMillis(); }
      public boolean permission(String channel) { return allowed(context, channel); }
      public NativeReminderController.State load() { return AndroidNotifications.load(context); }
      public boolean save(NativeReminderController.State state) {
        return AndroidNotifications.save(context, state);
      }
      public void requestPermission(Consumer<Boolean> result) { request.accept(result); }
      public boolean showTarget(NativeReminderPolicy.Reminder reminder) {
        // Returns true without posting when the app is resumed in the foreground or that target
        // phase was already consumed, so the controller counts the target as handled.
        try { return foreground() || consumed(context, reminder, true)
            || showReminder(context, reminder, true); }
        catch (SecurityException ignored) { return false; }
      }
      public boolean show(NativeReminderPolicy.Reminder reminder) {
        try { return showReminder(context, reminder); }
        catch (SecurityException ignored) { return false; }
      }
      // Cancels every recorded and untokened alarm, then any posted notification for each kind.
      // Routine alarm notifications share the kind id, so they are removed too.
      public void cancel() {
        cancelAlarms(context);
        for (String kind : List.of("sleep", "wake", "lab", "care", "updates"))
          context.getSystemService(NotificationManager.class).cancel(code(kind));
      }
      // Arms nothing without stored state. A lead alarm is armed for a reminder not yet pending or
      // notified whose channel is allowed. A target alarm is armed only for a Daily routine
      // reminder whose target is in the future and not yet notified, in alarm mode, with the
      // routine_alarm channel allowed.
      public void arm(NativeReminderPolicy.Reminder reminder) {
        NativeReminderController.State current = load();
        if (current == null) return;
        if (!reminder.pending() && !reminder.notified() && allowed(context, reminder.category()))
          schedule(context, reminder, false);
        if (reminder.dailyRoutine() && !reminder.targetNotified()
            && reminder.targetAt() > now() && NativeReminderPolicy.alarm(current.config(), reminder)
            && allowed(context, "routine_alarm")) schedule(context, reminder, true);
      }
    };
  }
  /**
   * Ids are sleep 5700, lab 5701, care 5702, updates 5703 and wake 5704; an unknown kind gives
   * 5699. Callers add 100 for the target phase, so the sleep target is 5800.
   */
  private static int code(String kind) { return 5700 + List.of("sleep", "lab", "care", "updates", "wake").indexOf(kind); }
  private static PendingIntent alarm(Context context, String kind, String id,
      String token, boolean target) {
    // The data URI embeds phase and token, so PendingIntents for different tokens stay distinct
    // and can be cancelled one by one. An empty token adds no data, which matches the untokened
    // alarms cancelled in cancelAlarms.
    Intent intent = new Intent(context, CrowBotReminderReceiver.class).setAction(ACTION)
        .putExtra("id", id).putExtra("token", token).putExtra("target", target);
    if (!token.isEmpty()) intent.setData(android.net.Uri.parse("crowbot-local://alarm/"
        + kind + "/" + (target ? "target/" : "lead/") + token));
    // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, and FLAG_IMMUTABLE
    // prevents fill-in changes to the intent.
    return PendingIntent.getBroadcast(context, code(kind) + (target ? 100 : 0),
        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  private static void schedule(Context context, NativeReminderPolicy.Reminder reminder, boolean target) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    // The fire time is at least one second from now, so a due or target time already in the past
    // fires promptly.
    long fireAt = Math.max(System.currentTimeMillis() + 1000, target ? reminder.targetAt() : reminder.dueAt());
    PendingIntent intent = alarm(context, reminder.kind(), reminder.id(), reminder.token(), target);
    // The alarm is recorded before it is set, and is not set if the record cannot be saved. This
    // keeps every live tokened alarm listed for cancelAlarms.
    if (!rememberAlarm(context, reminder, target, fireAt)) return;
    // Only target alarms are exact, and only when the app may schedule them. A SecurityException
    // falls through to the inexact call.
    if (target && exactAllowed(context)) {
      try {
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, intent);
        return;
      } catch (SecurityException ignored) {}
    }
    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, intent);
  }
  /**
   * Rewrites the armed list. It keeps entries still in the future whose token belongs to a current
   * reminder, drops any entry for the same token and phase, then appends this one. Example:
   * re-arming a lead replaces its old entry, and an expired entry for another reminder is dropped.
   */
  private static boolean rememberAlarm(Context context, NativeReminderPolicy.Reminder reminder,
      boolean target, long fireAt) {
    try {
      var preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
      var existing = new JSONArray(preferences.getString("armed", "[]"));
      var kept = new JSONArray(); var current = load(context);
      // Without stored state nothing is recorded, so schedule does not arm.
      if (current == null) return false;
      for (int index = 0; index < existing.length(); index++) {
        var item = existing.getJSONObject(index);
        if (item.getLong("due") > System.currentTimeMillis()
            && (!item.getString("token").equals(reminder.token()) || item.getBoolean("target") != target)
            && current.reminders().stream().anyMatch(other -> other.token().equals(item.optString("token"))))
          kept.put(item);
      }
      kept.put(new JSONObject().put("kind", reminder.kind()).put("id", reminder.id())
          .put("token", reminder.token()).put("target", target).put("due", fireAt));
      return preferences.edit().putString("armed", kept.toString()).commit();
    } catch (Exception ignored) { return false; }
  }
  /**
   * For each recorded entry, cancels both the alarm and the PendingIntent, then clears the list
   * and cancels untokened alarms. A parse failure skips straight to the untokened pass.
   */
  private static void cancelAlarms(Context context) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    try {
      var preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
      var armed = new JSONArray(preferences.getString("armed", "[]"));
      for (int index = 0; index < armed.length(); index++) {
        var item = armed.getJSONObject(index);
        var intent = alarm(context, item.getString("kind"), item.getString("id"),
            item.getString("token"), item.getBoolean("target"));
        manager.cancel(intent); intent.cancel();
      }
      preferences.edit().remove("armed").commit();
    } catch (Exception ignored) {}
    for (String kind : List.of("sleep", "wake", "lab", "care", "updates")) {    // also cancel alarms registered without a token
      for (boolean target : new boolean[] {false, true})
        manager.cancel(alarm(context, kind, "", "", target));
    }
  }
  /**
   * Creates one default-importance channel per category plus a high-importance alarm channel with
   * the alarm ringtone. Re-creating an existing channel keeps the user's importance and sound
   * choices.
   */
  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    String[] names = {"Lab and Sleep", "Care and attention", "Community and trades", "Updates", "Support"};
    // names is paired with CATEGORIES by index, so more than five categories would index past the
    // array.
    for (int index = 0; index < NativeReminderPolicy.CATEGORIES.size(); index++) {
      var channel = new NotificationChannel("crowbot_" + NativeReminderPolicy.CATEGORIES.get(index),
          names[index], NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription("Optional CrowBot notifications; change each category in CrowBot Settings.");
      manager.createNotificationChannel(channel);
    }
    var alarmChannel = new NotificationChannel("crowbot_routine_alarm",
        "Daily routine alarms", NotificationManager.IMPORTANCE_HIGH);
    alarmChannel.setDescription("Only for Daily routine Sleep or Wake explicitly set to Alarm. Android controls sound and full-screen access.");
    alarmChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
        new android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    manager.createNotificationChannel(alarmChannel);
  }
  /**
   * False when notifications are off overall, when the channel crowbot_<category> does not exist,
   * or when the user set its importance to none.
   */
  static boolean allowed(Context context, String category) {
    if (!overallAllowed(context)) return false;
    var channel = context.getSystemService(NotificationManager.class)
        .getNotificationChannel("crowbot_" + category);
    return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }
  /**
   * Below API 33 only the app-wide notification switch matters.
   */
  private static boolean overallAllowed(Context context) {
    return (android.os.Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }
  static boolean exactAllowed(Context context) {
    return android.os.Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
  }
  static boolean fullScreenAllowed(Context context) {
    return android.os.Build.VERSION.SDK_INT < 34
        || context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
  }
  /**
   * True only while the last constructed activity still exists and is resumed.
   */
  private static boolean foreground() {
    var current = currentActivity.get();
    return current != null && current.getLifecycle().getCurrentState()
        .isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
  }
  /**
   * A phase is consumed when consumed_<kind>_<lead|target> holds this reminder's token, so a
   * reminder with a new token is not affected.
   */
  private static boolean consumed(Context context,
      NativeReminderPolicy.Reminder reminder, boolean target) {
    return reminder.token().equals(context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        .getString("consumed_" + reminder.kind() + "_" + (target ? "target" : "lead"), null));
  }
  private static boolean showReminder(Context context, NativeReminderPolicy.Reminder reminder) {
    return showReminder(context, reminder, false);
  }
  /**
   * Posts nothing without the permission, a stored state with a matching scope and an allowed
   * channel; each guard returns false so the caller sees the failure. Target notifications use the
   * routine_alarm channel.
   */
  private static boolean showReminder(Context context,
      NativeReminderPolicy.Reminder reminder, boolean target) {
    if (android.os.Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
    NativeReminderController.State current = load(context);
    if (current == null || !current.config().scope().equals(reminder.scope())) return false;
    String category = target ? "routine_alarm" : reminder.category();
    if (!allowed(context, category)) return false;
    boolean explicitAlarm = target
        && NativeReminderPolicy.alarm(current.config(), reminder);
    // late means the target time has passed, so a lead shown after it drops the five-minute
    // wording.
    boolean late = reminder.targetAt() <= System.currentTimeMillis();
    // Example: a sleep lead shown before targetAt reads "CrowBot bedtime in 5 minutes", the same
    // lead shown after targetAt reads "CrowBot bedtime reminder", and the target reads "CrowBot
    // bedtime".
    String title = reminder.kind().equals("sleep") ? target ? "CrowBot bedtime" : late
        ? "CrowBot bedtime reminder" : "CrowBot bedtime in 5 minutes"
        : reminder.kind().equals("wake") ? target ? "CrowBot wake time" : late
        ? "CrowBot wake reminder" : "CrowBot wake time in 5 minutes"
        : reminder.kind().equals("lab") ? "CrowBot Lab is ready"
        : reminder.kind().equals("updates") ? "A CrowBot update is available" : "Time to check on your crow";
    String text = reminder.dailyRoutine()
        ? "Open CrowBot for your Daily routine. Android controls delivery; this reminder does not complete creature work."
        : reminder.kind().equals("care") ? "Open CrowBot when you want to spend time together."
        : reminder.kind().equals("updates") ? "Open CrowBot Settings to review the update. Nothing has been installed automatically."
        : "Open CrowBot to run the pending local work. This reminder has not completed it.";
    // Alarm-mode targets tell the user when exact timing or full-screen display has been denied.
    if (target && explicitAlarm && !exactAllowed(context)) {
      text += " Exact alarm access is off; timing may be delayed.";
    }
    if (target && explicitAlarm && !fullScreenAllowed(context)) {
      text += " Full-screen access is off; tap this notification to open.";
    }
    // Routine reminders open CrowBotRoutineActivity with the identifiers recordLaunch checks, and
    // the data URI keeps lead and target PendingIntents distinct. Other kinds open the normal
    // launcher activity; if there is none, nothing is posted.
    Intent launch = reminder.dailyRoutine()
        ? new Intent(context, CrowBotRoutineActivity.class)
        .setAction("games.crowbot.client.ROUTINE_OPEN")
        .setData(android.net.Uri.parse("crowbot-local://routine/"
            + (target ? "target/" : "lead/") + reminder.token()))
        .putExtra("target", target)
        .putExtra("id", reminder.id()).putExtra("token", reminder.token())
        .putExtra("scope", reminder.scope())
        .putExtra("accountScope", current.config().accountScope())
        : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launch == null) return false;
    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent opened = PendingIntent.getActivity(context, code(reminder.kind())
        + (target ? 100 : 0), launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    var builder = new Notification.Builder(context, "crowbot_" + category)
        .setSmallIcon(R.drawable.crowbot_icon).setContentTitle(title)
        .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
        .setContentIntent(opened).setAutoCancel(true).setOnlyAlertOnce(false)
        .setVisibility(Notification.VISIBILITY_PRIVATE);
    // Only explicit alarm targets get the alarm category and maximum priority. Full screen is
    // requested only when allowed and the app is not already resumed.
    if (target && explicitAlarm) {
      builder.setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX);
      if (fullScreenAllowed(context) && !foreground()) {
        builder.setFullScreenIntent(opened, true);
      }
    }
    Notification built = builder.build();
    // The notification id is per kind without the target offset, so a target replaces the lead
    // notification of its kind.
    context.getSystemService(NotificationManager.class).notify(code(reminder.kind()), built);
    return true;
  }
  /**
   * Checks an intent from a routine notification against stored state under LOCK and, if it
   * matches, stores the launch record. Returns whether that record was committed.
   */
  static boolean recordLaunch(Context context, Intent intent) {
    synchronized (LOCK) {
      try {
        var current = load(context);
        if (current == null || !current.config().scope().equals(intent.getStringExtra("scope"))
            || !current.config().accountScope().equals(intent.getStringExtra("accountScope"))) {
          return false;
        }
        var reminder = current.reminders().stream()
            .filter(item -> item.dailyRoutine()
                && item.pending()
                && item.id().equals(intent.getStringExtra("id"))
                && item.token().equals(intent.getStringExtra("token")))
            .findFirst().orElse(null);
        boolean target = intent.getBooleanExtra("target", false);
        // Rejected when the reminder is unknown, not pending, disabled, no longer matching the
        // routine, already consumed for this phase or not yet due. A target launch also needs
        // alarm mode and a passed target time.
        if (reminder == null || !NativeReminderPolicy.enabled(current.config(), reminder.kind())
            || !NativeReminderPolicy.matchesRoutine(current.config(), reminder)
            || consumed(context, reminder, target)
            || reminder.dueAt() > System.currentTimeMillis()
            || target && (!NativeReminderPolicy.alarm(current.config(), reminder)
            || reminder.targetAt() > System.currentTimeMillis())) return false;
        // Locked means the keyguard is up or the screen is off.
        boolean locked = context.getSystemService(android.app.KeyguardManager.class).isKeyguardLocked()
            || !context.getSystemService(android.os.PowerManager.class).isInteractive();
        var record = new JSONObject().put("accountScope", current.config().accountScope())
            .put("scope", reminder.scope()).put("id", reminder.id())
            .put("kind", reminder.kind()).put("dueAt", reminder.dueAt())
            .put("targetAt", reminder.targetAt()).put("token", reminder.token())
            .put("phase", target ? "target" : "lead")
            .put("openedAt", System.currentTimeMillis())
            .put("presentLocked", locked && target && NativeReminderPolicy.alarm(
                current.config(), reminder));
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit().putString(LAUNCH, record.toString()).commit();
      } catch (Exception ignored) { return false; }
    }
  }
  /**
   * Re-checks the stored launch record against the given scope and returns a copy for the page, or
   * null when it is absent, stale or no longer valid.
   */
  private static JSONObject launch(Context context, String scope) {
    try {
      var current = load(context);
      if (current == null || !current.config().scope().equals(scope)) return null;
      var saved = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(LAUNCH, null);
      if (saved == null) return null;
      var record = new JSONObject(saved);
      // Records older than 86,400,000 ms (one day), or with openedAt in the future, are ignored.
      long age = System.currentTimeMillis() - record.getLong("openedAt");
      if (!scope.equals(record.getString("scope"))
          || !current.config().accountScope().equals(record.getString("accountScope")) 
          || age < 0 || age > 86_400_000) return null;
      var reminder = current.reminders().stream()
          .filter(item -> item.dailyRoutine()
              && item.pending()
              && item.id().equals(record.optString("id"))
              && item.token().equals(record.optString("token"))).findFirst().orElse(null);
      String phase = record.getString("phase");
      if (!phase.equals("lead") && !phase.equals("target")) return null;
      if (reminder == null || !NativeReminderPolicy.enabled(current.config(), reminder.kind())
          || !NativeReminderPolicy.matchesRoutine(current.config(), reminder)
          || consumed(context, reminder, phase.equals("target"))
          || phase.equals("target") && (!NativeReminderPolicy.alarm(current.config(), reminder)
          || reminder.targetAt() > System.currentTimeMillis())) return null;
      // openedAt and presentLocked are internal. Removing them leaves the page only identifiers,
      // times and phase, which consume-launch then echoes back.
      record.remove("openedAt");
      record.remove("presentLocked");
      return record;
    } catch (Exception ignored) { return null; }
  }
  /**
   * Sets lock-screen display for the routine activity at most once. It is allowed only if the
   * launch record is still valid, flagged presentLocked and under 30 seconds old.
   */
  static void applyRoutinePresentation(androidx.activity.ComponentActivity owner) {
    synchronized (LOCK) {
      boolean valid = false;
      try {
        var current = load(owner); var saved = owner.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .getString(LAUNCH, null); if (current != null && saved != null
            && launch(owner, current.config().scope()) != null) {
          var record = new JSONObject(saved);
          valid = record.optBoolean("presentLocked") && System.currentTimeMillis()
              - record.getLong("openedAt") < 30_000;
          // The flag is cleared whenever the record is valid, so a later recreation of the
          // activity does not show over the lock screen again.
          record.put("presentLocked", false);
          owner.getSharedPreferences(STORE, Context.MODE_PRIVATE)
              .edit().putString(LAUNCH, record.toString()).commit();
        }
      } catch (Exception ignored) {}
      // From API 27 both activity settings are set to valid each time, which also turns them off.
      // Older releases only add the window flags when valid and never remove them.
      if (Build.VERSION.SDK_INT >= 27) {
        owner.setShowWhenLocked(valid); owner.setTurnScreenOn(valid);
      } else if (valid) owner.getWindow().addFlags(android.view.WindowManager.LayoutParams
          .FLAG_SHOW_WHEN_LOCKED | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }
}

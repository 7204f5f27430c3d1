/*
 * Tests AndroidNotifications end to end through the page bridge: the page configures a bedtime
 * schedule, alarms are set for the lead and target times, and firing them posts notifications.
 * Taps on those notifications become routine launches that the page reads and consumes. Commands
 * are JSON strings with a rising sequence, posted through the App harness and answered in
 * page.replies. An alarm fires by moving the looper clock to its trigger time and sending its
 * saved PendingIntent. Other cases cover boot restore, revocation, input checks, sequence order,
 * early, stale or repeated broadcasts, and permission answers tied to one document.
 */
package games.crowbot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * Reminders and the routine launch. The app's package is instrumented so that its
 * System.currentTimeMillis is Robolectric's clock: it starts at 1970-01-01T00:00:00.100Z (UTC is
 * the schedule's zone) and moves only with the looper, so a 01:00 bedtime has its lead at 00:55.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "games.crowbot.client")
public class RemindersTest {
    /**
     * S is the scope on every command, A the account scope for configure and consume-launch. Both
     * are 64 lowercase characters, and an upper-case scope is refused.
     */
    static final String S = "c".repeat(64), A = "a".repeat(64);
    /**
     * Bedtime 60 gives a target of 60 * 60,000 = 3,600,000 ms, and the lead is five minutes
     * earlier: 3,600,000 - 300,000 = 3,300,000.
     */
    static final long LEAD = 3_300_000L, TARGET = 3_600_000L; // 00:55 and 01:00 UTC
    Application context;
    /**
     * Pre-incremented by command; tests set it to one below the number they want sent next.
     */
    int sequence;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Notification posting and exact alarms are both granted so configure can schedule and
        // notify.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** A page command with the next sequence number. */
    String command(String action, String extra) {
        // The first call sends requestId request-1 with sequence 1, and each later call adds one
        // to both.
        return "{\"v\":1,\"requestId\":\"request-" + ++sequence + "\",\"sequence\":" + sequence
                + ",\"action\":\"" + action + "\",\"scope\":\"" + S + "\"" + extra + "}";
    }

    String configure(int bedtime, String sleepMode) {
        // Only routine phone notices are on. bedtimeMinutes counts from midnight in UTC, so 60 is
        // 01:00, while 1440 is refused.
        return command("configure", ",\"accountScope\":\"" + A + "\",\"schedule\":{\"timeZone\":\"UTC\","
                + "\"bedtimeMinutes\":" + bedtime + ",\"wakeMinutes\":420,\"careMinutes\":720,"
                + "\"phone\":{\"routine\":true,\"care\":false,\"community\":false,\"updates\":false,"
                + "\"support\":false},\"sleepCompletedAt\":0,\"labCompletedAt\":0,\"labDueAt\":0,"
                + "\"labDueId\":\"\",\"sleepMode\":\"" + sleepMode + "\",\"wakeMode\":\"off\"}");
    }

    static JSONObject last(List<String> replies) throws Exception {
        return new JSONObject(replies.get(replies.size() - 1));
    }

    ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    List<Notification> posted() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    static void advanceTo(long wallMs) {
        // Never idles a negative span, so a time already passed leaves the clock where it is.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(Math.max(0, wallMs - ShadowSystem.currentTimeMillis())));
    }

    /** Android fires the next alarm at its time: the clock moves there and its broadcast goes out. */
    ShadowAlarmManager.ScheduledAlarm fireNext() throws Exception {
        // Removes the alarm from the shadow's list, so the next call returns the following alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        advanceTo(alarm.triggerAtTime);
        alarm.operation.send();
        // Lets the receiver's queued work finish before the caller checks notifications.
        App.idle();
        return alarm;
    }

    /** A broadcast already on its way when its alarm was cancelled or replaced. */
    void resend(Intent alarm) {
        context.sendBroadcast(alarm);
        App.idle();
    }

    App configured(String sleepMode) throws Exception {
        // Configures a 01:00 bedtime with the given sleep mode and fails at once unless the reply
        // is ok.
        App app = App.launch().load(App.ORIGIN + "/");
        app.page(AndroidNotifications.BRIDGE).post(configure(60, sleepMode));
        assertTrue(last(app.page(AndroidNotifications.BRIDGE).replies()).getBoolean("ok"));
        return app;
    }

    @Test
    public void configuredReminderFiresOnTimeAndBootRestoresIt() throws Exception {
        configured("notify");
        assertEquals(LEAD, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Cancels every alarm to mimic losing them across a reboot. Boot then schedules just one
        // alarm, the lead, which posts the five-minute notice.
        alarms().getScheduledAlarms().forEach(alarm -> context.getSystemService(AlarmManager.class)
                .cancel(alarm.operation));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(LEAD, fireNext().triggerAtTime);
        assertEquals("CrowBot bedtime in 5 minutes", title(posted().get(0)));
    }

    @Test
    public void aLabDueLaterIsScheduled() throws Exception {
        App app = App.launch().load(App.ORIGIN + "/");
        var page = app.page(AndroidNotifications.BRIDGE);
        // Lab due at 2 * 3,600,000 = 7,200,000 ms, two hours after midnight.
        page.post(configure(60, "notify").replace("\"labDueAt\":0,\"labDueId\":\"\"",
                "\"labDueAt\":" + 2 * TARGET + ",\"labDueId\":\"lab-1\""));
        assertTrue(last(page.replies()).getBoolean("ok"));
        assertTrue(alarms().getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime == 2 * TARGET));
    }

    @Test
    public void routineAlarmOpensTheRoutineActivityWhoseLaunchThePageConsumes() throws Exception {
        App main = configured("alarm");
        // The main activity is gone before either alarm fires, so the notice must not depend on
        // it.
        main.controller.pause().stop().destroy();
        assertEquals(LEAD, fireNext().triggerAtTime);
        assertEquals(TARGET, fireNext().triggerAtTime);
        Notification alarm = posted().get(0);
        assertEquals(List.of("CrowBot bedtime", "crowbot_routine_alarm", Notification.CATEGORY_ALARM),
                List.of(title(alarm), alarm.getChannelId(), alarm.category));
        // The notification's tap intent, later used to open the routine activity over a locked
        // screen.
        Intent open = shadowOf(alarm.contentIntent).getSavedIntent();
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        App routine = new App(CrowBotRoutineActivity.class, open).load(App.ORIGIN + "/");
        assertTrue(shadowOf(routine.activity).getShowWhenLocked());
        var page = routine.page(AndroidNotifications.BRIDGE);
        page.post(command("status", ""));
        // Status carries the pending launch. Its kind, phase and token must match the tapped
        // intent.
        JSONObject launch = last(page.replies()).getJSONObject("routineLaunch");
        assertEquals(List.of("sleep", "target", open.getStringExtra("token")), List.of(
                launch.getString("kind"), launch.getString("phase"), launch.getString("token")));
        page.post(command("consume-launch", ",\"accountScope\":\"" + A + "\",\"id\":\""
                + launch.getString("id") + "\",\"token\":\"" + launch.getString("token")
                + "\",\"phase\":\"target\""));
        assertTrue(last(page.replies()).getBoolean("ok"));
        // After consume-launch, status drops the launch, and the same tap intent is no longer
        // recorded.
        assertFalse(last(page.replies()).has("routineLaunch"));
        assertFalse(AndroidNotifications.recordLaunch(context, open));
    }

    @Test
    public void malformedForeignOrInactiveRequestsAreRefused() throws Exception {
        App app = App.launch().load(App.ORIGIN + "/");
        var page = app.page(AndroidNotifications.BRIDGE);
        // These four get no reply at all: another origin, the flag false, a requestId without the
        // request- prefix, and v as a string.
        page.post(command("status", ""), "https://elsewhere.example", true);
        page.post(command("status", ""), App.ORIGIN, false);
        page.post(command("status", "").replace("request-", "r"));
        page.post(command("status", "").replace("\"v\":1", "\"v\":\"1\""));
        assertEquals(0, page.replies().size());
        // These six each get a notification_request_failed reply: an upper-case scope, bedtime
        // 1440, an unknown sleep mode, care as a number, an extra schedule key, and a bare snooze.
        page.post(command("status", "").replace(S, S.toUpperCase()));
        page.post(configure(1440, "notify"));
        page.post(configure(60, "loud"));
        page.post(configure(60, "notify").replace("\"care\":false", "\"care\":0"));
        page.post(configure(60, "notify").replace("\"timeZone\"", "\"extra\":1,\"timeZone\""));
        page.post(command("snooze", ""));
        assertEquals(6, page.replies().size());
        for (String reply : page.replies()) {
            assertEquals("notification_request_failed", new JSONObject(reply).getString("error"));
        }
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // While paused, commands are dropped without a reply.
        app.controller.pause();
        page.post(command("status", ""));
        assertEquals(6, page.replies().size());
    }

    @Test
    public void sequenceMustRiseWithinADocumentAndRestartsWithTheNext() throws Exception {
        App app = App.launch().load(App.ORIGIN + "/");
        var page = app.page(AndroidNotifications.BRIDGE);
        // 4 is taken, 4 again and 2 are stale, a failing 5 still uses up 5, then 6 is taken.
        int[] at = {4, 4, 2, 5, 5, 6};
        for (int index = 0; index < at.length; index++) {
            // command pre-increments, so setting at - 1 sends exactly at.
            sequence = at[index] - 1;
            page.post(command(index == 3 ? "snooze" : "status", ""));
        }
        assertEquals(List.of(true, false, false, false, false, true), page.replies().stream()
                .map(reply -> reply.contains("\"ok\":true")).toList());
        // Sequence tracking is per document, so after the reload sequence 1 is taken again.
        app.load(App.ORIGIN + "/");
        sequence = 0;
        app.page(AndroidNotifications.BRIDGE).post(command("status", ""));
        assertTrue(last(app.page(AndroidNotifications.BRIDGE).replies()).getBoolean("ok"));
    }

    @Test
    public void revokedScopeCancelsAlarmsNoticesAndLaunches() throws Exception {
        App app = configured("alarm");
        var page = app.page(AndroidNotifications.BRIDGE);
        Intent target = alarms().getScheduledAlarms().stream().filter(alarm -> alarm.triggerAtTime
                == TARGET).map(alarm -> shadowOf(alarm.operation).getSavedIntent()).findFirst().get();
        fireNext();
        Intent open = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        // A revoke for a different scope fails and leaves the three remaining alarms in place.
        page.post(command("revoke", "").replace(S, "d".repeat(64)));
        assertFalse(last(page.replies()).getBoolean("ok"));
        assertEquals(3, alarms().getScheduledAlarms().size());
        page.post(command("revoke", ""));
        assertTrue(last(page.replies()).getBoolean("ok"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(posted().isEmpty());
        app.controller.pause();
        advanceTo(TARGET);
        // The target broadcast arriving after revocation posts nothing, and the earlier tap is
        // refused.
        resend(target);
        assertTrue(posted().isEmpty());
        assertFalse(AndroidNotifications.recordLaunch(context, open));
        app.controller.resume();
        page.post(configure(60, "notify"));
        // Binding a new scope right after reconfiguring leaves no alarms and an empty pending
        // list.
        page.post(command("bind", "").replace(S, "b".repeat(64)));
        assertTrue(last(page.replies()).getBoolean("ok"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, last(page.replies()).getJSONArray("pending").length());
    }

    @Test
    public void earlyStaleRepeatedAndLateDeliveries() throws Exception {
        App app = configured("notify");
        var page = app.page(AndroidNotifications.BRIDGE);
        Intent first = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        // Delivered before its time, the lead posts nothing.
        resend(first);
        assertTrue(posted().isEmpty());
        // Moving bedtime to 02:00 makes the first lead stale, even when it arrives at its own
        // time.
        page.post(configure(120, "notify"));
        advanceTo(LEAD);
        resend(first);
        assertTrue(posted().isEmpty());
        // Jumps to 7,800,000 ms (02:10), past the new target. The late lead then posts the plain
        // reminder title, not the five-minute one.
        advanceTo(2 * TARGET + 600_000);
        Intent lead = shadowOf(fireNext().operation).getSavedIntent();
        assertEquals("CrowBot bedtime reminder", title(posted().get(0)));
        Intent open = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        context.getSystemService(NotificationManager.class).cancelAll();
        // A repeat of an already handled lead posts nothing.
        resend(lead);
        assertTrue(posted().isEmpty());
        assertTrue(AndroidNotifications.recordLaunch(context, open));
        page.post(command("consume-launch", ",\"accountScope\":\"" + A + "\",\"id\":\""
                + open.getStringExtra("id") + "\",\"token\":\"another-token\",\"phase\":\"lead\""));
        assertFalse(last(page.replies()).getBoolean("ok"));
        assertTrue(last(page.replies()).has("routineLaunch"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1).plusMinutes(1));
        page.post(command("status", ""));
        assertFalse(last(page.replies()).has("routineLaunch"));
    }

    @Test
    public void permissionAnswerForAnEarlierDocumentIsDropped() throws Exception {
        App app = configured("notify");
        var page = app.page(AndroidNotifications.BRIDGE);
        for (boolean reload : new boolean[] {false, true}) {
            shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            page.post(command("permission", ""));
            var asked = shadowOf(app.activity).getLastRequestedPermission();
            shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            if (reload) app.load(App.ORIGIN + "/");
            // Delivers the permission result through the activity-result path, with the requested
            // names and a granted result, as the system does.
            shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    asked.requestCode, Activity.RESULT_OK, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                                    new int[] {PackageManager.PERMISSION_GRANTED}));
            App.idle();
        }
        assertEquals(2, page.replies().size());
        assertTrue(last(page.replies()).getBoolean("ok"));
        assertTrue(app.page(AndroidNotifications.BRIDGE).replies().isEmpty());
    }
}

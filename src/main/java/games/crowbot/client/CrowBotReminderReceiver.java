/*
 * Handles reminder alarms and the system events that can upset scheduled alarms by building a
 * NativeReminderController under the AndroidNotifications lock, then either delivering one
 * reminder or restoring the schedule.
 */
package games.crowbot.client;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public final class CrowBotReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if(intent == null) return;
        // All work runs under the shared lock so it cannot interleave with other code
        // synchronising on it.
        synchronized(AndroidNotifications.LOCK) {
            AndroidNotifications.channels(context);
            NativeReminderController controller = new NativeReminderController(AndroidNotifications.host(
                context, () -> false, () -> 0L, report -> report.accept(false)));
            // A reminder goes to deliverTarget when its target extra is true, else to deliver;
            // boot, package replacement, time or zone changes and exact-alarm permission changes
            // call restore.
            if("games.crowbot.client.REMINDER".equals(intent.getAction())) {
                if(intent.getBooleanExtra("target", false))
                    controller.deliverTarget(
                        intent.getStringExtra("id"),
                        intent.getStringExtra("token"));
                else
                    controller.deliver(
                        intent.getStringExtra("id"),
                        intent.getStringExtra("token"));
            } else if(Arrays.asList(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
            ).contains(intent.getAction())) controller.restore();
        }
    }
}

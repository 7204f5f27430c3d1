package games.crowbot.client;

import android.content.Intent;

/**
 * Opens the web app from a routine reminder's notification: it records the launch for the page's
 * status, then shows over the lock screen only when that launch asks for it.
 */
public final class CrowBotRoutineActivity extends CrowBotActivity {
    @Override
    boolean acceptLaunch(Intent intent) {
        if (intent != null) AndroidNotifications.recordLaunch(this, intent);
        AndroidNotifications.applyRoutinePresentation(this);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        acceptLaunch(intent);
    }
}

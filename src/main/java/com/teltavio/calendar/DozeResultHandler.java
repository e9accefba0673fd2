/*
 * After each return from the battery-optimization prompt, decides whether to stop, prompt again or
 * give up. The decision uses the exemption state from PowerManager, not the result code. Giving up
 * resets the loop, disables calendar notifications, clears notificationsEnabled, shows the
 * unavailable snackbar and refreshes the navigation header.
 */
package com.teltavio.calendar;

import android.os.PowerManager;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Continues the battery-optimization prompt loop. dozeRequestCounter is the attempt counter.
 */
public final class DozeResultHandler implements ActivityResultCallback<ActivityResult> {

    private final MainActivity activity;

    public DozeResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {

        Log.e("MainActivity", "run activity_dozeLauncher getResultCode()=" + result.getResultCode());

        if (activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Log.e("MainActivity", "= EXIT asking for disabling DOZE 1. Counter=" + activity.dozeRequestCounter);

            activity.dozeRequestCounter = 0;
            activity.processingRequestDisablingDoze = false;

            return; // SUCCESS !
        }

        // When the loop starts from NotificationPermissionResultListener with the counter at 1,
        // results at 1 and 2 prompt again and raise it to 2 and 3. The result at 3 gives up, so at
        // most three prompts appear.
        if (activity.dozeRequestCounter < 3) {
            Log.e("MainActivity", "= CONTINUE asking for disabling DOZE. Counter=" + activity.dozeRequestCounter);

            activity.requestIgnoreBatteryOptimizations();
            activity.processingRequestDisablingDoze = true;
            activity.dozeRequestCounter++;

            return;

        } else {
            Log.e("MainActivity", "= EXIT asking for disabling DOZE 2. Counter=" + activity.dozeRequestCounter);

            activity.dozeRequestCounter = 0;
            activity.processingRequestDisablingDoze = false;

            activity.disableCalendarNotifications();

            activity.notificationsEnabled = false;
            activity.showNotificationsUnavailableSnackbar();

            activity.updateNavigationHeader();
        }
    }
}

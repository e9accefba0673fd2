/*
 * Handles the notification permission answer. A grant sets notificationsEnabled; a denial disables
 * calendar notifications, shows the unavailable snackbar and refreshes the header. Afterwards, if
 * notificationsEnabled is true and the app is not exempt from battery optimizations, the first
 * battery prompt is launched.
 */
package com.teltavio.calendar;

import android.os.PowerManager;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

/**
 * Handles the notification permission result. On a grant it may start the battery-optimization
 * prompt loop, which uses dozeRequestCounter as its attempt counter.
 */
public final class NotificationPermissionResultListener
        implements ActivityResultCallback<Boolean> {

    private final MainActivity activity;

    public NotificationPermissionResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Boolean result) {
        // Unboxes the Boolean delivered by the permission launcher.
        boolean isGranted = result;
        if (isGranted) {
            activity.notificationsEnabled = true;
            Log.e("MainActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE GRANTED ! ==============================");

        } else {
            Log.e("MainActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE NOT GRANTED ==============================");
            activity.disableCalendarNotifications();
            activity.showNotificationsUnavailableSnackbar();
            activity.updateNavigationHeader();
        }

        // The field is tested rather than isGranted, so a denial while notificationsEnabled is
        // already true still reaches the battery check.
        if (activity.notificationsEnabled) {
            Log.e("MainActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE DOZE 1");

            if (!activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName())) {

                Log.e("MainActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE DOZE 2");

                // Starting at 1 counts this prompt as the first attempt.
                activity.dozeRequestCounter = 1;
                activity.requestIgnoreBatteryOptimizations();
                activity.processingRequestDisablingDoze = true;
            }
        }
    }
}

/*
 * Receives the answers to a calendar permission request. It sets activity.exportRequested when the
 * map is non-empty and every answer is true; otherwise it only logs. For example, answers {true,
 * false} leave exportRequested as it was.
 */
package com.teltavio.calendar;

import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class CalendarPermissionsResultListener implements ActivityResultCallback<Map<String, Boolean>> {

    private final MainActivity activity;

    public CalendarPermissionsResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        // An empty result map (the request was interrupted or cancelled) counts as not granted.
        boolean allAreGranted = !result.isEmpty();

        for (final Boolean isGranted : result.values()) {
            Log.e("MainActivity", "requestPermissionsCalendarLauncher onActivityResult: isGranted: " + isGranted);
            // Once one answer is false, the && keeps the result false for the rest of the loop.
            allAreGranted = allAreGranted && isGranted;
        }

        if (allAreGranted) {
            Log.e("MainActivity", "requestPermissionsCalendarLauncher onActivityResult: CALENDAR_PERMISSIONS GRANTED");
            activity.exportRequested = true;
        } else {
            Log.e("MainActivity", "requestPermissionsCalendarLauncher onActivityResult: CALENDAR_PERMISSIONS NOT GRANTED");
        }
    }
}

/*
 * Dialog button handler that schedules the daily alarm through AlarmReceiver, using the settings
 * in the given SharedPreferences. It then refreshes MainActivity's navigation header.
 */
package com.teltavio.calendar;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class SetDailyAlarmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences preferences;

    public SetDailyAlarmListener(MainActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlarmReceiver.setDailyAlarmFromSharedPreferences(activity.getApplicationContext(), preferences);

        activity.updateNavigationHeader();
    }
}

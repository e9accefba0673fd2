/*
 * Dialog button handler that turns calendar notifications off. It stores false under
 * "notifications_calendar_enable", cancels the daily alarm through CalendarUtils, and refreshes
 * the navigation header.
 */
package com.teltavio.calendar;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.teltavio.calendar.corelib.CalendarUtils;

public final class DisableNotificationsListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences preferences;

    public DisableNotificationsListener(MainActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("notifications_calendar_enable", false).commit();
        editor.commit();
        CalendarUtils.cancelDailyAlarm(activity.getApplicationContext());
        // The header is refreshed last, after both the stored flag and the alarm have changed, so
        // it shows the final state.
        activity.updateNavigationHeader();
    }
}

/*
 * Receives the daily calendar alarm broadcast and keeps that alarm rescheduled from the stored
 * "HH:MM" fire-time preference. onReceive holds a partial wake lock while it works. When the
 * calendar notifications preference is on, it re-arms the next alarm through
 * setDailyAlarmFromSharedPreferences and then hands the intent to AlarmService; when the
 * preference is off, it cancels the alarm. If the stored text is not a valid time, the code falls
 * back to 01:10 and writes that value back to the preference.
 */
package com.teltavio.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.CalendarUtils;

import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {
    static final String TAG = "AlarmReceiver";
    static final String FULLTAG = "com.teltavio.calendar:" + TAG;

    /**
     * Returns the normalized "HH:MM" text and schedules the alarm only for a valid 24-hour time;
     * otherwise it returns null and schedules nothing. For example, "7:5" gives "07:05", while
     * "24:00", "abc" or "7" (no second part) give null.
     */
    public static String parseTime_and_setAlarm(Context context, String text) {
        String h_s, m_s;
        int h_i=-1, m_i=-1;
        try {
            String[] splitted = text.split(":");
            h_s = splitted[0]; m_s = splitted[1];
            h_i = Integer.parseInt(h_s);
            m_i = Integer.parseInt(m_s);            
        } catch (Exception e){
            Log.e(TAG, "Error in parsing: " + e.toString());            
        }
        // A parse failure leaves the -1 sentinels in place, so it ends in the null return here;
        // only the first two colon-separated parts are ever read.
        if (h_i==-1 || m_i==-1 || h_i<0 || h_i>23 || m_i < 0 || m_i > 59) return null;
        String target_text = String.format(Locale.US,"%02d:%02d",h_i,m_i);

        CalendarUtils.scheduleDailyAlarm(context, h_i, m_i);

        return target_text;
    }

    public static void setDailyAlarm(Context context, int hour, int minute) {
        CalendarUtils.scheduleDailyAlarm(context, hour, minute);
    }

    public static void setDailyAlarmDefault(Context context) {
        CalendarUtils.scheduleDailyAlarm(context, 1, 10);
    }

    public static void setDailyAlarmFromSharedPreferences(Context context, SharedPreferences sp) {
        String prefKey_CalendarFireTime = "notifications_calendar_alarm_fire_time";
        String defaultText = "01:10";
        String parseResult = null;

        String textValue = sp.getString(prefKey_CalendarFireTime, defaultText);

        parseResult = parseTime_and_setAlarm(context.getApplicationContext(), textValue);
        // A null result means nothing was scheduled, so the bad stored text is replaced by the
        // default and the 01:10 alarm is set instead; commit writes synchronously.
        if (parseResult == null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(prefKey_CalendarFireTime, defaultText);
            editor.commit();
            AlarmReceiver.setDailyAlarmDefault(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager powerManager =
                (PowerManager) context.getApplicationContext().getSystemService(context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = null;
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FULLTAG);
        }
        // The 30-minute timeout lets the lock expire by itself if the release at the end is never
        // reached.
        if (wakeLock != null) wakeLock.acquire(30 * 60 * 1000L /*30 min*/);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        if (sp.getBoolean("notifications_calendar_enable", false)) {
            // Re-arms the next alarm on every firing, before the work is enqueued.
            setDailyAlarmFromSharedPreferences(context.getApplicationContext(), sp);

            AlarmService.enqueueWork(context, intent);
        } else {
            CalendarUtils.cancelDailyAlarm(context.getApplicationContext());
        }

        if (wakeLock != null) wakeLock.release();
    }
}

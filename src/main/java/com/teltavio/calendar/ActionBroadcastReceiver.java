/*
 * Routes broadcasts to the MainActivity the receiver was built with, choosing the work by the
 * intent's action string. Month and pager requests become MainActivity inner tasks, wrapped in
 * runnables and run on the activity's executorService. Alarm requests cancel or re-arm the daily
 * alarm, and the help request launches HelpActivity through the activity's helpLauncher. Intents
 * with any other action are ignored.
 */
package com.teltavio.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.CalendarUtils;

// This is a Broadcast Receiver, which filters events from elsewhere in the app.
    public final class ActionBroadcastReceiver extends BroadcastReceiver {

        private final MainActivity mainActivity;

        public ActionBroadcastReceiver(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.teltavio.calendar.ACTION_SHOW_FOR_MONTH")) {

                // Missing extras default to 0 and are passed to the task unchanged.
                int position = intent.getIntExtra("position", 0);
                int monthNumber = intent.getIntExtra("monthNumber", 0);
                int yearNumber = intent.getIntExtra("yearNumber", 0);
                // The mainActivity.new form is required because the task types are inner classes,
                // which need an enclosing MainActivity instance.
                MainActivity.AsyncTask_CalculateNearestMonthForPosition calculateTask = mainActivity.new AsyncTask_CalculateNearestMonthForPosition(position, monthNumber, yearNumber);
                mainActivity.executorService.execute(new CalculateNearestMonthRunnable(calculateTask));

            } else if (intent.getAction().equals("com.teltavio.calendar.ACTION_RESTART_PAGER_FOR_DATE")) {

                MainActivity.AsyncTask_RestartPager restartPager = mainActivity.new AsyncTask_RestartPager(mainActivity);
                mainActivity.executorService.execute(new RestartPagerRunnable(restartPager));

            } else if (intent.getAction().equals("com.teltavio.calendar.ACTION_SET_ALARM")) {
                String needToDo = intent.getStringExtra("needToDo");
                // The receiving thread is blocked for 100 ms before the alarm work, and for 250 ms
                // before the help launch.
                SystemClock.sleep(100);
                // Any needToDo other than "unset" re-arms the alarm from the default shared
                // preferences.
                if (needToDo.equals("unset")) {
                    CalendarUtils.cancelDailyAlarm(context.getApplicationContext());
                } else {
                    AlarmReceiver.setDailyAlarmFromSharedPreferences(context.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
                }

            } else if (intent.getAction().equals("com.teltavio.calendar.ACTION_SHOW_HELP")) {
                SystemClock.sleep(250);
                // dontApplayMagicAction is set on this activity before the launch, and the static
                // helpActivityStarted is set only after it.
                mainActivity.dontApplayMagicAction = true;
                Intent intent_help = new Intent(mainActivity.getApplicationContext(), HelpActivity.class);
                mainActivity.helpLauncher.launch(intent_help);
                MainActivity.helpActivityStarted = true;
            }
        }
    }

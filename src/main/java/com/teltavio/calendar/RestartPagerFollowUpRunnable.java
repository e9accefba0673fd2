/*
 * Runs after a pager restart, posted with a 500 ms delay by RestartPagerRunnable, to hide the
 * progress indicator and then reconcile notification state. On the first-launch path it only
 * broadcasts ACTION_SET_ALARM with "set" or "unset". When activityCreated is set, it checks
 * notification permission or channel importance and may ask to ignore battery optimizations. It
 * then compares the stored flag with whether the daily alarm's PendingIntent exists, and either
 * offers to set the alarm or turns notifications off. Finally it opens a test activity when a
 * negative deep-link code is pending.
 */
package com.teltavio.calendar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.TestActivityCalendar;
import com.teltavio.calendar.corelib.TestActivityEkadashi;

public final class RestartPagerFollowUpRunnable implements Runnable {
    private static final String TAG = "MainActivity";

    public final MainActivity.AsyncTask_RestartPager pagerTask;

    public RestartPagerFollowUpRunnable(MainActivity.AsyncTask_RestartPager pagerTask) {
        this.pagerTask = pagerTask;
    }

    @Override
    public final void run() {
        MainActivity.AsyncTask_RestartPager s_task = pagerTask;
        final MainActivity activity = s_task.activity;

        // Hide Progress
        activity.progressIndicator.setVisibility(View.GONE);

        // firstLaunchDone is cleared here, so this broadcast path runs once for the task, and its
        // later runs fall through to the activityCreated branch. The extra "needToDo" is "set"
        // when calendar notifications are enabled and "unset" otherwise.
        if (s_task.firstLaunchDone) {

            s_task.firstLaunchDone = false;
            Intent localIntent = new Intent("com.teltavio.calendar.ACTION_SET_ALARM");
            localIntent.putExtra("needToDo", Current.notifications_calendar_enable ? "set" : "unset");
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(localIntent);

        } else if (activity.activityCreated) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

            // Check notification permissions and the doze mode before checking the alarm
            boolean notificationsAllowed = true;
            // Permission and doze checks happen only when calendar notifications are enabled.
            // Otherwise notificationsAllowed stays true and the alarm check below runs directly.
            if (Current.notifications_calendar_enable) {
                // notificationsEnabled is reset to false first, so the check just below always
                // runs and recomputes the value on every pass.
                activity.notificationsEnabled = false;
                Log.e(TAG, "==============================  checkAndRequestEnablingPermissionsNotifications ============================== ");
                if (!activity.notificationsEnabled) {
                    // On API 33 and later the runtime POST_NOTIFICATIONS permission decides. When
                    // it is missing, the request is launched through permissionLauncher and
                    // notificationsAllowed becomes false, which skips the doze and alarm checks
                    // for this pass.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                            activity.notificationsEnabled = true;
                        } else {
                            activity.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                            notificationsAllowed = false;
                        }
                    } else {
                        // Below API 33, notifications count as enabled only when app notifications
                        // are on and channel "my_channel_01" has importance of at least
                        // IMPORTANCE_DEFAULT. For example, a channel lowered to IMPORTANCE_LOW
                        // disables calendar notifications, shows a snackbar and refreshes the
                        // header.
                        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                        Log.e(TAG, "============================== areNotificationsEnabled = "
                                + notificationManager.areNotificationsEnabled());
                        boolean channelEnabled = false;
                        if (notificationManager.areNotificationsEnabled()) {
                            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("my_channel_01");
                            Log.e(TAG, "==============================  mChannel.getImportance = "
                                    + notificationChannel.getImportance());
                            if (notificationChannel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT) {
                                activity.notificationsEnabled = true;
                                channelEnabled = true;
                            }
                        }
                        if (!channelEnabled) {
                            activity.disableCalendarNotifications();
                            activity.showNotificationsUnavailableSnackbar();
                            activity.updateNavigationHeader();
                            notificationsAllowed = false;
                        }
                    }
                }
                if (notificationsAllowed) {
                    // When this check fails, a doze request is started, and dozeRequestCounter = 1
                    // with processingRequestDisablingDoze mark it as pending.
                    if (!activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName())) {
                        activity.dozeRequestCounter = 1;
                        activity.requestIgnoreBatteryOptimizations();
                        activity.processingRequestDisablingDoze = true;
                    } else {
                        Log.e(TAG, "==============================  DOZE ALREADY DISABLED!");
                    }
                }
            }

            // The alarm check runs only when no permission request was launched and notifications
            // were not just disabled above.
            if (notificationsAllowed) {
                Context applicationContext = activity.getApplicationContext();
                // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a
                // PendingIntent. A non-null result therefore means a matching AlarmReceiver
                // broadcast with request code 0 already exists.
                boolean alarmExist = PendingIntent.getBroadcast(applicationContext, 0,
                        new Intent(applicationContext, AlarmReceiver.class),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;

                // Nothing is done when the alarm state matches the preference. A mismatch is
                // either enabled without an alarm, or an alarm present while notifications are
                // disabled.
                if (alarmExist != Current.notifications_calendar_enable) {

                    // Enabled without an alarm: a dialog asks the user to set the daily alarm
                    // (SetDailyAlarmListener) or to disable notifications
                    // (DisableNotificationsListener).
                    if (!alarmExist) {  // AlarmManager.PendingIntent doesn't active (== null)
                        final Resources resource = activity.getResources();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
                        String line1 = resource.getString(R.string.title_activity_settings)
                                + ": "
                                + resource.getString(R.string.pref_top_notifications);
                        builder.setTitle(line1);
                        builder.setIcon(R.drawable.notifications_active_48px);
                        // The dialog cannot be closed with Back or an outside tap, so one of its
                        // buttons must be chosen.
                        builder.setCancelable(false);
                        String line2 = resource.getString(R.string.message_settings_notification_check_alarm_1);
                        String line3 = resource.getString(R.string.message_settings_notification_check_alarm_2);
                        builder.setMessage(line2 + "\n\n" + line3);

                        String caption_1 = resource.getString(R.string.message_settings_notification_check_alarm_3);
                        SetDailyAlarmListener setDailyAlarmListener = new SetDailyAlarmListener(activity, sharedPreferences);
                        builder.setPositiveButton(caption_1, setDailyAlarmListener);

                        String caption_2 = resource.getString(R.string.message_settings_notification_check_alarm_4);
                        DisableNotificationsListener disableNotificationsListener = new DisableNotificationsListener(activity, sharedPreferences);
                        builder.setNegativeButton(caption_2, disableNotificationsListener);

                        String buildType = activity.getApplicationContext().getResources().getString(R.string._build_type);
                        if (buildType.equals("DEBUG")) { // only for debugging
                            String caption_3 = resource.getString(R.string.message_settings_notification_check_alarm_5);
                            // The neutral button uses EmptyClickListener, so it closes the dialog
                            // without changing the alarm or the preference.
                            EmptyClickListener emptyClickListener = new EmptyClickListener();
                            builder.setNeutralButton(caption_3, emptyClickListener);
                        }
                        builder.create().show();
                    } else {
                        // An alarm exists although notifications are disabled: the alarm is
                        // cancelled and false is stored, so the alarm and the preference agree
                        // again.
                        CalendarUtils.cancelDailyAlarm(activity.getApplicationContext());
                        activity.updateNavigationHeader();

                        final SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("notifications_calendar_enable", false).commit();
                        editor.commit();
                    }
                }
            }
            // activityCreated is cleared, so later runs skip this branch until it is set again.
            activity.activityCreated = false;
        }
        // A negative isDeepLinkAppRun marks a pending test link. It is reset to 0 before the
        // activity starts, so the link is handled only once.
        if (Current.isDeepLinkAppRun < 0) {
            Log.e(TAG, new StringBuilder(":::::::::::::::::::::::::::::::::::::::::::::::::: Processing Current.isDeepLinkAppRun = ")
                    .append(Current.isDeepLinkAppRun).toString());
            // -1 is the calendar test link and -2 the ekadashi test link (continueSetContentView).
            Class<?> testActivity = Current.isDeepLinkAppRun == -1 ? TestActivityCalendar.class : TestActivityEkadashi.class;
            Current.isDeepLinkAppRun = 0;
            activity.startActivity(new Intent(activity.getApplicationContext(), testActivity));
        }
    }
}

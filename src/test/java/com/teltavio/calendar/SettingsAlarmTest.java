/*
 * Robolectric tests drive the settings screen, the daily alarm and the notification job only
 * through the entry points the app itself uses, then check the stored preferences, the Current
 * statics, the next scheduled alarm and the posted notification. Most tests call start() first,
 * because follow(), settle() and stopMain() all read the mainC controller it sets. follow() then
 * hands over to SettingsActivity, and page() and choose() work the preference fragment shown
 * there. alarm() reads the earliest alarm from the shadow AlarmManager, so every alarm assertion
 * assumes at most one alarm of interest is pending. shoot() writes PNGs so the screens can be
 * looked at after a run.
 */
package com.teltavio.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.myevents.MyEventsContainer3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the daily notification and its alarms (issue 8), each from the app's own entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsAlarmTest {

    /**
     * Robolectric gives each test a fresh application and empty SharedPreferences, but the statics
     * in Current and MainActivity survive between tests, which is why start() resets them.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start() and left null in tests that never start the main screen, so stopMain() checks
     * for null.
     */
    ActivityController<MainActivity> mainC;

    /** Drawer -> Settings: each item changed through its preference, kept, and read by the main screen on return. */
    @Test
    public void settingsFromTheDrawerAreKeptAndTheMainScreenFollows() throws Exception {
        // With false the first-launch pass runs and notifications are not switched on beforehand.
        MainActivity main = start(false);
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.calendar_settings_item, 0);
        SettingsActivity settings = follow().get();
        PreferenceFragmentCompat page = page(settings);
        // choose() mimics the list dialog, so the change listener runs before the value is kept;
        // "5" comes back as Current.dtfmt_index 5 at the end.
        choose(page.findPreference("dt_format"), "5");
        // The end of the test reads this key with getInt, not as the list's string.
        choose(page.findPreference("prime_location_index"), "1");
        // Each click flips a switch from its current value; the final assertions show which end up
        // off and which on.
        for (String key : new String[]{"fill_monthview", "calendar_compatibility_ramanavami",
                "calendar_compatibility_two_main_holidays", "use_prime_location_for_my_events", "calculations_algorithm_horizon_celestial"})
            page.findPreference(key).performClick();
        // Opening the sub-page swaps the fragment in R.id.content, so the looper is idled and the
        // page fetched again.
        page.findPreference("pref_notifications_page").performClick();
        ShadowLooper.idleMainLooper();
        page = page(settings);
        choose(page.findPreference("notifications_calendar_days_before"), "3");
        EditTextPreference fireTime = page.findPreference("notifications_calendar_alarm_fire_time");
        // "7:5" is accepted and the alarm is rescheduled at once; the stored text is later checked
        // as "07:05", so the value is normalised to two digits each.
        if (fireTime.callChangeListener("7:5")) fireTime.setText("7:5");
        assertEquals(LocalTime.of(7, 5), alarm().toLocalTime());
        // The last click turns notifications off, which must also cancel the alarm, as the next
        // assertion checks.
        for (String key : new String[]{"notification_message_show_full", "holidays_show_first", "holidays_show_second",
                "holidays_show_third", "holidays_show_fourth", "notifications_calendar_enable"})
            page.findPreference(key).performClick();
        assertNull(alarm());
        ShadowLooper.idleMainLooper();
        shoot(settings, "notifications-page");

        // The first back press leaves the notifications page and the second finishes the settings
        // screen.
        settings.getOnBackPressedDispatcher().onBackPressed();
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.isFinishing());
        // The main screen comes back through restart and resume, where it is expected to read the
        // changed preferences into Current.
        mainC.restart().resume();
        settle();
        shoot(main, "main-after-settings");
        assertEquals("5", prefs.getString("dt_format", ""));
        assertEquals(1, prefs.getInt("prime_location_index", 0));
        assertEquals("3", prefs.getString("notifications_calendar_days_before", ""));
        assertEquals("07:05", prefs.getString("notifications_calendar_alarm_fire_time", ""));
        assertTrue(prefs.getBoolean("notification_message_show_full", false));
        assertFalse(prefs.getBoolean("holidays_show_first", true) || prefs.getBoolean("holidays_show_fourth", true)
                || prefs.getBoolean("notifications_calendar_enable", true));
        // These statics are only right if the main screen picked the preferences up on return.
        assertEquals(5, Current.dtfmt_index);
        assertEquals(1, Current.prime_location_index);
        assertFalse(Current.fill_monthview || Current.calendar_compatibility_ramanavami || Current.calendar_compatibility_two_main_holidays);
        assertTrue(Current.use_prime_location_for_my_events && Current.CalculationsAlgorithmCelestial);
        assertFalse(Current.notifications_calendar_enable);
    }

    /** Refused notification permission: off, snackbar; its action and the drawer header open the notifications page. */
    @Test
    public void notificationsPageOpensFromTheSnackbarAndTheHeader() throws Exception {
        // start(true) enables notifications and creates the channel, so the permission request at
        // start is what decides.
        MainActivity main = start(true);
        // A refusal must switch the preference off and show the snackbar checked next.
        answerPermission(main, false);
        assertFalse(prefs.getBoolean("notifications_calendar_enable", true));
        assertEquals(app.getString(R.string.notifications_are_not_available),
                ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action asks SettingsActivity to open straight on the notifications page
        // through this boolean extra.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("startNotificationPreferenceFragment", false));

        ((NavigationView) main.findViewById(R.id.nvView)).getHeaderView(0).performClick();
        SettingsActivity settings = follow().get();
        PreferenceFragmentCompat page = page(settings);
        assertTrue(page instanceof SettingsActivity.NotificationsPreferenceFragment);
        shoot(settings, "from-header");
        // Both buttons hand over to the system settings, one for the app and one for its channel.
        page.findPreference("pref_app_notification_settings").performClick();
        Intent appSettings = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, appSettings.getAction());
        assertEquals(app.getPackageName(), appSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        page.findPreference("pref_notification_channel").performClick();
        Intent channel = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The same channel id is checked on the posted notification in the alarm test.
        assertEquals("my_channel_01", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // Turned on again: the alarm is set and the permission asked; refused, the switch goes off again.
        SwitchPreferenceCompat enable = page.findPreference("notifications_calendar_enable");
        // No fire time is stored here, so the alarm falls back to 01:10.
        enable.performClick();
        assertEquals(LocalTime.of(1, 10), alarm().toLocalTime());
        // -1 is PackageManager.PERMISSION_DENIED.
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertFalse(enable.isChecked() || prefs.getBoolean("notifications_calendar_enable", true));
        assertNull(alarm());
    }

    /** The alarm fires: tomorrow's alarm is set and the job posts what lies within the days ahead, or nothing. */
    @Test
    public void dailyAlarmPostsTheNotificationForWhatLiesAhead() throws Exception {
        // The fire time is set to the current minute, so after the broadcast the next alarm must
        // be tomorrow at that minute.
        LocalTime now = LocalTime.now();
        LocalDate ahead = LocalDate.now().plusDays(2);
        // One own event, two days ahead, inside the two-day window set below.
        MyEventsContainer3 events = new MyEventsContainer3(3, 1, null);
        events.name[0] = "Test day";
        events.desc[0] = "";
        events.d[0] = ahead.getDayOfMonth();
        events.m[0] = ahead.getMonthValue();
        events.period[0] = 3;
        // Kolkata is saved at index 0, which location_index points to.
        MyLocationActivity.addAndSaveToGson(app, new LocationUtils.LocationRecord("Kolkata IN", "22.5726", "88.3639", "5.5", 0, 1));
        prefs.edit().putInt("location_index", 0).putBoolean("notifications_calendar_enable", true)
                .putString("notifications_calendar_alarm_fire_time", String.format("%02d:%02d", now.getHour(), now.getMinute()))
                .putString("notifications_calendar_days_before", "2").putBoolean("holidays_show_first", false)
                .putBoolean("holidays_show_second", false).putBoolean("holidays_show_third", false)
                .putBoolean("holidays_show_fourth", true).putString("holidays_fourth_gson", new Gson().toJson(events)).commit();
        // The alarm is set from the stored preferences, the same way the app sets it.
        AlarmReceiver.setDailyAlarmFromSharedPreferences(app, prefs);

        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // The PendingIntent's saved intent is what the system would deliver. All alarms are
        // cancelled so that only the one set by the receiver remains to be checked.
        Intent fired = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
        alarmManager.cancelAll();
        // Delivering the intent reaches AlarmReceiver, which must schedule the next day.
        app.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();
        // Seconds are zero, so the alarm is due at the start of that minute.
        assertEquals(LocalDate.now().plusDays(1).atTime(now.getHour(), now.getMinute()), alarm());

        // The job is run directly and synchronously with the fired intent, so the notification
        // exists as soon as this returns.
        Robolectric.buildService(AlarmService.class).create().get().onHandleWork(fired);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The notification is looked up by this tag and id 0; dateRun uses the same pair.
        Notification n = shadowOf(notificationManager).getNotification("com.teltavio.calendar.Notification", 0);
        assertEquals("my_channel_01", n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Test day"));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.menu_share), n.actions[0].title.toString());
        // The share action wraps the share intent in a chooser, which keeps it under EXTRA_INTENT.
        Intent share = shadowOf(n.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Test day"));

        // Nothing within the days ahead: only an Ekadashi fast or break today is still told.
        notificationManager.cancelAll();
        // With one day ahead the event two days off falls outside the window.
        prefs.edit().putString("notifications_calendar_days_before", "1").commit();
        Robolectric.buildService(AlarmService.class).create().get().onHandleWork(fired);
        // A notification must be posted exactly when Current shows an Ekadashi fast or break
        // today, so the test holds on any day.
        assertEquals(Current.numDaysBeforeFastForActionBar_ < 1, shadowOf(notificationManager).size() == 1);
    }

    /** The job run for a given date, as the app's one-shot alarm sends it, at Mayapur: status line and list, or null. */
    String dateRun(LocalDate date, String daysBefore) {
        // addAndSaveToGson returns the new entry's index, which becomes the current location for
        // the job.
        Current.indexCurrentLocation = MyLocationActivity.addAndSaveToGson(app, new LocationUtils.LocationRecord("Mayapur IN", "23.4234", "88.3883", "5.5", 0, 0));
        prefs.edit().putString("notifications_calendar_days_before", daysBefore).commit();
        // The one-shot alarm carries the run date as day, month and year shorts under "fireDate",
        // so the job computes for that date, not for today.
        SettingsActivity.oneShotAlarm(app, AlarmReceiver.class, "fireDate", (short) date.getDayOfMonth(), (short) date.getMonthValue(), (short) date.getYear());
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        Intent fired = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
        alarmManager.cancelAll();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Cleared so a null result means this run posted nothing.
        notificationManager.cancelAll();
        Robolectric.buildService(AlarmService.class).create().get().onHandleWork(fired);
        Current.chandravarsha = null;   // the job's calendar is for that date: a later start selects today
        Notification n = shadowOf(notificationManager).getNotification("com.teltavio.calendar.Notification", 0);
        // Returns the short text and the big text on separate lines, so callers can match the
        // status line and the list at once.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    /** A stored own event that loading skips (no name) leaves the others in the notification. */
    @Test
    public void notificationListsOwnEventsBesideOneSkippedOnLoading() {
        // Two events on the same day; the first has an empty name and must be dropped while
        // loading without taking the second with it.
        MyEventsContainer3 events = new MyEventsContainer3(3, 2, null);
        events.name[0] = "";
        events.name[1] = "Test day";
        events.desc[0] = events.desc[1] = "";
        events.d[0] = events.d[1] = 15;
        events.m[0] = events.m[1] = 12;
        events.period[0] = events.period[1] = 3;
        prefs.edit().putBoolean("holidays_show_fourth", true).putString("holidays_fourth_gson", new Gson().toJson(events)).commit();
        // Run for the day before, with one day ahead, so both events fall in the window.
        String shown = dateRun(LocalDate.of(2026, 12, 14), "1");
        // In these expected strings an em space follows the date, a sun marks an own event and a
        // bullet marks a fast or holiday.
        assertTrue(shown, shown.contains("15 December 2026, Tuesday\u2003\u2600 Test day"));
    }

    /** Each day's fast and holidays are told for that day, also where a tithi is skipped and around the year's start. */
    @Test
    public void notificationTellsEachFastAndHolidayOnItsDay() {
        // a skipped tithi on 3 Sep 2026 adds a second entry for today: Holiday 1.7 is tomorrow
        assertTrue(dateRun(LocalDate.of(2026, 9, 3), "3").startsWith(app.getString(R.string.message_notification_0daysII) + ". "));
        // the Ekadashi of 26 Oct 2027 (a skipped tithi before it): its fast is broken on the 27th
        assertTrue(dateRun(LocalDate.of(2027, 10, 26), "3").contains("27 October 2027, Wednesday\u2003\u2022 Ekadashi Rama. " + app.getString(R.string.title_fast_break_time)));
        // the tithi skipped before 21 Feb 2027 ends a masa: Holiday 1.1, a masa later (22 Mar), is not on the 21st
        assertFalse(dateRun(LocalDate.of(2027, 2, 20), "3").contains("Holiday 1.1"));
        // Gaura Purnima 22 Mar 2027, the year's last day, and the new year's first day
        assertTrue(dateRun(LocalDate.of(2027, 3, 22), "1").contains("today\u2003\u2022 Holiday 1.1"));
        // Only checks that a notification is posted at all on the first day of the new year.
        assertNotNull(dateRun(LocalDate.of(2027, 3, 23), "1"));
    }

    /** After a reboot AppReceiver sets the alarm again for the stored fire time. */
    @Test
    public void bootSetsTheAlarmAgain() {
        // Enabled with a stored fire time, so the boot receiver has something to reschedule.
        prefs.edit().putBoolean("notifications_calendar_enable", true).putString("notifications_calendar_alarm_fire_time", "06:45").commit();
        // An implicit boot broadcast reaches the receiver declared in the manifest.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(LocalTime.of(6, 45), alarm().toLocalTime());
    }

    /** Notifications on but no alarm at start: the dialog sets the alarm again, or turns notifications off. */
    @Test
    public void startCheckSetsTheAlarmAgainOrTurnsNotificationsOff() throws Exception {
        // Permission granted and battery optimisation already ignored, so the only start-up prompt
        // left is the alarm-check dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Notifications are on but no alarm is scheduled, which is what triggers the dialog.
        start(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shoot(dialog.getWindow().getDecorView(), "alarm-check-dialog");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // No fire time is stored, so the alarm is set for the default 01:10.
        assertEquals(LocalTime.of(1, 10), alarm().toLocalTime());

        // The first main screen is stopped and the alarm removed, so the second start shows the
        // dialog again.
        mainC.pause().stop();
        app.getSystemService(AlarmManager.class).cancelAll();
        start(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("notifications_calendar_enable", true));
        assertNull(alarm());
    }

    /** Permission granted: the battery-optimisation prompt comes three times, then notifications are turned off. */
    @Test
    public void batteryPromptComesThreeTimesThenNotificationsAreOff() throws Exception {
        // Nothing exempts the app from battery optimisation, so granting the permission leads to
        // the battery prompt.
        MainActivity main = start(true);
        answerPermission(main, true);
        for (int i = 0; i < 3; i++) {
            Intent prompt = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
            assertEquals("package:" + app.getPackageName(), prompt.getDataString());
            assertTrue(prefs.getBoolean("notifications_calendar_enable", false));
            // Each cancelled result reaches the activity's result handling, and the setting stays
            // on until the third refusal.
            shadowOf(main).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        }
        // After the third refusal notifications are switched off and the snackbar shown.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("notifications_calendar_enable", true));
        assertNotNull(main.findViewById(com.google.android.material.R.id.snackbar_action));
        shoot(main.getWindow().getDecorView(), "notifications-unavailable");
    }

    /** A fire time that isn't "HH:MM" is refused in the settings, and repaired to 01:10 when the alarm reads it. */
    @Test
    public void fireTimeThatIsNotHoursAndMinutesIsRefused() throws Exception {
        // The header click below opens the notifications page directly.
        MainActivity main = start(false);
        ((NavigationView) main.findViewById(R.id.nvView)).getHeaderView(0).performClick();
        EditTextPreference fireTime = page(follow().get()).findPreference("notifications_calendar_alarm_fire_time");
        // A dot instead of a colon, hour 24, minute 60 and empty text are all refused, so nothing
        // is stored.
        for (String text : new String[]{"7.30", "24:00", "7:60", ""})
            assertFalse(fireTime.callChangeListener(text));
        // The stored value is still the 01:10 it already had.
        assertEquals("01:10", prefs.getString("notifications_calendar_alarm_fire_time", ""));

        // Written directly, bypassing the preference's check, as an old or edited value would be.
        prefs.edit().putString("notifications_calendar_alarm_fire_time", "7.30").commit();
        // An explicit broadcast to AlarmReceiver reads the bad value, stores 01:10 in its place
        // and schedules for that time.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals("01:10", prefs.getString("notifications_calendar_alarm_fire_time", ""));
        assertEquals(LocalTime.of(1, 10), alarm().toLocalTime());
    }

    /** MainActivity with a saved place as the wizard stores it; firstRunDone skips the first-launch pass (it was done before). */
    MainActivity start(boolean firstRunDone) throws Exception {
        // These statics block or redirect launches and outlive earlier tests, so they are reset
        // before every start.
        MainActivity.settingsLaunched = MainActivity.myEventsActivityRunning = MainActivity.exportLaunched = false;
        MainActivity.newEventActivityRunning = MainActivity.installFinished = Current.isFirstAppRun = false;
        MainActivity.monthViewEnabled = MainActivity.pagerRestartRequired = true;
        Current.fill_monthview = true;
        Current.dtfmt_index = 0;
        // Cleared so the new activity selects its date again instead of reusing one left by an
        // earlier test.
        Current.adLocalSelectedGRAY = null;
        if (firstRunDone) {
            // Marks the first-launch pass as done in the activity's own preferences file; 0 is
            // Context.MODE_PRIVATE.
            app.getSharedPreferences("MainActivity", 0).edit().putBoolean("firstLaunch2021.05.10", false).commit();
            prefs.edit().putBoolean("notifications_calendar_enable", true).commit();
            // With the channel already present, notifications can be enabled without the first-run
            // setup.
            CalendarUtils.createNotificationChannel(app, app.getString(R.string.title_holiday_type0));
        }
        // A saved place as the wizard stores it, so the main screen skips the location wizard.
        MyLocationActivity.addAndSaveToGson(app, new LocationUtils.LocationRecord("Kolkata IN", "22.5726", "88.3639", "5.5", 0, 1));
        prefs.edit().putInt("location_index", 0).commit();
        // setup() runs create, start and resume; the calendar is then built on the executor, which
        // settle() waits for.
        mainC = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return mainC.get();
    }

    /** The stopped MainActivity leaves its receivers to the next test; it is never destroyed. */
    @After
    public void stopMain() {
        // Only a started activity is stopped, because follow() and some tests have already stopped
        // it.
        if (mainC != null && mainC.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) mainC.pause().stop();
    }

    void settle() throws Exception {
        // The cast exposes the active count and queue, so the wait ends once the calendar work is
        // done.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) mainC.get().executorService;
        // At most 200 rounds of 20 ms, about four seconds; the first five always run so that work
        // posted during the first idles has started.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (i > 3 && executor.getActiveCount() == 0 && executor.getQueue().isEmpty()) break;
        }
        // Advancing the clock by 600 ms lets delayed posts run, such as dialogs or snackbars shown
        // after the build.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    void answerPermission(MainActivity main, boolean granted) throws Exception {
        // Fails unless the screen really asked for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is also recorded in the shadow, so later permission checks agree with the
        // result passed in.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{granted ? 0 : -1});
        settle();
    }

    /** MainActivity opened SettingsActivity: it stops and the settings screen starts. */
    ActivityController<SettingsActivity> follow() {
        // Fails unless the last activity the main screen started was SettingsActivity.
        Intent next = shadowOf(mainC.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is stopped as Android stops a covered activity; the test later brings it
        // back through restart.
        mainC.pause().stop();
        // Built from the started intent so its extras, such as the notifications-page flag, reach
        // the settings screen.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    static PreferenceFragmentCompat page(SettingsActivity settings) {
        // The shown page is whatever fragment fills R.id.content, so it must be fetched again
        // after each change of page.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** What the list dialog does with the chosen entry. */
    static void choose(ListPreference list, String value) {
        // A value refused by the listener is never set, just as a dialog choice would not be.
        if (list.callChangeListener(value)) list.setValue(value);
    }

    LocalDateTime alarm() {
        // The earliest pending alarm, or null when none is scheduled. Its epoch time is converted
        // in the system zone so it compares with LocalTime values.
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        return next == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(next.getTriggerAtMs()), ZoneId.systemDefault());
    }

    static void shoot(Activity activity, String name) throws Exception {
        shoot(activity.getWindow().getDecorView(), name);
    }

    static void shoot(View root, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Uses the buildDir system property when the build sets it, otherwise "target".
        File dir = new File(System.getProperty("buildDir", "target"), "screens");
        dir.mkdirs();
        // The "settings-" prefix keeps these screenshots apart from those of other tests in the
        // same folder.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "settings-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Hosts the settings pages in one FrameLayout and wires their preferences to side effects that
 * must happen at once. The notification switch sets or cancels the daily alarm and asks for the
 * notification permission. The fire time is parsed and rescheduled, and two main-page values are
 * copied into Current or stored as an int. While alive, the activity registers itself in the
 * static activity field so other listeners can reach it. A refused permission flows back through
 * the launcher into disableNotifications, which turns the stored setting, the alarm and the switch
 * off again. oneShotAlarm is a separate static entry that schedules a single AlarmReceiver run
 * with a snapshot of the relevant settings.
 */
package com.teltavio.calendar;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;

/**
 * Preference screen over the keys the app reads. The extra "startNotificationPreferenceFragment"
 * opens the notifications page directly; otherwise the main page is shown, which links to it.
 */
public class SettingsActivity extends AppCompatActivity {
    static final String TAG = "SettingsActivity";

    /**
     * Request code of the one-shot alarm. Code 0 with AlarmReceiver is the daily alarm's
     * PendingIntent, so reusing it would replace the daily alarm.
     */
    static final int ONE_SHOT_REQUEST_CODE = 1;

    /**
     * The running settings screen, as PermissionsFragmentClickListener needs it.
     */
    public static SettingsActivity activity = null;

    /**
     * On API 33 and later, a refused notification permission turns the daily notification off
     * again.
     */
    public final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        // The launcher is registered while the activity is being constructed,
                        // which meets the rule that registration happen before the activity is
                        // started.
                        @Override
                        public void onActivityResult(Boolean isGranted) {
                            // A refusal undoes the switch-on: the stored setting, the alarm and
                            // the shown switch all go back to off.
                            if (!isGranted) {
                                disableNotifications();
                            }
                        }
                    });

    /**
     * Schedules a single AlarmReceiver run a few seconds from now. flag ("fireDate" or "fireTest")
     * is set true, and the extras carry everything AlarmService reads for such a run.
     */
    public static void oneShotAlarm(Context context, Class<?> receiver, String flag, short day, short month, short year) {
        // Settings are read now and copied into extras, so the run uses the values of this moment,
        // not later changes.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        Intent intent = new Intent(context, receiver);
        intent.putExtra(flag, true);
        intent.putExtra("notifications_fireDay", day);
        intent.putExtra("notifications_fireMonth", month);
        intent.putExtra("notifications_fireYear", year);
        // Current.indexCurrentLocation is likewise copied at scheduling time.
        intent.putExtra("indexCurrentLocation", Current.indexCurrentLocation);
        intent.putExtra("notification_message_show_full", sp.getBoolean("notification_message_show_full", false));
        intent.putExtra("holidays_show_first", sp.getBoolean("holidays_show_first", true));
        intent.putExtra("holidays_show_second", sp.getBoolean("holidays_show_second", true));
        intent.putExtra("holidays_show_third", sp.getBoolean("holidays_show_third", true));
        intent.putExtra("holidays_show_fourth", sp.getBoolean("holidays_show_fourth", true));

        // With FLAG_UPDATE_CURRENT and the fixed request code, a second call before the first
        // fires reuses the same PendingIntent with the new extras, since extras do not count in
        // intent matching. So only one one-shot is ever pending, whichever flag it carries.
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                ONE_SHOT_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires 3000 ms from now on the wall clock. Allow-while-idle lets it fire during Doze,
        // though the system may deliver it late.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000L, pi);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is set before any page is created or restored.
        CalendarUtils.updateLocale(this, Current.language);
        // Set before the pages are attached, so their listeners can already reach the activity
        // through this field.
        activity = this;

        // The pages go into R.id.content, where PermissionsFragmentClickListener also puts its page.
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        setContentView(content);

        // On recreation the fragment manager restores the shown page itself; adding one again
        // would stack a second page.
        if (savedInstanceState == null) {
            Fragment page;
            if (getIntent().getBooleanExtra("startNotificationPreferenceFragment", false)) {
                page = new NotificationsPreferenceFragment();
            } else {
                page = new MainPreferenceFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.content, page).commit();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so a newer instance that has already set itself
        // is not lost.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    /**
     * On sets the daily alarm from the stored fire time and, on API 33 and later, asks for the
     * notification permission. Off cancels the alarm. Both keep Current.notifications_calendar_enable
     * in step.
     */
    public final void applyNotificationsEnabled(boolean enabled) {
        final Context context = getApplicationContext();
        if (enabled) {
            // The alarm is set before the permission is asked for; if the user refuses, the
            // launcher callback cancels it again.
            AlarmReceiver.setDailyAlarmFromSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
            // The runtime notification permission exists only from API 33, and the request is
            // skipped when it is already granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            CalendarUtils.cancelDailyAlarm(context);
        }
    }

    /**
     * Stores notifications as off, cancels the daily alarm and unchecks the switch if it is shown.
     */
    public final void disableNotifications() {
        final Context context = getApplicationContext();
        // commit writes synchronously, so the off value is stored before the alarm is cancelled
        // and the switch is updated.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("notifications_calendar_enable", false).commit();
        CalendarUtils.cancelDailyAlarm(context);

        // Only a preference page in the content frame is touched. On the main page findPreference
        // returns null and nothing more happens.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.content);
        if (page instanceof PreferenceFragmentCompat) {
            SwitchPreferenceCompat enable = ((PreferenceFragmentCompat) page).findPreference("notifications_calendar_enable");
            if (enable != null) {
                // setChecked stores false without calling the change listener, so
                // applyNotificationsEnabled does not run again.
                enable.setChecked(false);
            }
        }
    }

    /**
     * The two system-settings items of the notifications and permissions pages.
     */
    static void setSystemSettingsListeners(PreferenceFragmentCompat page, SettingsActivity activity) {
        // Both keys must be on the given page; a missing one makes findPreference return null and
        // the next call throw.
        Preference appSettings = page.findPreference("pref_app_notification_settings");
        appSettings.setOnPreferenceClickListener(new AppNotificationSettingsClickListener(activity));
        Preference channel = page.findPreference("pref_notification_channel");
        channel.setOnPreferenceClickListener(new NotificationChannelClickListener(activity));
    }

    /**
     * Date format, month view, calendar rules, prime location and calculation settings. MainActivity
     * reads them again when it returns from this screen.
     */
    public static class MainPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // MainActivity reads dt_format only when it is created, so the index is set here too.
            ListPreference dateFormat = findPreference("dt_format");
            // Entry values must be integer strings, because parseInt throws otherwise; returning
            // true lets the preference save the value as well.
            dateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Current.dtfmt_index = Integer.parseInt((String) newValue);
                    return true;
                }
            });

            // prime_location_index is stored as an int, which a ListPreference cannot persist.
            final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
            ListPreference primeLocation = findPreference("prime_location_index");
            // The list shows the stored int as a string, defaulting to index 0.
            primeLocation.setValue(Integer.toString(sp.getInt("prime_location_index", 0)));
            primeLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The choice is written as an int under the same key with a synchronous
                    // commit.
                    sp.edit().putInt("prime_location_index", Integer.parseInt((String) newValue)).commit();
                    return true;
                }
            });
        }
    }

    /**
     * The daily notification: on/off, days ahead, fire time, message form and the event types
     * listed, followed by the system notification settings.
     */
    public static class NotificationsPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_notifications, rootKey);
            addPreferencesFromResource(R.xml.preferences_permissions);
            final SettingsActivity activity = (SettingsActivity) requireActivity();

            Preference enable = findPreference("notifications_calendar_enable");
            enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The listener runs before the new value is saved; returning true lets the
                    // switch store it afterwards.
                    activity.applyNotificationsEnabled((Boolean) newValue);
                    return true;
                }
            });

            // The text is stored only in the "HH:MM" form AlarmReceiver gives back; text it cannot
            // parse is refused and the old time stays.
            Preference fireTime = findPreference("notifications_calendar_alarm_fire_time");
            fireTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Context context = preference.getContext().getApplicationContext();
                    // Parsing also sets the alarm, which is cancelled again while notifications are off.
                    String time = AlarmReceiver.parseTime_and_setAlarm(context, (String) newValue);
                    if (time == null) {
                        return false;
                    }
                    // A missing enable key counts as on, so in that case the alarm set by parsing
                    // is kept.
                    if (!preference.getSharedPreferences().getBoolean("notifications_calendar_enable", true)) {
                        CalendarUtils.cancelDailyAlarm(context);
                    }
                    ((EditTextPreference) preference).setText(time);
                    return false;
                }
            });

            // The second resource added the system-settings items that this call needs, so the
            // order of the two resource loads matters.
            setSystemSettingsListeners(this, activity);
        }
    }

    /**
     * The system notification settings of the app and of its channel.
     */
    public static class PermissionsPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_permissions, rootKey);
            // The cast fails if this page is hosted by anything other than SettingsActivity.
            setSystemSettingsListeners(this, (SettingsActivity) requireActivity());
        }
    }
}

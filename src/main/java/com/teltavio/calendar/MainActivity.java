/*
 * Hosts the calendar screen: it seeds and migrates preferences, checks the stored location, builds
 * a lunar calendar for a selected date and rebuilds the month and day widgets around that date.
 * Date changes from the picker, swipes, the refresh button and the lifecycle callbacks go through
 * setSelectedDateAndRestart or restartPagerInCurrentGaurabdaForDate. These store the date in
 * Current.adLocalSelectedGRAY, set the static restart flags and send a local restart broadcast to
 * the receiver set up in registerBroadcastReceiver. AsyncTask_RestartPager does the rebuild inside
 * its constructor and reads those same flags. Most state is static and shared through Current,
 * CalendarStyles and the static widget fields, so it outlives one activity instance. Views exist
 * only after continueSetContentView, and flags such as settingsLaunched or exportLaunched tell
 * onStart, onPostCreate and onResume which child activity is returning, so each of them can skip
 * setup or repeat it.
 */
package com.teltavio.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.export.ExportActivity;
import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.DayCellView;
import com.teltavio.calendar.gui.DayWidget;
import com.teltavio.calendar.gui.MonthView;
import com.teltavio.calendar.gui.MonthWidget;
import com.teltavio.calendar.gui.OnMonthChangedListener;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.myevents.MyEventsActivity;
import com.teltavio.calendar.corelib.AboutDialogs;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.CommonUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.corelib.MyLocations;
import com.teltavio.calendar.corelib.TestActivityCalendar;
import com.teltavio.calendar.corelib.TestActivityEkadashi;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.mhuss.AstroLib.AstroDate;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import decorator.CalendarDayDecorator;
import format.ArrayWeekDayFormatter;

/**
 * The activity is the month widget's OnMonthChangedListener, so every month page change comes back
 * through onMonthChanged, which updates the selected date and the toolbar title.
 */
public class MainActivity extends AppCompatActivity implements OnMonthChangedListener {
    private static final String TAG = "MainActivity";

    /**
     * A fixed pool of four worker threads, created once for each activity instance and public so
     * that other classes can reach it through the activity.
     */
    public final ExecutorService executorService = Executors.newFixedThreadPool(4);
    public DrawerLayout drawerLayout = null;
    public NavigationView navigationView = null;
    public View navigationHeader = null;
    public ActionBarDrawerToggle drawerToggle = null;
    public FloatingActionButton fab = null;
    /**
     * Captured in onPrepareOptionsMenu each time the framework prepares the toolbar menu.
     */
    public Menu optionsMenu;
    /**
     * Holds the calendar-layout action mode between onClickChangeLayout calls; it is non-null
     * while the mode is open and is cleared in onStop.
     */
    public ActionMode actionMode;

    /**
     * Set from the application context in onCreate and set again before each in-app link broadcast
     * from the navigation drawer.
     */
    public static LocalBroadcastManager LocalBroadcastManager_;
    /**
     * Bundle key under which the tapped navigation item id is passed to the about and
     * acknowledgments dialogs.
     */
    public static final String MY_DIALOG_PARAMETER_STUB = "whatDialog";
    /**
     * Static so that static helpers can reach the toolbar; it is assigned in
     * continueSetContentView and is null before that.
     */
    public static Toolbar toolbar;
    public AlertDialog locationDialog = null;

    /**
     * activityCreated becomes true in onCreate; exportPending marks an export that waits for the
     * calendar permission result, and exportRequested is read in onResume to decide whether
     * ExportActivity opens.
     */
    public boolean activityCreated = false;
    public boolean exportPending = false;
    public boolean exportRequested = false;

    /**
     * The permissions the export feature needs; the debug revoke item also uses them.
     */
    public static String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR
   };


    /**
     * Returns true only when every calendar permission is granted. Once one check fails, result
     * stays false, because the && short-circuits all later checks. For example, with READ granted
     * and WRITE denied, the first pass sets false and the second pass keeps false.
     */
    public static boolean checkCalendarMultiPermissions(Context context) {
        boolean result = true;
        for (String permission : CALENDAR_PERMISSIONS) {
            if (result && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
    /**
     * Same all-granted test over any array. An empty array returns true, because the loop never
     * runs.
     */
    public static boolean checkMyPermissions(Activity activity, String[] permissions) {
        boolean result = true;
        for (String permission : permissions) {
            if (result &&  ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                result = false;
            }
        }
        return  result ;
    }
    /**
     * A static Handler built with the no-argument constructor, so it is bound to the Looper of the
     * thread that first loads this class.
     */
    public static final Handler handler = new Handler();
    public static BroadcastReceiver broadcastResultReceiver;

    /**
     * Static references to the two calendar widgets, assigned in continueSetContentView. Both must
     * be non-null before AsyncTask_RestartPager is created or one of the add/remove helpers is
     * called.
     */
    public static MonthWidget monthWidget = null;
    public static DayWidget dayWidget = null;
    /**
     * pagerRestartRequired asks the next rebuild to apply the location and create a new
     * LunarCalendar. dayPagerRestartRequired asks only for the day widget to be initialised again.
     * The first starts true, so the first rebuild always creates the calendar.
     */
    public static boolean pagerRestartRequired = true;
    public static boolean dayPagerRestartRequired = true;
    /**
     * Toggled by onClickChangeView and forced to true before settings open or after a new event is
     * added; while it is false, the layout action mode is closed.
     */
    public static boolean monthViewEnabled = true;
    /**
     * Today's date, used as the highlighted date in the month widget; it is refreshed in onCreate,
     * in onClickRefreshNow and by the last fallback in getSelectedDate.
     */
    public static LocalDate currentDate = null;

    /**
     * Set to true by both restart helpers whenever the selection moves.
     */
    public static boolean dateSelectionChanged = false;
    public static boolean dirtyFlag = false;

    public static AppCompatTextView titleView = null;
    public static TextView subtitleView = null;
    public static boolean titleLocked = false;
    public static boolean helpActivityStarted = false;

    /**
     * Each flag marks that a child activity or flow was launched. onStart and onPostCreate return
     * early while any of them is set, and onResume clears the matching flag and decides what to
     * rebuild.
     */
    public static boolean myEventsActivityRunning = false;
    public static boolean installFinished = false;
    public static boolean exportLaunched = false;
    public static boolean settingsLaunched = false;
    public static boolean newEventActivityRunning = false;

    /**
     * 1-based index into Single.e4Array_ of an event just created; 0 means none, which is why
     * onResume tests for a value greater than 0 and reads index newEventIndex - 1.
     */
    public static  int newEventIndex = 0;


    /**
     * Holder for a pager position together with a month and a year; its constructor only stores
     * the three values.
     */
    public class AsyncTask_CalculateNearestMonthForPosition {
        /**
         * createAsync gives a main-looper handler whose messages are not held back by
         * synchronization barriers.
         */
        public final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

        public int position = 0;
        /**
         * -1 marks a month or year that has not been given.
         */
        public int monthNumber = -1;
        public int yearNumber = -1;
        public MainActivity activity = MainActivity.this;

        public AsyncTask_CalculateNearestMonthForPosition(int position, int monthNumber, int yearNumber) {
            this.position = position;
            this.monthNumber = monthNumber;
            this.yearNumber = yearNumber;
        }
    }

    /**
     * Rebuilds the calendar for the currently selected date. All of the work runs in the
     * constructor on the calling thread, and monthWidget, dayWidget, progressIndicator and
     * navigationHeader must already be assigned.
     */
    public class AsyncTask_RestartPager {
        public final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());


        /**
         * True only when this instance ran the once-per-version first-launch block below.
         */
        public boolean firstLaunchDone = false;
        /**
         * Set only inside the pagerRestartRequired branch. It chooses between the full widget
         * reinitialisation and the day-widget-only path at the end of the constructor.
         */
        public boolean pagerInitialized = false;


        public MainActivity activity = null;
        public AstroDate selectedAstroDate = null;
        public LocalDate selectedLocalDate = null;

        public AsyncTask_RestartPager(MainActivity activity) {
            this.activity = activity;
            // Both widgets are hidden before they are rebuilt, so partly set up pages are not
            // shown.
            monthWidget.setVisibility(View.INVISIBLE);
            dayWidget.setVisibility(View.INVISIBLE);

            // getPreferences opens this activity's own private file, separate from the default
            // shared preferences used for user settings.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The key includes Current.PACKAGE_VERSION_, so each distinct versionName has its own
            // flag, and installing a new versionName runs this block once more.
            if (prefs.getBoolean("firstLaunch" + Current.PACKAGE_VERSION_, true)) {
                // Clearing the internal and external cache directories is best effort; any failure
                // is ignored and the seeding below still runs.
                try {
                    File cacheDir = activity.getCacheDir();
                    if (cacheDir != null && cacheDir.isDirectory()) {
                        CalendarUtils.deleteRecursively(cacheDir);
                    }
                    File extCacheDir = activity.getExternalCacheDir();
                    if (extCacheDir != null && extCacheDir.isDirectory()) {
                        CalendarUtils.deleteRecursively(extCacheDir);
                    }
                } catch (Exception ignore) {
                }

                firstLaunchDone = true;

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                // Each default is written only when its key is absent, so values the user already
                // chose survive a version change. commit writes synchronously, so later reads in
                // this constructor see the values.
                if (!preferences.contains("fill_monthview")) {
                    preferences.edit().putBoolean("fill_monthview", Current.fill_monthview).commit();
                }
                // Stored as a string because onCreate reads dt_format with getString and
                // Integer.parseInt.
                if (!preferences.contains("dt_format")) {
                    preferences.edit().putString("dt_format", Integer.toString(Current.dtfmt_index)).commit();
                }
                if (!preferences.contains("ui_theme")) {
                    preferences.edit().putString("ui_theme", Integer.toString(Current.theme_index)).commit();
                }
                if (!preferences.contains("calendar_layout_horizontal")) {
                    preferences.edit().putBoolean("calendar_layout_horizontal",
                            Current.horizontalCalendarLayout).commit();
                }

                // Stored as an int, in the same form continueSetContentView reads with
                // Calendar.MONDAY as the default.
                if (!preferences.contains("calendar_layout_first_day_of_week")) {
                    preferences.edit().putInt("calendar_layout_first_day_of_week",
                            Current.firstDayOfWeek).commit();
                }

                // The single notification switch starts enabled if any of the five older per-type
                // flags is enabled. Each flag defaults to true, so a missing key counts as
                // enabled, and only five stored false values give false.
                if (!preferences.contains("notifications_calendar_enable")) {
                    boolean enable = preferences.getBoolean("notifications_ekadashi", true) ||
                            preferences.getBoolean("holidays_notify_first", true) ||
                            preferences.getBoolean("holidays_notify_second", true) ||
                            preferences.getBoolean("holidays_notify_third", true) ||
                            preferences.getBoolean("holidays_notify_fourth", true);
                     preferences.edit().putBoolean("notifications_calendar_enable",
                            enable).commit();
                }
                // Both values are stored as strings: the number of days ahead as "1", and the
                // alarm time as "01:10" in hours:minutes form.
                if (!preferences.contains("notifications_calendar_days_before")) {
                     preferences.edit().putString("notifications_calendar_days_before",
                            String.valueOf(1)).commit();
                }
                if (!preferences.contains("notifications_calendar_alarm_fire_time")) {
                     preferences.edit().putString("notifications_calendar_alarm_fire_time",
                            "01:10").commit();
                }

                if (!preferences.contains("notification_message_show_full")) {
                     preferences.edit().putBoolean("notification_message_show_full",
                            false).commit();
                }

                // When the key is missing, the Current value is forced to true before it is
                // persisted, so memory and storage agree.
                if (!preferences.contains("calendar_compatibility_ramanavami")) {
                    Current.calendar_compatibility_ramanavami = true;
                     preferences.edit().putBoolean("calendar_compatibility_ramanavami",
                            Current.calendar_compatibility_ramanavami).commit();
                }
                if (!preferences.contains("calendar_compatibility_two_main_holidays")) {
                    Current.calendar_compatibility_two_main_holidays = true;
                    preferences.edit().putBoolean("calendar_compatibility_two_main_holidays",
                            Current.calendar_compatibility_two_main_holidays).commit();
                }

                // The prime location index is seeded from another stored boolean (default false):
                // true gives 1 and false gives 0. Use of the prime location for my events starts
                // off.
                if (!preferences.contains("prime_location_index")) {

                    Current.use_prime_location_for_my_events = false;
                    if (preferences.getBoolean("follow_gurudev", false)) {
                        Current.prime_location_index = 1;
                    } else {
                        Current.prime_location_index = 0;
                    }
                    preferences.edit().putInt("prime_location_index", Current.prime_location_index).commit();
                    preferences.edit().putBoolean("use_prime_location_for_my_events", Current.use_prime_location_for_my_events).commit();
                }

                // This seed of 19 matches the default that continueSetContentView uses when it
                // reads the key.
                if (!preferences.contains("text_description_font_size")) {
                    Current.TextDescriptionFontSize = 19;
                    preferences.edit().putInt("text_description_font_size", Current.TextDescriptionFontSize).commit();
                }

                // These seeds match the defaults continueSetContentView uses for the same keys:
                // 24.1 for the float and false for the boolean.
                if (!preferences.contains("calculations_algorithm_ayanamsha")) {
                    Current.CalculationsAlgorithmAyanamsha = 24.1F;
                    preferences.edit().putFloat("calculations_algorithm_ayanamsha", Current.CalculationsAlgorithmAyanamsha).commit();
                }
                if (!preferences.contains("calculations_algorithm_horizon_celestial")) {
                    Current.CalculationsAlgorithmCelestial = false;
                    preferences.edit().putBoolean("calculations_algorithm_horizon_celestial", Current.CalculationsAlgorithmCelestial).commit();
                }


                // Keeps the prime location index at 0 or 1; a stored 3, for example, becomes 1 and
                // is written back.
                if (Current.prime_location_index > 1) {
                    Current.prime_location_index = 1;
                    preferences.edit().putInt("prime_location_index", Current.prime_location_index).commit();
                }

                 preferences.edit().commit();

                // The holiday channel is created only when no channel with the id my_channel_01
                // exists, so reinstall or upgrade runs do not create it twice.
                NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel("my_channel_01");
                if (mChannel == null) {
                    CalendarUtils.createNotificationChannel(getApplicationContext(), getResources().getString(R.string.title_holiday_type0));
                }

                // Written with apply only after all seeding, so if anything above throws, the flag
                // stays true and the block runs again on the next restart.
                prefs.edit().putBoolean("firstLaunch" + Current.PACKAGE_VERSION_, false).apply();
            }
            // The progress bar is shown at the start of every rebuild.
            progressIndicator.setVisibility(View.VISIBLE);
            // The date comes from the explicit selection first, then from the current lunar
            // calendar's date, then from today, so selectedAstroDate is never left null.
            AstroDate astroDate = Current.adLocalSelectedGRAY;
            if (astroDate == null)
                astroDate = Current.chandravarsha == null ? CalendarUtils.getCurrentAstroDate() : Current.chandravarsha.astroDate;
            if (astroDate == null)
                astroDate = CalendarUtils.getCurrentAstroDate();
            selectedAstroDate = astroDate;
            // AstroDate fields are read as year, month, day. This matches how AstroDate(day,
            // month, year) is built elsewhere in this class.
            selectedLocalDate = LocalDate.of( selectedAstroDate.year, selectedAstroDate.month, selectedAstroDate.day);

            // A full restart re-reads the location preferences, applies the stored location and
            // replaces Current.chandravarsha. Without it, the current lunar calendar is kept and
            // only the widgets are reset.
            if (pagerRestartRequired) {
                int locationCount = 0;
                Context context = this.activity;

                AstroDate currentAstroDate = selectedAstroDate;

                // An index outside 0 up to MAX_LOCATIONS - 1 ends the activity and the process
                // with exit code 101 before any location is applied.
                if (Current.indexCurrentLocation < 0 || Current.indexCurrentLocation >= MyLocationActivity.MAX_LOCATIONS) {
                    System.out.println("System.exit: indexCurrentLocation=" + Current.indexCurrentLocation);
                    finish();
                    System.exit(101);
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                // These Current values are re-read on every full restart, so changes made in
                // settings take effect here.
                Current.prime_location_index = preferences.getInt("prime_location_index", 0);
                Current.use_prime_location_for_my_events = preferences.getBoolean("use_prime_location_for_my_events", false);
                Current.calendar_compatibility_ramanavami = preferences.getBoolean("calendar_compatibility_ramanavami", true);
                Current.calendar_compatibility_two_main_holidays = preferences.getBoolean("calendar_compatibility_two_main_holidays", true);

                // applyLocation returns how many locations are stored, and that count decides the
                // floating button below.
                locationCount = MyLocationActivity.applyLocation(context, Current.indexCurrentLocation);

                // With 0 locations the process exits with code 102. With exactly 1 the location
                // picker button is hidden and its reference dropped. With any other count the
                // button is looked up, shown and given the picker listener.
                switch (locationCount) {
                    case 0:
                        System.out.println("System.exit: indexCurrentLocation=" + Current.indexCurrentLocation);
                        finish();
                        System.exit(102);
                        break;
                    case 1:
                        if (fab != null) {
                            fab.hide();
                            fab = null;
                        }
                        break;
                    default:
                        fab = findViewById(R.id.fab);
                        fab.show();
                        fab.setOnClickListener(new LocationPickerClickListener(MainActivity.this));
                }

                // The new lunar calendar is built from the selected date with the time-zone and
                // DST values that applyLocation has just set in Current.
                Current.chandravarsha = new LunarCalendar(currentAstroDate,
                        Current.jdCorrectionTZ, Current.dstIndex);

                Util.prepareEnvironmentForCurrentChandravarsha(context);

                // The full-restart flag is cleared here, so later rebuilds reuse this calendar
                // until a helper sets the flag again.
                pagerRestartRequired = false;

                pagerInitialized = true;

                // The navigation header is refreshed only when its info text view exists, because
                // updateNavigationHeader writes the location and time-zone lines into it.
                TextView infoNowTextView = (TextView) navigationHeader.findViewById(R.id.infoNow);
                if (null != infoNowTextView) {
                    updateNavigationHeader();
                }
                // Read after the calendar exists, so the month widget set up below uses the
                // current fill setting.
                Current.fill_monthview = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("fill_monthview", true);
            }
            // The month pager position is worked out from the selected date on every rebuild, full
            // or not.
            Current.adapterMonthViewPosition = Current.chandravarsha.createAdapterMonthViewPosition(selectedAstroDate);
            if (pagerInitialized) {
                // Paging is turned off and old page-change listeners are removed before init, so
                // listeners from an earlier rebuild do not stay attached to either pager.
                monthWidget.viewPager.setPagingEnabled(false);
                monthWidget.viewPager.clearOnPageChangeListeners();
                dayWidget.viewPager.clearOnPageChangeListeners();
                monthWidget.init();
                dayWidget.init();
                // Layout, weekday labels, text styles, first weekday and decorator are set again
                // after init, so settings changes are applied on each full restart.
                monthWidget.setCalendarLayout(Current.horizontalCalendarLayout);
                monthWidget.setWeekDayTextAppearance(com.teltavio.calendar.R.style.TextAppearance_MonthView_WeekDay);
                monthWidget.setWeekDayFormatter(new ArrayWeekDayFormatter(CalendarStyles.weekdayNames));
                monthWidget.setDateTextAppearance(com.teltavio.calendar.R.style.CustomDayTextAppearance);
                monthWidget.setFirstDayOfWeek(Current.firstDayOfWeek);
                monthWidget.setShowOtherDates( true);
                monthWidget.addDecorator(new CalendarDayDecorator());
                // The selectable range follows the lunar calendar's Julian-day bounds, converted
                // to LocalDate.
                monthWidget.setDateRange(
                        CalendarUtils.jdToLocalDate(LunarCalendar.rangeStartJd),
                        CalendarUtils.jdToLocalDate(LunarCalendar.rangeEndJd));
                // The highlighted date is today and the selected date is the date being shown;
                // they differ after the user picks another day.
                monthWidget.setHighlightedDate(currentDate);
                monthWidget.setSelectedDate(selectedLocalDate);

            } else {
                // Without a full restart, only the day widget is reset, and only when a helper
                // asked for it; this constructor does not clear dayPagerRestartRequired.
                if (dayPagerRestartRequired) {
                    dayWidget.viewPager.clearOnPageChangeListeners();
                    dayWidget.init();
                }
            }
        }
    }

    /**
     * Runs a DNS lookup of a fixed host name on the calling thread; any exception thrown by the
     * lookup returns false.
     */
    public boolean isInternetAvailable() {
        try {
            InetAddress address = InetAddress.getByName("google.com");
            return !address.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Inflates the toolbar actions, and in DEBUG builds adds test items with ids 0 to 6 that
     * onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.teltavio.calendar.R.menu.activity_main, menu);

        // The build type comes from a string resource, so DEBUG items exist only where that
        // resource reads "DEBUG".
        if (getApplicationContext().getResources().getString(com.teltavio.calendar.R.string._build_type).equals("DEBUG")) {
            // Item ids run from 0 to 6 while the order values run from 6 down to 0, so the last
            // item added is listed first.
            menu.add(0, 0, 6, "Unit Tests: Calendar");
            menu.add(0, 1, 5, "Unit Tests: Ekadashi");
            menu.add(0, 2, 4, "Deactivate alarm");
            menu.add(0, 3, 3, "Open the Notification Channel settings");
            menu.add(0, 4, 2, "revokeSelfPermissionsOnKill()");
            menu.add(0, 5, 1, "Open the Notification settings");
            menu.add(0, 6, 0, "Make notification for Selected day");
        }
        return true;
    }

    /**
     * Launchers are created in field initializers, which runs registerForActivityResult before the
     * activity starts, as the Activity Result API requires.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    new NotificationPermissionResultListener(MainActivity.this));

    /**
     * Writes with commit, which blocks until the value is stored, under the same key that
     * continueSetContentView reads.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void saveFirstDayOfWeek(MainActivity activity, SharedPreferences preferences, int firstDayOfWeek) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("calendar_layout_first_day_of_week", firstDayOfWeek);
        editor.commit();

    }

    /**
     * Date picker dialog that opens on the date held by the current lunar calendar and restarts
     * the calendar on the picked date.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int y = Current.chandravarsha.gregorianDate.getYear();
            // DatePickerDialog uses 0-based months, so the 1-based LocalDate month is reduced by
            // one; March becomes 2.
            int m = Current.chandravarsha.gregorianDate.getMonthValue() -1;
            int d = Current.chandravarsha.gregorianDate.getDayOfMonth();
            Activity a = getActivity();
            // The picker theme is applied to the host activity just before the dialog is built.
            a.setTheme(R.style.myTimePickerDialogTheme);
            return new DatePickerDialog(getActivity(), this, y, m, d);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The tag guard makes a picker view start a restart only once, even if onDateSet is
            // delivered more than once for the same view.
            if (view.getTag() == null) {
                view.setTag("TAGGED");
                dayPagerRestartRequired = true;
                // The 0-based month is converted back to 1-based, so a picked month value of 2
                // restarts on March.
                setSelectedDateAndRestart(getActivity().getApplicationContext(), day, month + 1, year);
            }
        }
    }

    public DatePickerFragment datePickerFragment = null;


    /**
     * Dialog listing the holiday groups, with a count appended to each row label.
     */
    public static class MyDialogFragmentGoEvent  extends DialogFragment  {

        @Override
        public int getTheme() {
            return R.style.RoundedCornersDialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The title feature must be requested before the content is added, so it is set before
            // inflation.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View v = inflater.inflate(R.layout.fragment_dialog_info, container, false);
            int nME_visible = Util.getNumberOfVisibleMyEvents();

            TextView cell = (TextView) v.findViewById(R.id.holiday_events_all);
            // The total row adds 149, which equals the three fixed counts 14 + 92 + 43, so it
            // matches the sum of all four rows including the visible my-events count. The layout
            // is inflated again on each call, so the counts are not appended twice.
            cell.setText(cell.getText()  + " - " + String.valueOf(nME_visible + 149));

            cell = (TextView) v.findViewById(R.id.holiday_events_first);
            cell.setText(cell.getText()  + " - 14");

            cell = (TextView) v.findViewById(R.id.holiday_events_second);
            cell.setText(cell.getText()  + " - 92");

            cell = (TextView) v.findViewById(R.id.holiday_events_third);
            cell.setText(cell.getText()  + " - 43");

            cell = (TextView) v.findViewById(R.id.holiday_events_fourth);
            cell.setText(cell.getText()  + " - " + nME_visible);
            return v;
        }
    }

    /**
     * Static references to open dialogs, so onPause can dismiss them and onStop can drop them.
     */
    public static MyDialogFragmentGoEvent goEventDialog = null;
    public static AboutDialogs.AboutDialogFragment infoDialog = null;
    public static DialogFragmentInfoList infoListDialog = null;


    /**
     * Returns the selected date from the first source that has one: the stored AstroDate, then the
     * month adapter's selection, then the lunar calendar's date. Any exception on the way, such as
     * a missing widget, is logged and skipped.
     */
    public static LocalDate getSelectedDate() {
        AstroDate astroDate = Current.adLocalSelectedGRAY;
        if (astroDate != null)
            return LocalDate.of( astroDate.year, astroDate.month, astroDate.day);
        LocalDate date  = null;
        try {
            if (monthWidget.adapter != null)
                date = monthWidget.adapter.selectedDate;
            if (null == date )
                date = Current.chandravarsha.gregorianDate;
        } catch (Exception e) {
            Log.e( TAG, "> RuntimeException " + e );
        }
        if (null != date )
            return date;
        // The last fallback also refreshes currentDate to today.
        return currentDate = LocalDate.now();
    }

    /**
     * Starts a full restart on the given date: a new lunar calendar will be built, the stored
     * pager position is cleared, and the title and subtitle are blanked until onMonthChanged fills
     * them again.
     */
    public static void setSelectedDateAndRestart(Context context, int dayOfMonth, int month, int year) {
        Current.adLocalSelectedGRAY = new AstroDate(dayOfMonth, month, year);
        pagerRestartRequired  = true;
        // The stored position is cleared so the pager locates the new date instead of reopening
        // the old page.
        monthWidget.selectedPosition = null;
        titleView.setText("");
        subtitleView.setText("");
        dateSelectionChanged = true;
        sendRestartPagerBroadcast(context);
    }

    /**
     * LocalBroadcastManager delivers this asynchronously on the main thread, and only while a
     * receiver for this action is registered; one is registered in registerBroadcastReceiver and
     * removed in onStop.
     */
    public static void sendRestartPagerBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.teltavio.calendar.ACTION_RESTART_PAGER_FOR_DATE"));
    }

    /**
     * Marks a my-event on the matching day cell of the loaded month pages. Months are matched by
     * month number only, and the search stops at the first cell whose date is equal.
     */
    public static void addMyEventFromMonthPagerAdapter(LocalDate date, int id) {

        MonthWidget.MonthPagerAdapter mpa = monthWidget.adapter;
        if (mpa == null) return;
        int m = date.getMonthValue();
        boolean exit = false;
        for (MonthView month : mpa.monthViews) {
            int m1 = month.getMonth().getMonthValue();
            if (m1 == m) {
                for (DayCellView dayView : month.dayViews) {
                    if (dayView.date.equals(date)) {
                        dayView.type4Ids.add(id);
                        // Event ids are 1-based, so id 3 reads e4Array_[2]. A non-lunar event
                        // switches the cell to the alternate drawable.
                        if (!Single.e4Array_[id - 1].lunar())
                            dayView.useAlternateDrawable = true;
                        dayView.invalidate();
                        exit = true;
                        break;
                    }
                }
                // The outer loop also stops after the first hit, so later pages with the same
                // month are not visited.
                if (exit) break;
            }
        }
    }

    /**
     * Removes a my-event marker from every loaded day cell with that date, and recomputes the
     * alternate drawable from the ids that remain.
     */
    public static void removeMyEventFromMonthPagerAdapter(LocalDate date, int id) {

        MonthWidget.MonthPagerAdapter mpa = monthWidget.adapter;
        if (mpa == null) return;
        int m = date.getMonthValue();
        for (MonthView month : mpa.monthViews) {
            int m1 = month.getMonth().getMonthValue();
            if (m1 == m) {
                for (DayCellView dayView : month.dayViews) {
                    if (dayView.date.equals(date)) {
                        HashSet<Integer> set = dayView.type4Ids;
                        int size = set.size();
                        // Cells without markers are skipped.
                        if (size == 0) continue;
                        // With a single id left, the set is emptied outright and the drawable is
                        // reset.
                        if (size == 1) {
                            set.clear();
                            dayView.useAlternateDrawable = false;
                        } else {
                            set.remove(id);
                            dayView.useAlternateDrawable = false;
                            for (Integer type4Id : set) {
                                if (!Single.e4Array_[type4Id - 1].lunar()) {
                                    dayView.useAlternateDrawable = true;
                                    break;
                                }
                            }
                        }
                        // invalidate makes the cell redraw with its updated markers.
                        dayView.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Moves the existing lunar calendar to a new date and time without rebuilding it:
     * pagerRestartRequired is set to false, and the day pager is reset only when goDayPager is
     * true.
     */
    public static void restartPagerInCurrentGaurabdaForDate(Context context, int dayOfMonth, int month, int year, int hour, int minute, boolean goDayPager) {
        if (goDayPager)
            dayPagerRestartRequired = true;
        // setDateWithValidation gets the application context so it can check the date against the
        // calendar's range.
        Current.chandravarsha.setDateWithValidation(context, dayOfMonth, month, year, hour, minute);
        Current.adLocalSelectedGRAY = new AstroDate(dayOfMonth, month, year);
        pagerRestartRequired  = false;
        titleView.setText("");
        subtitleView.setText("");
        dateSelectionChanged = true;
        sendRestartPagerBroadcast(context);
    }

    public AboutDialogs.AcknowledgmentsDialogFragment dialog = null;
    public LinearProgressIndicator progressIndicator = null;
    public boolean dontApplayMagicAction = false;

    public boolean flagM = false;
    public boolean processingRequestDisablingDoze = false;
    public boolean notificationsEnabled = false;
    public int dozeRequestCounter = 0;
    public boolean exitFromInstallation = false;

    /**
     * Receives the result of InstallActivity, which onStart launches when no valid location index
     * is stored.
     */
    public final ActivityResultLauncher<Intent> installLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new FirstRunResultHandler(MainActivity.this));

    /**
     * View click handler for the same date picker that onClickGoDate opens.
     */
    public void onClickShowDatePickerDialogView(View view) {
        onClickGoDate();
    }

    /**
     * Only flips the flag; the new layout shows once a rebuild calls setCalendarLayout.
     */
    public void changeCalendarLayout() {
        if (Current.horizontalCalendarLayout) {
            Current.horizontalCalendarLayout = false;
        } else {
            Current.horizontalCalendarLayout = true;
        }
    }

    /**
     * Opens or closes the layout action mode, but only in month view; outside month view it closes
     * any open mode and returns.
     */
    public void onClickChangeLayout() {
        if (!monthViewEnabled) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            return;
        }
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        } else {
            actionMode.finish();
        }
    }

    /**
     * Switches between month view and day view and starts a rebuild; pagerRestartRequired is left
     * as it is, so the lunar calendar is kept unless a restart was already requested.
     */
    public void onClickChangeView() {
        titleView.setText("");
        subtitleView.setText("");
        if (monthViewEnabled) {
            monthViewEnabled = false;
        } else {
            monthViewEnabled = true;
        }
        sendRestartPagerBroadcast(getApplicationContext());
    }

    /**
     * Opens settings at the notification preferences; it differs from onClickGoSettings only in
     * the true extra.
     */
    public void onClickNavigationHeader(View v) {
        drawerLayout.closeDrawers();
        // Both flags are set before leaving, so when onResume sees settingsLaunched the rebuild
        // runs in full and in month view.
        pagerRestartRequired = true;
        monthViewEnabled = true;
        Intent intent = new Intent(this, com.teltavio.calendar.SettingsActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("startNotificationPreferenceFragment", true);
        intent.putExtras(extras);
        settingsLauncher.launch(intent);
        settingsLaunched = true;
    }

    /**
     * Resets the selection to today through a full restart, with the progress bar shown at once.
     */
    public void onClickRefreshNow(View view) {
        progressIndicator.setVisibility(View.VISIBLE);
        LocalDate date = currentDate = LocalDate.now();
        setSelectedDateAndRestart(this, date.getDayOfMonth(), date.getMonthValue(), date.getYear());

    }

    /**
     * A new fragment is created on each call and stored, so onPause can dismiss it.
     */
    public void onClickGoDate() {
        datePickerFragment = new DatePickerFragment();
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Shows the holiday-group dialog and stores it in the static field that onPause dismisses.
     */
    public void onClickGoEvent() {
        goEventDialog = new MyDialogFragmentGoEvent();
        goEventDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        goEventDialog.show(getSupportFragmentManager(), "MyDialogFragmentGoEvent");
    }
    /**
     * Closes the layout action mode in day view, then opens MyEventsActivity; the flag makes
     * onStart and onPostCreate skip setup when the activity returns.
     */
    public void onClickMyEvents() {
        if (!monthViewEnabled) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
        Intent intent = new Intent(getApplicationContext(), MyEventsActivity.class);
        myEventsLauncher.launch(intent);
        myEventsActivityRunning = true;
    }
    /**
     * Opens settings at the main page, with the same flags as onClickNavigationHeader.
     */
    public void onClickGoSettings() {
        pagerRestartRequired = true;
        monthViewEnabled = true;
        Intent intent = new Intent(this, com.teltavio.calendar.SettingsActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("startNotificationPreferenceFragment", false);
        intent.putExtras(extras);
        settingsLauncher.launch(intent);
        settingsLaunched = true;
    }

    /**
     * Called on each month page change. A null start date means the swipe went past the loaded
     * range, so a full restart moves to just outside that range; otherwise the lunar calendar
     * follows the new month and the title is refreshed.
     */
    @Override
    public void onMonthChanged(MonthWidget widget, LocalDate dateStart, boolean swipeDirectionIsForward) {

        LocalDate d;
        if (dateStart == null) {
            double JD;
            if (swipeDirectionIsForward) {
                // The target is two days beyond the range edge, plus the half day these Julian
                // values get, in the swipe direction, so the new calendar is built around the
                // neighbouring month.
                JD = LunarCalendar.rangeEndJd + 0.5 + 2.0;
            } else {
                JD = LunarCalendar.rangeStartJd + 0.5 - 2.0;
            }
            AstroDate ad = new AstroDate(JD);
            d  = LocalDate.of(ad.year, ad.month, ad.day);
            // The selection is cleared first and then set again by setSelectedDateAndRestart to
            // the new date.
            Current.adLocalSelectedGRAY = null;
            setSelectedDateAndRestart(getApplicationContext(), d.getDayOfMonth(), d.getMonthValue(), d.getYear());
            return;
        }

        // The first day of the new page becomes the calendar date at 12:00 and also the stored
        // selection.
        Current.chandravarsha.setDateWithValidation(getApplicationContext(), dateStart.getDayOfMonth(), dateStart.getMonthValue(), dateStart.getYear(), 12, 0);
        Current.adLocalSelectedGRAY = new AstroDate(dateStart.getDayOfMonth(), dateStart.getMonthValue(), dateStart.getYear());

        // The month arrays are 0-based, so March gives m = 2. The same index is used for
        // monthNames, masaPairNames and masaDeityPairNames.
        int m = Current.chandravarsha.gregorianDate.getMonthValue() -1;
        // The year comes from the lunar calendar, not from dateStart.
        int y = Current.chandravarsha.getGregorianYear();
        // The title shows the month name, two spaces and the year, for example "March  2024".
        titleView.setText(CalendarStyles.monthNames[m] + "  " + y);
        // In a lunar year with an added month, the subtitle text comes from Util; otherwise it
        // pairs the masa and deity names found at the same month index.
        if (Current.chandravarsha.hasAdhikaMasa) {
            subtitleView.setText(String.valueOf(Current.chandravarsha.yearNumber) + " " + Util.getVedicAndVaishnavaMasasInLeap());
        } else {
            subtitleView.setText(String.valueOf(Current.chandravarsha.yearNumber) + " " + CalendarUtils.masaPairNames[m] + "/" + CalendarUtils.masaDeityPairNames[m]);
        }
        // A day pager reset is requested so the day view follows the new month.
        dayPagerRestartRequired = true;
    }

    /**
     * Created in an instance initializer so the listener holds this activity from construction on.
     */
    public final CalendarViewListener calendarViewListener;     {

        calendarViewListener = new CalendarViewListener(this);
    }

    public final DayWidgetListener dayWidgetListener;    {

        dayWidgetListener = new DayWidgetListener(this);
    }

    /**
     * Callback that builds and handles the layout action mode opened by onClickChangeLayout.
     */
    public final CalendarLayoutMenuCallback actionModeCallback = new CalendarLayoutMenuCallback(this);



    /**
     * Handles the calendar permission request started from the export navigation item.
     */
    public final ActivityResultLauncher<String[]> permissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    new CalendarPermissionsResultListener(MainActivity.this));

    /**
     * The drawer toggle and the home button are handled first. Toolbar actions then run their
     * click methods. In DEBUG builds the test items are checked by id, and anything not returned
     * earlier goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        // Toolbar items handled here break out of the switch and still pass through the DEBUG
        // checks before reaching super.
        switch (item.getItemId()) {
            case R.id.action_toolbar_refresh:
                onClickRefreshNow(findViewById(R.id.action_toolbar_refresh));
                break;
            case R.id.action_toolbar_layout:
                onClickChangeLayout();
                break;
            case R.id.action_toolbar_events:
                onClickGoEvent();
                break;
        }

        if (getApplicationContext().getResources().getString(com.teltavio.calendar.R.string._build_type).equals("DEBUG")) {
            if (item.getItemId() == 0) {
                Intent intent = new Intent(getApplicationContext(), TestActivityCalendar.class);
                startActivity(intent);
                return true;
            }
            if (getApplicationContext().getResources().getString(com.teltavio.calendar.R.string._build_type).equals("DEBUG")) {
                if (item.getItemId() == 1) {
                    Intent intent = new Intent(getApplicationContext(), TestActivityEkadashi.class);
                    startActivity(intent);
                    return true;
                }

                if (getApplicationContext().getResources().getString(com.teltavio.calendar.R.string._build_type).equals("DEBUG")) {
                    // Item 2 is consumed without any action.
                    if (item.getItemId() == 2) {
                        return true;
                    }

                    if (getApplicationContext().getResources().getString(com.teltavio.calendar.R.string._build_type).equals("DEBUG")) {
                        // Opens the system settings for the my_channel_01 channel, and only when
                        // that channel exists.
                        if (item.getItemId() == 3) {
                            final NotificationManager manager = getSystemService(NotificationManager.class);
                            NotificationChannel channel = manager.getNotificationChannel("my_channel_01");
                            if (channel != null) {
                                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                                startActivity(intent);
                            }
                            return true;
                        }

                        if (getApplicationContext().getResources().getString(com.teltavio.calendar.R.string._build_type).equals("DEBUG")) {
                            // On Android 13 and later, asks the system to revoke the notification
                            // and calendar permissions once the process is killed; failures are
                            // logged.
                            if (item.getItemId() == 4) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    try {
                                        Context context = getApplicationContext();
                                        context.revokeSelfPermissionOnKill(Manifest.permission.POST_NOTIFICATIONS);
                                        context.revokeSelfPermissionsOnKill(Arrays.asList(CALENDAR_PERMISSIONS));
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception: " + e);
                                    }
                                }
                            } else {
                                // Items 5 and 6 are checked only on the branch where the id is not
                                // 4.
                                if (getApplicationContext().getResources().getString(com.teltavio.calendar.R.string._build_type).equals("DEBUG")) {
                                    if (item.getItemId() == 5) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                        startActivity(intent);
                                    } else {
                                        if (getApplicationContext().getResources().getString(com.teltavio.calendar.R.string._build_type).equals("DEBUG")) {
                                            if (item.getItemId() == 6) {
                                                // Item 6 schedules a one-shot alarm for the stored
                                                // selected date, passing day, month and year as
                                                // shorts.
                                                AstroDate astroDate = Current.adLocalSelectedGRAY;
                                                SettingsActivity.oneShotAlarm(getApplicationContext(), AlarmReceiver.class,
                                                        "fireDate", (short) astroDate.day, (short) astroDate.month, (short) astroDate.year);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Result handler for SettingsActivity; both settings entry points launch through it.
     */
    public final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new BackOnFailureResultHandler(MainActivity.this));

    public final ActivityResultLauncher<Intent> helpLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ResultCodeLogger());

    public final ActivityResultLauncher<Intent> newEventLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ResultKeyReader());

    public final ActivityResultLauncher<Intent> myEventsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ResultCodeLoggerTwo());

    /**
     * Result handler for the location picker.
     */
    public final ActivityResultLauncher<Intent> locationLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                new LocationResultHandler(MainActivity.this));

    public final ActivityResultLauncher<Intent> exportLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ResultCodeLoggerThree());

    /**
     * Receives the answer to the battery optimization request sent below.
     */
    public final ActivityResultLauncher<Intent> batteryOptimizationLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new DozeResultHandler(MainActivity.this));

    /**
     * Asks the system to exempt the app from battery optimizations, but only if it is not exempt
     * already. The package URI uses Current.packageName, which onCreate sets. A missing settings
     * screen is logged and not rethrown.
     */
    @SuppressLint("BatteryLife")
    @RequiresApi(api = Build.VERSION_CODES.R)
    public final void requestIgnoreBatteryOptimizations() {
        if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + Current.packageName));
            try {
                Log.e(TAG, "Calling ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                batteryOptimizationLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Failed to call ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS " + e);
            }
        }
    }

    /**
     * The stored language is applied again after each configuration change, before the drawer
     * toggle is updated; drawerToggle is assigned in continueSetContentView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CalendarUtils.updateLocale( this, Current.language);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Prepares process-wide values: package version, theme colours, fonts, locale and the
     * locale-bound date formatters. The content view is not set here; that happens in
     * continueSetContentView.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "==============================  onCreate ==============================");
        activityCreated = true;

        // If a launcher intent opens this activity on top of an existing task, the duplicate task
        // is finished and removed. Execution still continues to the end of onCreate.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finishAndRemoveTask();
            }
        }


        PackageInfo p = null;
        try {
            PackageManager manager = getPackageManager();
            p = manager.getPackageInfo(getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // "0.0.0" is used when the package lookup fails, so the first-launch key in
        // AsyncTask_RestartPager is always built from a non-null version.
        Current.PACKAGE_VERSION_ = p != null ? p.versionName : "0.0.0";

        // monthColors and dateFormatters are written at indexes 0..6, so both arrays need at least
        // seven slots.
        CalendarStyles.monthColors[0] = getResources().getColor(R.color.theme0);
        CalendarStyles.monthColors[1] = getResources().getColor(R.color.theme1);
        CalendarStyles.monthColors[2] = getResources().getColor(R.color.theme2);
        CalendarStyles.monthColors[3] = getResources().getColor(R.color.theme3);
        CalendarStyles.monthColors[4] = getResources().getColor(R.color.theme4);
        CalendarStyles.monthColors[5] = getResources().getColor(R.color.theme5);
        CalendarStyles.monthColors[6] = getResources().getColor(R.color.theme6);

        // Shared fonts used by the calendar drawing code.
        CalendarStyles.regularTypeface = getResources().getFont(R.font.roboto_regular);
        CalendarStyles.boldTypeface = getResources().getFont(R.font.roboto_bold);



        final Context appCtx = getApplicationContext();

        // Built from the application context, so the reference does not hold this activity.
        LocalBroadcastManager_ =  LocalBroadcastManager.getInstance(appCtx);

        // The preferences are read through the context returned by applyUiLanguage.
        Context context = CalendarUtils.applyUiLanguage(appCtx);
        CalendarUtils.updateLocale(this, Current.language);

        currentDate = LocalDate.now();

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed from a string, in the form the first-launch seeding writes with Integer.toString.
        Current.dtfmt_index = Integer.parseInt(myPrefs.getString("dt_format", "0"));


        // Each formatter is rebound to Current.locale as it stands after the locale calls above.
        CalendarStyles.dateFormatters[0] = CalendarStyles.dateFormatters[0].withLocale(Current.locale);
        CalendarStyles.dateFormatters[1] = CalendarStyles.dateFormatters[1].withLocale(Current.locale);
        CalendarStyles.dateFormatters[2] = CalendarStyles.dateFormatters[2].withLocale(Current.locale);
        CalendarStyles.dateFormatters[3] = CalendarStyles.dateFormatters[3].withLocale(Current.locale);
        CalendarStyles.dateFormatters[4] = CalendarStyles.dateFormatters[4].withLocale(Current.locale);
        CalendarStyles.dateFormatters[5] = CalendarStyles.dateFormatters[5].withLocale(Current.locale);
        CalendarStyles.dateFormatters[6] = CalendarStyles.dateFormatters[6].withLocale(Current.locale);

        // Both lotus icons are tinted with the ekadashi colour; the right one also gets alpha 70
        // of 255, about 27% opacity.
        CalendarStyles.iconLeft = CalendarUtils.loadDrawable(getResources(), R.drawable.lotusblack0_356x356_50_256_50, getTheme());
        CalendarStyles.iconLeft.setTint(getResources().getColor(R.color.ekadashi));
        CalendarStyles.iconRight = CalendarUtils.loadDrawable(getResources(), R.drawable.lotusblack1_356x356_50_256_50, getTheme());
        CalendarStyles.iconRight.setAlpha(70);
        CalendarStyles.iconRight.setTint(getResources().getColor(R.color.ekadashi));

        // Stored for updateNavigationHeader and the battery optimization request.
        Current.packageName = getPackageName();

    }

    /**
     * Registers the local receiver first, then either builds the screen or sends the user to
     * InstallActivity. It returns early while installation is running or a child activity is
     * coming back.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Log.e(TAG, "==============================  onStart " + " Current.isFirstAppRun = " + Current.isFirstAppRun + ", exitFromInstallation = " + exitFromInstallation);

        wrapperRegisterLocalBroadcastReciever();

        // When any of these flags is set, the existing views are kept, and onResume decides what
        // to rebuild.
        if (exitFromInstallation || Current.isFirstAppRun || settingsLaunched || myEventsActivityRunning || exportLaunched || newEventActivityRunning || installFinished)
            return;

        // -1 is the default when no location has been saved.
        int locationIndex = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("location_index", -1);
        Current.indexCurrentLocation = locationIndex;
        // A stored index from 0 to MAX_LOCATIONS - 1 counts as a completed setup, and the screen
        // is built at once.
        if (locationIndex >= 0 && locationIndex < MyLocationActivity.MAX_LOCATIONS) {
            continueSetContentView();
            return;
        }
        // Marks the first run so onPostCreate and onResume skip their work while InstallActivity
        // is open.
        Current.isFirstAppRun = true;

        Intent intent = new Intent(MainActivity.this, InstallActivity.class);
        installLauncher.launch(intent);
    }

    /**
     * super.onDestroy runs first, and System.exit(0) then ends the whole process.
     */
    @Override
    public final void onDestroy() {
        Log.e(TAG, "==============================  onDestroy ==============================");
        super.onDestroy();
        System.exit(0);
        overridePendingTransition(0, 0);
    }

    /**
     * Builds the whole screen: resource strings, weekday names, layout preferences, content view,
     * toolbar, widgets, drawer and navigation handlers. onResume calls it again after settings
     * return, which rebuilds every view and listener from scratch.
     */
    public final void continueSetContentView() {

        Log.e(TAG, "==============================  continueSetContentView ============================== ");


        // The locale is applied before any string resource is loaded, so titles and arrays use the
        // chosen language.
        CalendarUtils.updateLocale(this, Current.language);

        Current.appTitle = getResources().getString(R.string.title_activity_main);
        Current.appName = getResources().getString(com.teltavio.calendar.R.string.app_name_calendar);
        Current.fast1Array_ = getResources().getStringArray(com.teltavio.calendar.R.array.holiday_fast1_array);
        Current.fast2Array_ = getResources().getStringArray(com.teltavio.calendar.R.array.holiday_fast2_array);

        CalendarStyles.monthNames = getResources().getStringArray(com.teltavio.calendar.R.array.calendar_months_array);
        // getShortWeekdays returns eight entries with index 0 empty and Sunday at Calendar.SUNDAY,
        // which is 1. Copying seven entries from index 1 fills weekdayNames with Sunday at 0 and
        // Saturday at 6.
        System.arraycopy(new DateFormatSymbols(Current.locale).getShortWeekdays(), 1, CalendarStyles.weekdayNames, 0, 7);


        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        Current.horizontalCalendarLayout = myPrefs.getBoolean("calendar_layout_horizontal",
                true);

        // The default is Calendar.MONDAY, so weeks start on Monday until the user changes the
        // setting.
        Current.firstDayOfWeek = myPrefs.getInt("calendar_layout_first_day_of_week",
                Calendar.MONDAY);

        Current.colorEkadashi = getResources().getColor(com.teltavio.calendar.R.color.ekadashi);
        Current.colorEkadashi50 = getResources().getColor(com.teltavio.calendar.R.color.ekadashiWithAlphaLevel_50);

        // These defaults match the values the first-launch seeding writes.
        Current.TextDescriptionFontSize = myPrefs.getInt("text_description_font_size", 19);
        Current.CalculationsAlgorithmAyanamsha = myPrefs.getFloat("calculations_algorithm_ayanamsha", 24.1F);
        Current.CalculationsAlgorithmCelestial = myPrefs.getBoolean("calculations_algorithm_horizon_celestial", false);

        Current.notifications_calendar_enable = myPrefs.getBoolean("notifications_calendar_enable", true);
        // setContentView must run before any findViewById below, or the lookups return null.
        setContentView(com.teltavio.calendar.R.layout.activity_main);
        toolbar = (Toolbar) findViewById(com.teltavio.calendar.R.id.toolbarMain);
        setSupportActionBar(toolbar);

        // The built-in title is hidden, because the toolbar layout supplies its own title and
        // subtitle views.
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        titleView = (AppCompatTextView) toolbar.findViewById(com.teltavio.calendar.R.id.toolbarTitle);
        subtitleView = (TextView) toolbar.findViewById(com.teltavio.calendar.R.id.toolbarSubTitle);

        monthWidget = (MonthWidget) findViewById(com.teltavio.calendar.R.id.idMonthWidget);
        dayWidget = (DayWidget) findViewById(com.teltavio.calendar.R.id.idCalendarDayWidget);
        // The day widget gets the fragment manager it needs to show its own dialogs.
        dayWidget.setFragmentManager(getSupportFragmentManager());
        progressIndicator = findViewById(com.teltavio.calendar.R.id.linearProgressIndicator);


        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button; onPostCreate syncs its
        // icon state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        navigationView = findViewById(R.id.nvView);
        // The header is the first header view of the navigation drawer and is what
        // updateNavigationHeader fills.
        navigationHeader = navigationView.getHeaderView(0);

        // A new listener is installed each time continueSetContentView runs.
        navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // Each case handles one drawer entry; the drawer is closed after every case.
                    switch (menuItem.getItemId()) {
                        case R.id.myevents_item: {
                            onClickMyEvents();
                            break;
                        }
                        case R.id.export_item: {
                            if (checkCalendarMultiPermissions(MainActivity.this)) {
                                // Already granted: no permission dialog pauses this activity, so no
                                // onResume follows to open the export; it opens here instead.
                                exportLaunched = true;
                                exportLauncher.launch(new Intent(MainActivity.this, ExportActivity.class));
                                break;
                            }
                            // onResume opens ExportActivity once the permission result has set exportRequested.
                            exportPending = true;
                            permissionsLauncher.launch(CALENDAR_PERMISSIONS);
                            break;
                        }
                        case R.id.calendar_settings_item: {
                            onClickGoSettings();
                            break;
                        }
                        case R.id.help_item: {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtils.APP_HELP_INAPP));
                            // The link is sent as a local broadcast, and ViewActivity is started
                            // with the same link. A toast is shown when ViewActivity does not resolve.
                            LocalBroadcastManager_ = LocalBroadcastManager.getInstance(getApplicationContext());
                            LocalBroadcastManager_.sendBroadcast(intent);
                            Intent intent2 = new Intent(MainActivity.this, ViewActivity.class);
                            intent2.setData(intent.getData());
                            if (intent2.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent2);
                            } else
                                Toast.makeText(MainActivity.this, "Sorry, the application for process the action is not found", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The same broadcast-then-start pattern as the help item, using the about
                        // link.
                        case R.id.aboutevents_item: {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtils.APP_ABOUT_INAPP));
                            LocalBroadcastManager_ = LocalBroadcastManager.getInstance(getApplicationContext());
                            LocalBroadcastManager_.sendBroadcast(intent);
                            Intent intent2 = new Intent(MainActivity.this, ViewActivity.class);
                            intent2.setData(intent.getData());
                            if (intent2.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent2);
                            } else
                                Toast.makeText(MainActivity.this, "Sorry, the application for process the action is not found", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The same pattern again, using the changelog link.
                        case R.id.changelog_item: {
                            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtils.CHANGELOG_INAPP));
                            LocalBroadcastManager_ = LocalBroadcastManager.getInstance(getApplicationContext());
                            LocalBroadcastManager_.sendBroadcast(intent2);
                            Intent intent3 = new Intent(MainActivity.this, ViewActivity.class);
                            intent3.setData(intent2.getData());
                            if (intent3.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent3);
                            } else
                                Toast.makeText(MainActivity.this, "Sorry, the application for process the action is not found", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The tapped item id travels in the arguments under
                        // MY_DIALOG_PARAMETER_STUB, and the dialog is stored so onPause can
                        // dismiss it.
                        case R.id.acknowledgments_item: {
                            final FragmentManager fm = getSupportFragmentManager();
                            dialog = new AboutDialogs.AcknowledgmentsDialogFragment();
                            Bundle args = new Bundle();
                            args.putInt(MY_DIALOG_PARAMETER_STUB, menuItem.getItemId());
                            dialog.setArguments(args);
                            dialog.show(fm, CommonUtils.ACKNOWLEDGMENTS_DIALOG);
                            break;
                        }
                        // queryIntentActivities checks that at least one activity can open the
                        // store link; otherwise a toast is shown.
                        case R.id.rate_app_item: {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(CommonUtils.APP_GOOGLE_PLAY_LINK_));
                            PackageManager manager = getPackageManager();
                            List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
                            if (infos.size() > 0) {
                                startActivity(i);
                            } else
                                Toast.makeText(getApplicationContext(), "Sorry, the application for process the action is not found", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case R.id.app_version_item: {
                            final FragmentManager fm = getSupportFragmentManager();
                            infoDialog = new AboutDialogs.AboutDialogFragment();
                            Bundle args = new Bundle();
                            args.putInt(MY_DIALOG_PARAMETER_STUB, menuItem.getItemId());
                            infoDialog.setArguments(args);
                            infoDialog.show(fm, CommonUtils.APP_DIALOG);
                            break;

                        }
                    }
                    drawerLayout.closeDrawers();

                    return true;
                }
            }
        );
        // In DEBUG builds, a VIEW link with scheme vaishnava and host calendar sets
        // Current.isDeepLinkAppRun, which onPostCreate reads.
        if (getApplicationContext().getResources().getString(R.string._build_type).equals("DEBUG")) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (("vaishnava".equals(data.getScheme()) && ("calendar".equals(data.getHost())))) {
                    Log.e(TAG, "getDataString() = " + intent.getDataString());
                    Log.e(TAG, "getScheme() = " + data.getScheme());
                    Log.e(TAG, "getHost() = " + data.getHost());
                    Log.e(TAG, "getUserInfo() = " + data.getUserInfo());
                    Log.e(TAG, "getPath() = " + data.getPath());
                    Log.e(TAG, "getLastPathSegment() = " + data.getLastPathSegment());
                    String lastPathSegment;
                    // The two test paths give -1 when the last segment is "calendar" and -2
                    // otherwise.
                    if ((data.getPath().equals("/test/calendar") || (data.getPath().equals("/test/ekadashi")))) {
                        lastPathSegment = data.getLastPathSegment();
                        if (lastPathSegment.equals("calendar"))
                            Current.isDeepLinkAppRun = -1;
                        else
                            Current.isDeepLinkAppRun = -2;
                    } else {
                        lastPathSegment = data.getLastPathSegment();
                        int itemCalendar = 0;
                        try {
                            itemCalendar = Integer.parseInt(lastPathSegment);
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, nfe.toString());
                        }
                        if (itemCalendar > 0)
                            Current.isDeepLinkAppRun = itemCalendar;
                    }
                }
            }
        }
        // Back presses go to BackPressedCallback, registered with this activity as lifecycle owner
        // so it is active only while the activity is started.
        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(MainActivity.this));

        Log.e(TAG, "==============================  continueSetContentView end. ==============================");
    }

    /**
     * Draws the drawer header: the same notification status icon on all five status views, plus
     * location, time-zone and DST lines and the app name.
     */
    public final void updateNavigationHeader() {
        int resId;
        // The icon depends only on the single calendar notification switch.
        if (Current.notifications_calendar_enable)
            resId = R.drawable.notifications_active_20px;
        else
            resId = R.drawable.notifications_off_20px;
        AppCompatImageView status0 = (AppCompatImageView) navigationHeader.findViewById(R.id.status0);
        status0.setImageDrawable(CalendarUtils.loadDrawable(getResources(), resId, getTheme()));
        AppCompatImageView status1 = (AppCompatImageView) navigationHeader.findViewById(R.id.status1);
        status1.setImageDrawable(CalendarUtils.loadDrawable(getResources(), resId, getTheme()));
        AppCompatImageView status2 = (AppCompatImageView) navigationHeader.findViewById(R.id.status2);
        status2.setImageDrawable(CalendarUtils.loadDrawable(getResources(), resId, getTheme()));
        AppCompatImageView status3 = (AppCompatImageView) navigationHeader.findViewById(R.id.status3);
        status3.setImageDrawable(CalendarUtils.loadDrawable(getResources(), resId, getTheme()));
        AppCompatImageView status4 = (AppCompatImageView) navigationHeader.findViewById(R.id.status4);
        status4.setImageDrawable(CalendarUtils.loadDrawable(getResources(), resId, getTheme()));

        TextView infoNowTextView = (AppCompatTextView) navigationHeader.findViewById(R.id.infoNow);
        if (null != infoNowTextView) {

            String infoNow = "";

            // The location line is added only when the running package name equals the one written
            // in the code.
            if (!Current.packageName.isEmpty() && Current.packageName.equals("com.teltavio.calendar")) {
                infoNow += Current.location + "\n";
            }
            // jdCorrectionTZ is a fraction of a day, so multiplying by 24 gives hours; 0.125 is
            // shown as "+3.0" with the hours label.
            infoNow += getResources().getString(R.string.pref_title_tz_name) + " = " + String.format("%+.1f", Current.jdCorrectionTZ * 24.0) + " " + getResources().getString(R.string.hours);

            if (Current.chandravarsha != null) {

                double LMTcorrection = 0.0;

                double JD = Current.chandravarsha.julianDay;
                double DST_STARTS_JD = LunarCalendar.dstWindowStart;
                double DST_ENDS_JD = LunarCalendar.dstWindowEnd;

                // 60 / (24 * 60) is one hour as a fraction of a day, about 0.0417, and it becomes
                // 1.0 after the multiplication by 24 below. It is added only when
                // dstWindowStart is positive and JD is either inside the window from
                // dstWindowStart to dstWindowEnd or at or after dstNextJd.
                if (DST_STARTS_JD > 0 &&
                        (DST_STARTS_JD <= JD && JD <= DST_ENDS_JD || LunarCalendar.dstNextJd <= JD))
                    LMTcorrection += 60.0 / (24.0 * 60.);

                // After conversion to hours, LMTcorrection is 0.0 or 1.0, so the DST line appears
                // only when the one hour was added, and it reads "+1.0".
                LMTcorrection *= 24;
                if ((LMTcorrection >= 0.5) || (LMTcorrection <= -0.5)) {
                    infoNow += "\n";
                    infoNow += getResources().getString(R.string.pref_title_dst_name_short) + " = " + String.format("%+.1f", LMTcorrection) + " " + getResources().getString(R.string.hours);
                }
            }
            infoNowTextView.setText(infoNow);
        }

        TextView infoHeaderTextView = (AppCompatTextView) navigationHeader.findViewById(R.id.infoHeader);
        if (null != infoHeaderTextView) {
            infoHeaderTextView.setText(Current.appName);
        }
    }

    /**
     * Dismisses every dialog this activity tracks and closes the action mode, so none stays
     * attached while the activity is away. It does nothing while an installation exit is pending.
     */
    @Override
    public final void onPause() {
        super.onPause();
        Log.e(TAG, "==============================  onPause ==============================  exitFromInstallation = " + exitFromInstallation);
        if (exitFromInstallation) {
            Log.e(TAG, "==============================  onPause return.");
            return;
        }

        if (infoDialog != null)
            infoDialog.dismiss();
        // The static dialog fields are copied into locals before the null checks.
        DialogFragment goEventDialog = MainActivity.goEventDialog;
        if (goEventDialog != null)
            goEventDialog.dismiss();
        DialogFragment infoListDialog = MainActivity.infoListDialog;
        if (infoListDialog != null)
            infoListDialog.dismiss();
        DialogFragment dialog = this.dialog;
        if (dialog != null)
            dialog.dismiss();
        DialogFragment datePickerFragment = this.datePickerFragment;
        if (datePickerFragment != null)
            datePickerFragment.dismiss();
        Log.e(TAG, "==============================  onPause EXIT");

        // actionMode is finished here but set to null only in onStop.
        if (actionMode != null) {
            Log.e(TAG, "==============================  onPause " + "actionMode.finish()");
            actionMode.finish();
        }

    }


    /**
     * Registers the receiver again, since onStop removed it.
     */
    @Override
    public final void onRestart() {
        super.onRestart();
        Log.e(TAG, "==============================  onRestart ==============================");
        wrapperRegisterLocalBroadcastReciever();
    }

    /**
     * Drops the dialog and action-mode references and unregisters the local receiver. When an
     * installation exit is pending, it also clears the default preferences and ends the process.
     */
    @Override
    public final void onStop() {
        super.onStop();
        Log.e(TAG, "==============================  onStop " + " Current.isFirstAppRun = " + Current.isFirstAppRun + ", exitFromInstallation = " + exitFromInstallation);
        if (infoDialog != null)
            infoDialog = null;
        if (goEventDialog != null)
            goEventDialog = null;
        if (infoListDialog != null)
            infoListDialog = null;
        if (dialog != null)
            dialog = null;
        if (datePickerFragment != null)
            datePickerFragment = null;
        actionMode = null;

        // The field is set to null after unregistering, so wrapperRegisterLocalBroadcastReciever
        // registers a new receiver on the next start.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastResultReceiver);
        broadcastResultReceiver = null;


        if (exitFromInstallation) {
            Log.e(TAG, "==============================  onStop " + "exitFromInstallation");
            // All default shared preferences are erased with commit before exit, so the next
            // launch starts without a stored location.
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
            exitFromInstallation = false;
            System.exit(0);
        }
    }

    /**
     * Finishes startup: a deep link seeds locations and environment, and otherwise older
     * single-location preferences are moved into the locations_list_gson JSON. If no valid
     * location results, an installation exit starts.
     */
    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.e(TAG, "==============================  onPostCreate " + " Current.isFirstAppRun = " + Current.isFirstAppRun + ", exitFromInstallation = " + exitFromInstallation);

        // It is skipped during installation and while a child activity is returning, for the same
        // reasons as in onStart.
        if (exitFromInstallation || Current.isFirstAppRun)
            return;
        if (settingsLaunched || myEventsActivityRunning || exportLaunched || newEventActivityRunning || installFinished) {
            Log.e(TAG, "==============================  onPostCreate return 2.");
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Only positive deep-link values trigger the seeding, and the value is reset to 0 so it
        // runs once.
        if (Current.isDeepLinkAppRun > 0) {
            Util.addLocationsDeepLink(getApplicationContext(),preferences);
            Util.initEnvironmentDeepLink(preferences, 1, Current.horizontalCalendarLayout,Current.firstDayOfWeek);
            wrapperRegisterLocalBroadcastReciever();
            drawerToggle.syncState();
            Current.isDeepLinkAppRun = 0;
        } else {

            // The location index is read again here, because onStart may not have run its own
            // check.
            Current.indexCurrentLocation = preferences.getInt("location_index", -1);

            String location_text;

            int locationIndex = Current.indexCurrentLocation;
            // An invalid index triggers migration: first from a preset location name, then from
            // manually entered coordinates.
            if (locationIndex < 0 || locationIndex >= MyLocationActivity.MAX_LOCATIONS) {
                Log.e(TAG, " onPostCreate !!!!!!!!!!!!!!!!!!!!!!!! ????????????????????????");
                location_text = preferences.getString("location_text", "");
                if (!location_text.isEmpty()) {
                    Context applicationContext = getApplicationContext();
                    Resources resources = applicationContext.getResources();
                    SharedPreferences preferencesTemp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                    ArrayList<String> old_locations_name = new ArrayList<String>();
                    old_locations_name.addAll(Arrays.asList(resources.getStringArray(R.array.locations_array)));
                    int indexCurrentLocationTemp = -1;
                    // A preset name is found by its position in locations_array, and that position
                    // indexes the parallel latitude, longitude and time-zone arrays. A name not in
                    // the list leaves the index at -1.
                    if (old_locations_name.contains(location_text)) {
                        int old_location_index = old_locations_name.indexOf(location_text);

                        ArrayList<String> old_lat = new ArrayList<String>();
                        old_lat.addAll(Arrays.asList(resources.getStringArray(R.array.latitudes_array)));
                        String latitude = old_lat.get(old_location_index);

                        ArrayList<String> old_lon = new ArrayList<String>();
                        old_lon.addAll(Arrays.asList(resources.getStringArray(R.array.longitudes_array)));
                        String longitude = old_lon.get(old_location_index);

                        ArrayList<String> old_tz = new ArrayList<String>();
                        old_tz.addAll(Arrays.asList(resources.getStringArray(R.array.tz_array)));
                        String timezone = old_tz.get(old_location_index);

                        // The old DST choice is parsed from its string preference, with "0" as
                        // default.
                        int dstIndex = Integer.parseInt(preferencesTemp.getString("dst", "0"));

                        // A one-location MyLocations object is filled at slot 0, and its own
                        // indexCurrentLocation becomes the new current index.
                        MyLocations myLocations = new MyLocations(
                                Current.GSON_FORMAT_VERSION_LOCATION_CURRENT,
                                1,
                                0);
                        myLocations.location[0] = location_text;
                        myLocations.latitude[0] = latitude;
                        myLocations.longitude[0] = longitude;
                        myLocations.timeZone[0] = timezone;
                        myLocations.dst[0] = dstIndex;
                        indexCurrentLocationTemp = myLocations.indexCurrentLocation;


                        Gson gson = new Gson();
                        String jsonString = gson.toJson(myLocations);
                        Log.e("MyLocationActivity", "================= 2 jsonString='" + jsonString + "'");

                        // The JSON is committed first, and only then are the old keys removed and
                        // applied through the same editor, so the new list exists before the old
                        // data is dropped.
                        SharedPreferences.Editor editor = preferencesTemp.edit();
                        editor.putString("locations_list_gson", jsonString);
                        editor.commit();
                        editor.remove("location_text");
                        editor.remove("dst");
                        editor.apply();
                    }
                    Current.indexCurrentLocation = indexCurrentLocationTemp;
                } else {
                    int indexCurrentLocationTemp = -1;
                    // Manual coordinates are migrated only when the name, latitude, longitude and
                    // time zone are all present and valid; if any check fails, the index stays -1
                    // and no keys are removed.
                    location_text = preferences.getString("manual_location_text", "");
                    if (!location_text.isEmpty()) {
                        Context applicationContext = getApplicationContext();
                        SharedPreferences preferencesTemp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                        String latitude = preferencesTemp.getString("manual_latitude_signed_decimal_degrees", "");
                        if (!latitude.isEmpty() && CalendarUtils.isValidLatitude(latitude)) {
                            MyLocations myLocations = new MyLocations(
                                    Current.GSON_FORMAT_VERSION_LOCATION_CURRENT,
                                    1,
                                    0);
                            myLocations.location[0] = location_text;

                            myLocations.latitude[0] = latitude;

                            String longitude = preferencesTemp.getString("manual_longitude_signed_decimal_degrees", "");
                            if (!longitude.isEmpty() && CalendarUtils.isValidLongitude(longitude)) {
                                myLocations.longitude[0] = longitude;

                                String timezone = preferencesTemp.getString("manual_timeZone_signed_decimal_hours", "");
                                if (!timezone.isEmpty() && CalendarUtils.isValidTimezone(timezone)) {
                                    myLocations.timeZone[0] = timezone;
                                    int dstIndex = Integer.parseInt(preferencesTemp.getString("dst", "0"));
                                    myLocations.dst[0] = dstIndex;
                                    indexCurrentLocationTemp = myLocations.indexCurrentLocation;

                                    Gson gson = new Gson();
                                    String jsonString = gson.toJson(myLocations);
                                    Log.e("MyLocationActivity", "================= 3 jsonString='" + jsonString + "'");

                                    SharedPreferences.Editor editor = preferencesTemp.edit();
                                    editor.putString("locations_list_gson", jsonString);
                                    editor.commit();

                                    editor.remove("manual_location_text");
                                    editor.remove("manual_latitude_signed_decimal_degrees");
                                    editor.remove("manual_longitude_signed_decimal_degrees");
                                    editor.remove("manual_timeZone_signed_decimal_hours");
                                    editor.remove("dst");
                                    editor.apply();
                                }
                            }
                        }
                        // This assignment runs only when a manual location name exists; with no
                        // name, the index read from preferences is kept.
                        Current.indexCurrentLocation = indexCurrentLocationTemp;
                    }
                }
            }
            // Without a usable location, exitFromInstallation is set and a back press is
            // dispatched. If the activity then stops, onStop clears the preferences and exits.
            if (Current.indexCurrentLocation < 0 || Current.indexCurrentLocation >= MyLocationActivity.MAX_LOCATIONS) {
                Log.e(TAG, "FIXME 191 ==============================  finish()");
                exitFromInstallation = true;
                getOnBackPressedDispatcher().onBackPressed();
            } else {

                // A valid location registers the receiver if needed and syncs the drawer icon.
                wrapperRegisterLocalBroadcastReciever();
                drawerToggle.syncState();
            }
        }
    }

    /**
     * The selected date is saved as day, month, year and seconds, in that order, only when one is
     * stored.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AstroDate astroDate = Current.adLocalSelectedGRAY;
        if (astroDate != null)
            outState.putIntArray("dmys", new int[]{astroDate.day, astroDate.month, astroDate.year, astroDate.second()});
        Log.e(TAG, "==============================  onSaveInstanceState ==============================" );
    }
    /**
     * The array is read in the same order it was saved and rebuilt with the four-argument
     * AstroDate constructor.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e(TAG, "==============================  onRestoreInstanceState ==============================" );
        if (savedInstanceState.containsKey("dmys")) {
            int dmys[] = savedInstanceState.getIntArray("dmys");
            Log.e(TAG, "==============================  onRestoreInstanceState");
            Current.adLocalSelectedGRAY = new AstroDate(dmys[0], dmys[1], dmys[2], dmys[3]);
        }
    }

    /**
     * Picks the date to show, clears the flag of any returning child activity, and ends with a
     * full restart on that date. Early returns keep the current screen unchanged during
     * installation, export and install returns.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Log.e(TAG, "==============================  onResume " + " Current.isFirstAppRun = " + Current.isFirstAppRun + ", exitFromInstallation = " + exitFromInstallation);

        // The date is captured before the selection is cleared below, so the restart keeps the
        // current selection.
        LocalDate selectedDate = getSelectedDate();
        if (exitFromInstallation || Current.isFirstAppRun) {
            Log.e(TAG, "==============================  onResume return.");
            return;
        }


        // After a permission request for export, this resume opens ExportActivity only if
        // exportRequested is set. Either way it clears exportPending and skips the restart.
        if (exportPending) {
            if (exportRequested) {
                Intent intent = new Intent(this, ExportActivity.class);
                exportLauncher.launch(intent);
                exportLaunched = true;
            }
            exportPending = false;
            return;
        }


        // Coming back from installation or export leaves the current screen as it is and only
        // clears both flags.
        if (installFinished || exportLaunched) {
            installFinished = false;
            exportLaunched = false;
            return;
        } else if (com.teltavio.calendar.MainActivity.settingsLaunched) {
            // Settings may have changed language, layout or location, so the whole screen is built
            // again before the restart.
            com.teltavio.calendar.MainActivity.settingsLaunched = false;
            continueSetContentView();
        } else if (com.teltavio.calendar.MainActivity.myEventsActivityRunning) {
            // Returning from my events only clears the flag; the restart below redraws the
            // markers.
            com.teltavio.calendar.MainActivity.myEventsActivityRunning = false;

        } else if (com.teltavio.calendar.MainActivity.newEventActivityRunning) {
            // After a new event, its solar date becomes the date to show and its marker is added
            // to the matching month cell.
            newEventActivityRunning = false;
            Log.e(TAG, "flagNewEventActivityRunning: Current.adLocalSelectedGRAY=" + (Current.adLocalSelectedGRAY == null ? "NULL" : Current.adLocalSelectedGRAY.toString()));

            if (com.teltavio.calendar.MainActivity.newEventIndex > 0) {
                AbstractEvent event = Single.e4Array_[com.teltavio.calendar.MainActivity.newEventIndex - 1];

                // The solar date is computed before it is read, and a null result ends onResume
                // without a restart.
                Calculate.calculateSolarDayForMyEvent(event);

                selectedDate = event.getSolarDate();
                if (selectedDate == null) return;

                addMyEventFromMonthPagerAdapter(selectedDate, com.teltavio.calendar.MainActivity.newEventIndex);
                Log.e(TAG, "flagNewEventActivityRunning: date=" + selectedDate.toString());

                // The new event is shown in month view, and the day pager is reset as well.
                monthViewEnabled = true;
                dayPagerRestartRequired = true;
            }
        }
        // The stored selection is cleared, and setSelectedDateAndRestart then stores selectedDate
        // again in its place.
        Current.adLocalSelectedGRAY = null;
        setSelectedDateAndRestart(this, selectedDate.getDayOfMonth(), selectedDate.getMonthValue(), selectedDate.getYear());
    }

    /**
     * Turns calendar notifications off in memory and in preferences, then cancels the daily alarm,
     * so no further reminders fire.
     */
    public final void disableCalendarNotifications() {
        Current.notifications_calendar_enable = false;
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putBoolean("notifications_calendar_enable",
                Current.notifications_calendar_enable)
                .commit();
        editor.commit();
        CalendarUtils.cancelDailyAlarm(getApplicationContext());
    }

    /**
     * Keeps the prepared menu so other code can change its items later.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each showListEvents method opens the list dialog for one holiday group, index 0 to 4, under
     * a shared tag, and stores it so onPause can dismiss it.
     */
    public void showListEvents0(View v) {
        infoListDialog = DialogFragmentInfoList.newInstance(0);
        infoListDialog.show(getSupportFragmentManager(), "MyDialogFragmentInfoList");
    }
    public void showListEvents1(View v) {
        infoListDialog = DialogFragmentInfoList.newInstance(1);
        infoListDialog.show(getSupportFragmentManager(), "MyDialogFragmentInfoList");
    }
    public void showListEvents2(View v) {
        infoListDialog = DialogFragmentInfoList.newInstance(2);
        infoListDialog.show(getSupportFragmentManager(), "MyDialogFragmentInfoList");
    }
    public void showListEvents3(View v) {
        infoListDialog = DialogFragmentInfoList.newInstance(3);
        infoListDialog.show(getSupportFragmentManager(), "MyDialogFragmentInfoList");
    }
    public void showListEvents4(View v) {
        infoListDialog = DialogFragmentInfoList.newInstance(4);
        infoListDialog.show(getSupportFragmentManager(), "MyDialogFragmentInfoList");
    }

    /**
     * Shows an indefinite snackbar anchored to the toolbar title, with a settings action. It
     * appears only after continueSetContentView has set titleView.
     */
    public final void showNotificationsUnavailableSnackbar() {
        if (null != titleView) {
            Snackbar snackbar = Snackbar.make(titleView, getResources().
                    getString(R.string.notifications_are_not_available), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getResources().getString(R.string.action_settings), new NavigationHeaderClickListener(MainActivity.this));
            snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_action_text));
            snackbar.setTextColor(getResources().getColor(R.color.snackbar_text));
            snackbar.setBackgroundTint(getResources().getColor(R.color.snackbar_background));
            snackbar.show();
        }
    }

    /**
     * A single receiver handles the four local actions, including the restart broadcast sent by
     * the date helpers. It is registered on the application-context LocalBroadcastManager, the
     * same one used for sending.
     */
    public final void registerBroadcastReceiver() {
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("com.teltavio.calendar.ACTION_SHOW_FOR_MONTH");
        broadcastFilter.addAction("com.teltavio.calendar.ACTION_RESTART_PAGER_FOR_DATE");
        broadcastFilter.addAction("com.teltavio.calendar.ACTION_SET_ALARM");
        broadcastFilter.addAction("com.teltavio.calendar.ACTION_SHOW_HELP");

        broadcastResultReceiver = new ActionBroadcastReceiver(this);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(broadcastResultReceiver, broadcastFilter);
    }

    /**
     * Registers a receiver only when none is held. onStart, onRestart and onPostCreate all call
     * this, so repeated calls do not add a second receiver; onStop clears the field.
     */
    public void wrapperRegisterLocalBroadcastReciever() {
        if (null == broadcastResultReceiver)
            registerBroadcastReceiver();
    }
}

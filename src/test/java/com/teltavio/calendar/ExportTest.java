/*
 * Robolectric tests of the calendar export. The drawer item asks for calendar permissions and then
 * opens ExportActivity, whose tabs (device calendar, local calendar, clipboard CSV) are each a
 * CalendarExportFragment. setUp registers a CalendarProvider under CalendarContract.AUTHORITY,
 * resets static state, stores a location and starts MainActivity. tapExport plays through the
 * permission request and openTab opens the screen at a tab. addCalendar and addOwnEvent seed the
 * provider, and rows() reads it back for the asserts. Export and clean run on AsyncTask's pool, so
 * settleTask waits for that pool before any result is read.
 */
package com.teltavio.calendar;

import android.accounts.Account;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.providers.calendar.CalendarProvider;
import com.google.gson.Gson;
import com.mhuss.AstroLib.AstroDate;
import com.google.android.material.tabs.TabLayout;
import com.opencsv.CSVReader;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.export.ExportActivity;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.myevents.MyEventsContainer3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import calendar.export.CalendarExportFragment;
import calendar.export.CalendarExporter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Export to the device calendar and the clipboard, from the main screen's drawer. The device's
 * calendar provider is the stand-in CalendarProvider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExportTest {

    /**
     * Used as the calendars' account name and owner, and as the Account whose sync requests are
     * counted.
     */
    static final String GMAIL = "me@gmail.com";
    /**
     * A fixed offset of 5 h 30 min through which stored start millis are turned into wall-clock
     * times for the 07:05 check.
     */
    static final ZoneOffset MAYAPUR = ZoneOffset.ofHoursMinutes(5, 30);
    final Context app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Registers a new provider instance for each test, so calendars and events never carry
        // over between tests.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // Cleared so that nothing built against an earlier test's provider is reused by the export
        // screen.
        CalendarExporter.localAdapter = null;
        CalendarExporter.otherAdapter = null;
        Current.adLocalSelectedGRAY = null;
        // Returns from other screens that earlier tests in this JVM left open skip MainActivity's start.
        MainActivity.exportLaunched = MainActivity.settingsLaunched = MainActivity.installFinished = false;
        MainActivity.myEventsActivityRunning = MainActivity.newEventActivityRunning = Current.isFirstAppRun = false;
        // A saved location, and the holiday types on, as the setup wizard stores them.
        MyLocationActivity.addAndSaveToGson(app, new LocationUtils.LocationRecord("Mayapur IN", "23.4234", "88.3883", "5.5", 0, 0));
        // Index 0 selects the record just added, and groups two and three are switched on so the
        // month has their holidays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("location_index", 0)
                .putBoolean("holidays_show_second", true).putBoolean("holidays_show_third", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle((ThreadPoolExecutor) main.get().executorService);
    }

    @After
    public void tearDown() {
        // A tap on export may leave this static flag set, and later tests in the JVM would then
        // skip MainActivity's start.
        MainActivity.exportLaunched = false;
    }

    /**
     * Same scheme as DrawerTest.settle but for any pool: at least 5 rounds, and at most 500 rounds
     * of 20 ms (about 10 s) while the pool is busy or has queued tasks.
     */
    static void settle(ThreadPoolExecutor ex) throws Exception {
        for (int i = 0; i < 500 && (i < 5 || ex.getActiveCount() > 0 || !ex.getQueue().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    // Runs an export or clean task to its end (AsyncTask works on a real thread under Robolectric).
    static void settleTask() throws Exception {
        // The cast relies on AsyncTask's shared pool being a ThreadPoolExecutor, which it is on
        // Android.
        settle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Taps the drawer's export item; answer null means no permission dialog is expected. */
    Intent tapExport(Boolean answer) {
        MainActivity a = main.get();
        a.navigationView.getMenu().performIdentifierAction(R.id.export_item, 0);
        ShadowLooper.idleMainLooper();
        if (answer != null) {
            // The permission dialog: this activity pauses until it answers.
            Intent dialog = shadowOf(a).getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
            // The activity pauses before the result and resumes after it, as it does around the
            // system's permission screen; the grant must be in place before the result is
            // delivered.
            main.pause();
            if (answer) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.CALENDAR_PERMISSIONS);
            int result = answer ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Uses the platform's request-permissions extras, which the activity turns into
            // onRequestPermissionsResult. The results array has two equal entries, one for each
            // name in CALENDAR_PERMISSIONS.
            shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", MainActivity.CALENDAR_PERMISSIONS)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
            main.resume();
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(a).getNextStartedActivity();
    }

    /** Opens the export screen from the drawer with permission granted and shows the given tab (section - 1). */
    CalendarExportFragment openTab(int section) throws Exception {
        // Passing null when permission is already held avoids expecting a permission dialog that
        // will not appear on a second visit.
        Intent intent = tapExport(MainActivity.checkCalendarMultiPermissions(app) ? null : true);
        ExportActivity e = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        settle((ThreadPoolExecutor) e.executor);
        ((TabLayout) e.findViewById(R.id.tabs)).getTabAt(section - 1).select();
        ShadowLooper.idleMainLooper();
        // Every fragment is cast to CalendarExportFragment; null is returned when no fragment has
        // the section asked for.
        for (Fragment f : e.getSupportFragmentManager().getFragments())
            if (((CalendarExportFragment) f).section == section) return (CalendarExportFragment) f;
        return null;
    }

    static long addCalendar(String name, int accessLevel) {
        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.NAME, name);
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, GMAIL);
        cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        cal.put(CalendarContract.Calendars.OWNER_ACCOUNT, GMAIL);
        cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        // The insert is made as a sync adapter with the account name and type in the query,
        // because the calendar provider lets only sync adapters create calendars.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, GMAIL)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google").build();
        // The new calendar's id is the last path segment of the returned row URI.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cal).getLastPathSegment());
    }

    /** The user's own event of an hour from now in the given calendar, without the export's tag. */
    void addOwnEvent(long calendarId) {
        ContentValues own = new ContentValues();
        own.put("calendar_id", calendarId);
        own.put("title", "Dentist");
        own.put("dtstart", System.currentTimeMillis());
        own.put("dtend", System.currentTimeMillis() + 3600000L);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, own);
    }

    /** The stand-in calendar provider, keeping each cursor it hands out. */
    public static class CursorKeepingProvider extends CalendarProvider {
        /**
         * Static so the provider instance that Robolectric creates shares it with the test, which
         * clears it before opening the screen.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    /** Rows of a table of the calendar provider: the given columns of each row. */
    static List<String[]> rows(Uri uri, String selection, String[] args, String... columns) {
        List<String[]> rows = new ArrayList<>();
        // Sorting by _id keeps the rows in insertion order, and try-with-resources closes the
        // cursor; every column is read as a string.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, selection, args, "_id")) {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) row[i] = c.getString(i);
                rows.add(row);
            }
        }
        return rows;
    }

    static String toast() {
        // String.valueOf gives "null" instead of failing when no toast was shown, so the compare
        // still reports a mismatch.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerExportOpensTheExportScreenOnlyWithCalendarPermission() throws Exception {
        assertNull(tapExport(false));

        Intent intent = tapExport(true);
        assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
        ExportActivity e = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        settle((ThreadPoolExecutor) e.executor);
        // Once loading has settled, paging is enabled and the progress indicator is gone.
        assertTrue(e.viewPager.pagingEnabled);
        assertEquals(View.GONE, e.progressIndicator.getVisibility());
        StartApp.shoot(e, 11);

        // Permission already granted: no dialog, the screen opens at once.
        assertEquals(ExportActivity.class.getName(), tapExport(null).getComponent().getClassName());
    }

    @Test
    public void aCancelledPermissionRequestDoesNotOpenTheExportScreen() throws Exception {
        MainActivity a = main.get();
        a.navigationView.getMenu().performIdentifierAction(R.id.export_item, 0);
        ShadowLooper.idleMainLooper();
        Intent dialog = shadowOf(a).getNextStartedActivity();
        main.pause();
        // The request is cancelled: its result names no permission at all.
        shadowOf(a).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        main.resume();
        ShadowLooper.idleMainLooper();
        assertFalse(a.exportRequested);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void countingAnUntaggedEventClosesItsCursor() throws Exception {
        // The cursor-keeping provider replaces the one from setUp before any data is seeded, and
        // the list is cleared after seeding so that only cursors opened by the export screen are
        // checked.
        Robolectric.setupContentProvider(CursorKeepingProvider.class, CalendarContract.AUTHORITY);
        addOwnEvent(addCalendar(GMAIL, CalendarContract.Calendars.CAL_ACCESS_OWNER));
        CursorKeepingProvider.cursors.clear();
        CalendarExportFragment f = openTab(1);
        assertEquals("0/1(1) PRIMARY " + GMAIL, f.calendarSpinner.getSelectedItem().toString());
        assertFalse(CursorKeepingProvider.cursors.isEmpty());
        for (Cursor cursor : CursorKeepingProvider.cursors) assertTrue(cursor.isClosed());
    }

    @Test
    public void syncWithNoCalendarLeftInTheListDoesNotCrash() throws Exception {
        long calendarId = addCalendar(GMAIL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        CalendarExportFragment f = openTab(1);
        // The calendar goes away while the screen is open; the first sync's refresh empties the list.
        app.getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, "_id=?", new String[]{"" + calendarId});
        View sync = f.rootView.findViewById(R.id.btnSynchronizeWithCloudAuto);
        sync.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(f.selectedCalendar);
        sync.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(getString(R.string.dict_done_), toast());
    }

    @Test
    public void cloudTabExportsCleansAndSyncs() throws Exception {
        long calendarId = addCalendar(GMAIL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // A read-only calendar is added beside the owned one; the spinner must list only the owned
        // calendar, so its count is 1.
        addCalendar("Holidays in India", CalendarContract.Calendars.CAL_ACCESS_READ);
        addOwnEvent(calendarId);

        CalendarExportFragment f = openTab(1);
        assertEquals(1, f.calendarSpinner.getCount());
        assertEquals("0/1(1) PRIMARY " + GMAIL, f.calendarSpinner.getSelectedItem().toString());
        // The whole lunar year; the time 07:05; holiday types 1 and 3 (type 2 and my events off);
        // reminders by alert 0, 1 and 2 days before; Purnima and Amavasya.
        f.intervalSpinner.setSelection(3);
        f.rootView.findViewById(R.id.idExpSetTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        f.notifyText.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog holidayDialog = f.dialog;
        // Positions 2 and 4 are toggled from the dialog's defaults to give the choice described
        // above.
        holidayDialog.getListView().performItemClick(holidayDialog.getListView().getChildAt(2), 2, 2);
        holidayDialog.getListView().performItemClick(holidayDialog.getListView().getChildAt(4), 4, 4);
        holidayDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) f.rootView.findViewById(R.id.idExpAlarmMethod)).setSelection(1);
        ((Spinner) f.rootView.findViewById(R.id.idExpNotify)).setSelection(2);
        ((CheckBox) f.rootView.findViewById(R.id.idExpWithPurnima)).setChecked(true);
        ((CheckBox) f.rootView.findViewById(R.id.idExpWithAmavasya)).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertEquals("07:05", ((TextView) f.rootView.findViewById(R.id.idExpSetTime)).getText().toString());
        f.exportButton.performClick();
        settleTask();
        StartApp.shoot(f.getActivity(), 12);

        // Reads every event in the owned calendar except the user's own, sorted by _id, with its
        // id, title and start.
        List<String[]> events = rows(CalendarContract.Events.CONTENT_URI, "calendar_id=? AND title<>?", new String[]{"" + calendarId, "Dentist"}, "_id", "title", "dtstart");
        assertEquals("Export " + events.size() + " events: OK", toast());
        int fasts = 0, paranas = 0, purnimas = 0, amavasyas = 0;
        List<String> titles = new ArrayList<>();
        for (String[] event : events) {
            titles.add(event[1]);
            if (event[1].contains(getString(R.string.title_fast_begin_time))) fasts++;
            if (event[1].contains(getString(R.string.title_fast_break_time))) paranas++;
            LocalDateTime start = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(event[2])), MAYAPUR);
            if (event[1].startsWith("Purnima ") || event[1].startsWith("Amavasya ")) {
                // Purnima and Amavasya events must start at the chosen 07:05, read in the +05:30
                // offset.
                assertEquals(event[1], "07:05", String.format("%02d:%02d", start.getHour(), start.getMinute()));
                if (event[1].startsWith("Purnima ")) purnimas++; else amavasyas++;
            }
            // Every exported event needs exactly three reminders with method 1 and minutes 0, 1440
            // and 2880, that is 0, 1 and 2 days at 1440 minutes per day.
            assertEquals(3, rows(CalendarContract.Reminders.CONTENT_URI, "event_id=? AND method=? AND minutes IN (?, ?, ?)",
                    new String[]{event[0], "1", "0", "1440", "2880"}, "_id").size());
            // Each exported event carries this extended property once; the clean later removes
            // exactly the events that have it.
            assertEquals(1, rows(CalendarContract.ExtendedProperties.CONTENT_URI, "event_id=? AND name=? AND value=?",
                    new String[]{event[0], "type:name", "example.invalid"}, "_id").size());
        }
        // There must be one fast-breaking event for each fast, and at least 24 of each over the
        // year.
        assertTrue(fasts >= 24 && fasts == paranas);
        assertTrue(purnimas >= 12 && amavasyas >= 12);
        // The other events are the holidays of types 1 and 3, none of type 2.
        List<String> holidays = new ArrayList<>();
        for (int i = 0; i < 14; i++) if (Single.e1Array_[i] != null) holidays.add(Single.e1Array_[i].getName());
        for (int i = 0; i < 43; i++) if (Single.e3Array_[i] != null) holidays.add(Single.e3Array_[i].getName());
        for (int i = 0; i < 92; i++) if (Single.e2Array_[i] != null) assertFalse(titles.contains(Single.e2Array_[i].getName()));
        assertTrue(titles.containsAll(holidays));
        // In insertion order the fast pairs, Purnimas and Amavasyas come first and the holidays
        // follow. With 24 fasts, 12 Purnimas and 12 Amavasyas, for example, the holidays begin at
        // index 2 × 24 + 12 + 12 = 72.
        assertTrue(holidays.containsAll(titles.subList(2 * fasts + purnimas + amavasyas, titles.size())));

        // Clean removes exactly the tagged events (and their reminders); the user's own event stays.
        assertEquals(View.VISIBLE, f.cleanButton.getVisibility());
        f.cleanButton.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Removed " + events.size() + " events: OK", toast());
        List<String[]> left = rows(CalendarContract.Events.CONTENT_URI, "calendar_id=?", new String[]{"" + calendarId}, "title");
        assertEquals(1, left.size());
        assertEquals("Dentist", left.get(0)[0]);
        // The reminders table is empty afterwards, so the reminders went with the removed events;
        // the own event had none.
        assertEquals(0, rows(CalendarContract.Reminders.CONTENT_URI, null, null, "_id").size());
        assertEquals(View.GONE, f.cleanButton.getVisibility());

        // Sync (auto) asks the account's sync; Sync (manual) opens the system's sync settings.
        Account account = new Account(GMAIL, "com.google");
        // The count is taken before the tap, so exactly one new request must follow, and it must
        // be flagged manual.
        int requests = ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests;
        f.rootView.findViewById(R.id.btnSynchronizeWithCloudAuto).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(requests + 1, ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests);
        assertTrue(ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertEquals(getString(R.string.dict_done_), toast());
        f.rootView.findViewById(R.id.btnSynchronizeWithCloudManual).performClick();
        // The manual button starts the system's sync settings screen rather than a sync.
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(f.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void localTabCreatesACalendarExportsIntoItCleansItAndRefusesAnExistingName() throws Exception {
        CalendarExportFragment f = openTab(2);
        // Index 1 is the interval whose range buildDateRange(1) gives below.
        f.intervalSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        f.exportNameEdit.setText("Festivals");
        f.exportButton.performClick();
        settleTask();
        StartApp.shoot(f.getActivity(), 13);

        // The typed name creates a new calendar on the local account type, owned by the app's
        // name.
        List<String[]> calendars = rows(CalendarContract.Calendars.CONTENT_URI, "name=?", new String[]{"Festivals"}, "_id", "account_type", "ownerAccount");
        assertEquals(1, calendars.size());
        assertEquals(CalendarContract.ACCOUNT_TYPE_LOCAL, calendars.get(0)[1]);
        assertEquals(Current.appName, calendars.get(0)[2]);
        String id = calendars.get(0)[0];
        List<String[]> events = rows(CalendarContract.Events.CONTENT_URI, "calendar_id=?", new String[]{id}, "dtstart");
        assertTrue(events.size() >= 2);
        assertEquals("Export " + events.size() + " events: OK", toast());
        // Every event lies in the current masa, the chosen interval.
        CalendarExporter.DateRange masa = CalendarExporter.buildDateRange(1);
        for (String[] event : events) {
            long start = Long.parseLong(event[0]);
            assertTrue(start >= masa.startDate.getTimeInMillis() - 86400000L && start <= masa.endDate.getTimeInMillis() + 2 * 86400000L);
        }
        // The name field is cleared and hidden, and the new calendar is the chosen one.
        assertEquals(View.GONE, f.exportNameLayout.getVisibility());
        assertEquals("", f.exportNameEdit.getText().toString());
        assertEquals(id, String.valueOf(f.selectedCalendar.calendarId));

        f.cleanButton.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Removed " + events.size() + " events: OK", toast());
        assertEquals(0, rows(CalendarContract.Events.CONTENT_URI, "calendar_id=?", new String[]{id}, "_id").size());

        // On the next visit the same name is refused.
        f.getActivity().finish();
        f = openTab(2);
        f.exportNameEdit.setText("Festivals");
        f.exportButton.performClick();
        settleTask();
        assertEquals("Calendar 'Festivals' already exists", toast());
        assertEquals(1, rows(CalendarContract.Calendars.CONTENT_URI, "name=?", new String[]{"Festivals"}, "_id").size());
    }

    @Test
    public void clipboardTabCopiesTheEventsAsCsv() throws Exception {
        // Sydney (UTC+10, southern DST): the set time and the sunrise fall on the day before in UTC.
        main.pause().stop();
        int index = MyLocationActivity.addAndSaveToGson(app, new LocationUtils.LocationRecord("Sydney AU", "-33.8688", "151.2093", "10", 3, 1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("location_index", index).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle((ThreadPoolExecutor) main.get().executorService);
        // Copies are taken now, before the export, so they hold the dates the month grid marks for
        // this location.
        List<LocalDate> purnimas = new ArrayList<>(Current.datePurnimaArray_), amavasyas = new ArrayList<>(Current.dateAmavasyaArray_);
        CalendarExportFragment f = openTab(3);
        ((CheckBox) f.rootView.findViewById(R.id.idExpWithPurnima)).setChecked(true);
        ((CheckBox) f.rootView.findViewById(R.id.idExpWithAmavasya)).setChecked(true);
        f.exportButton.performClick();
        settleTask();
        StartApp.shoot(f.getActivity(), 14);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the package name followed by "_clip_label".
        assertEquals(app.getPackageName() + "_clip_label", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        // The first CSV row is the header, whose first cell is "Subject"; the toast's count
        // excludes it, so it reports csv.size() − 1.
        List<String[]> csv = new CSVReader(new StringReader(clipboard.getPrimaryClip().getItemAt(0).getText().toString())).readAll();
        assertEquals("Subject", csv.get(0)[0]);
        assertTrue(csv.size() > 1);
        assertEquals(getString(R.string.message_export_success1) + " " + (csv.size() - 1) + " "
                + getString(R.string.message_export_success2), toast());
        // The selected month's events, without the fast-breaking ones; nothing goes into a calendar.
        String month = MainActivity.getSelectedDate().getMonthValue() + "/";
        String year = "/" + MainActivity.getSelectedDate().getYear();
        int fasts = 0;
        for (String[] row : csv.subList(1, csv.size())) {
            // Every data row has 13 columns: the subject at 0, the date at 1 in M/d/yyyy, and a
            // description at 10.
            assertEquals(13, row.length);
            assertTrue(row[1], row[1].startsWith(month) && row[1].endsWith(year));
            assertFalse(row[0].contains(getString(R.string.title_fast_break_time)));
            if (row[0].contains(getString(R.string.title_fast_begin_time))) fasts++;
            // the place's date: a Purnima's or an Amavasya's as the month grid marks it, a fast's
            // and a holiday's as their descriptions say
            LocalDate date = LocalDate.parse(row[1], DateTimeFormatter.ofPattern("M/d/yyyy"));
            if (row[0].startsWith("Purnima ")) assertTrue(row[1], purnimas.contains(date));
            else if (row[0].startsWith("Amavasya ")) assertTrue(row[1], amavasyas.contains(date));
            else assertTrue(row[1] + row[10], row[10].contains(" " + date.format(CalendarStyles.dateFormatters[Current.dtfmt_index]) + " "));
        }
        assertTrue(fasts >= 1);
        // The clipboard export writes nothing into the calendar provider.
        assertEquals(0, rows(CalendarContract.Events.CONTENT_URI, null, null, "_id").size());
    }

    // Stored own events with an entry that loading skips (no name): the others are copied.
    @Test
    public void clipboardCopiesOwnEventsBesideOneSkippedOnLoading() throws Exception {
        main.pause().stop();
        // Entry 0 has an empty name, which loading skips; entry 1 is the event that must still
        // reach the CSV.
        MyEventsContainer3 events = new MyEventsContainer3(3, 2, null);
        events.name[0] = "";
        events.name[1] = "Test day";
        events.desc[0] = events.desc[1] = "";
        events.d[0] = events.d[1] = 15;
        events.m[0] = events.m[1] = 12;
        events.period[0] = events.period[1] = 3;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("holidays_show_fourth", true)
                .putString("holidays_fourth_gson", new Gson().toJson(events)).commit();
        // The selected day is set to the event's day and month, so the exported month contains it.
        Current.adLocalSelectedGRAY = new AstroDate(15, 12, 2026);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle((ThreadPoolExecutor) main.get().executorService);
        CalendarExportFragment f = openTab(3);
        f.exportButton.performClick();
        settleTask();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        List<String[]> csv = new CSVReader(new StringReader(clipboard.getPrimaryClip().getItemAt(0).getText().toString())).readAll();
        assertEquals(getString(R.string.message_export_success1) + " " + (csv.size() - 1) + " "
                + getString(R.string.message_export_success2), toast());
        assertTrue(csv.stream().anyMatch(row -> row[0].equals("Test day") && row[1].equals("12/15/2026")));
    }

    @Test
    public void leavingTheExportScreenReturnsToTheUnchangedMainScreen() throws Exception {
        MainActivity a = main.get();
        // Title, selected date and month page are recorded before the export screen opens, so they
        // can be compared after returning.
        String title = MainActivity.titleView.getText() + " " + MainActivity.subtitleView.getText();
        java.time.LocalDate selected = MainActivity.getSelectedDate();
        int page = MainActivity.monthWidget.viewPager.getCurrentItem();
        Intent intent = tapExport(true);
        main.pause().stop();
        ExportActivity e = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        settle((ThreadPoolExecutor) e.executor);

        // Back must finish the export screen with RESULT_OK.
        e.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The export screen's result is delivered to MainActivity by hand before it restarts, as
        // returning from that screen would.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        main.restart().resume();
        settle((ThreadPoolExecutor) a.executorService);
        StartApp.shoot(a, 15);

        // After returning, MainActivity starts nothing, stays open, and shows the same title, date
        // and page as before.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertEquals(title, MainActivity.titleView.getText() + " " + MainActivity.subtitleView.getText());
        assertEquals(selected, MainActivity.getSelectedDate());
        assertEquals(page, MainActivity.monthWidget.viewPager.getCurrentItem());
    }

    String getString(int id) {
        return app.getString(id);
    }
}

/*
 * Exercises the main calendar screen under Robolectric after a start with a stored place, so no
 * wizard appears. startAt resets MainActivity's and Current's statics and stores the place as the
 * wizard does; the tests then act through touch, key, click and menu events and read the widgets
 * MainActivity keeps in static fields. Calendar work runs on the activity's executor and posts
 * back to the main looper, so settle must follow every action before anything is checked, and
 * frames also draws so a pager's scroll animation completes. Screens are saved as PNG files under
 * the build directory.
 */
package com.teltavio.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.gui.CalendarDayView;
import com.teltavio.calendar.gui.DayCellView;
import com.teltavio.calendar.gui.MonthView;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The main screen from MainActivity's start with a saved location (Mayapur): the month grid, the
 * day page and the toolbar, driven by the user's swipes, taps and menu items.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The default preferences file the app reads, so edits made here reach MainActivity when it
     * next reads them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void start() throws Exception {
        // The default place for every test; a test that needs another place stops this activity
        // and calls startAt again.
        startAt(new LocationUtils.LocationRecord("Mayapur IN", "23.4234", "88.3883", "5.5", 0, 0));
    }

    /** Starts MainActivity as a new process does, at the place, stored as the setup wizard stores it. */
    private void startAt(LocationUtils.LocationRecord place) throws Exception {
        // Every flag read at start is set explicitly, since an earlier test's activity may have
        // left any of them changed.
        MainActivity.monthViewEnabled = true;
        MainActivity.pagerRestartRequired = true;
        MainActivity.dayPagerRestartRequired = true;
        MainActivity.settingsLaunched = MainActivity.myEventsActivityRunning = MainActivity.exportLaunched = false;
        MainActivity.newEventActivityRunning = MainActivity.installFinished = Current.isFirstAppRun = false;
        Current.adLocalSelectedGRAY = null;
        Current.chandravarsha = null;   // a fresh start selects today
        // as in a new process: no receiver left registered by an activity of an earlier test
        if (MainActivity.broadcastResultReceiver != null) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(MainActivity.broadcastResultReceiver);
            MainActivity.broadcastResultReceiver = null;
        }
        // addAndSaveToGson returns the index the place was stored at, which becomes location_index
        // so MainActivity opens at that place.
        prefs.edit().putInt("location_index", MyLocationActivity.addAndSaveToGson(RuntimeEnvironment.getApplication(), place)).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    // Stopped, not destroyed (onDestroy ends the process): onStop unregisters the static receiver.
    @After
    public void stop() throws Exception {
        // settle first so work the test started on the executor has ended before the activity
        // stops.
        settle();
        controller.pause().stop();
    }

    /** Runs the broadcasts, the executor's work and the posted UI work until all is done. */
    private void settle() throws Exception {
        // The cast needs executorService to be a ThreadPoolExecutor, whose active count and queue
        // tell when background work is done.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) activity.executorService;
        // Polls at most 500 rounds of 10 ms, about 5 s; it stops once no task is running or queued
        // and the main looper is idle, but never before the fifth round, so work posted by the
        // first rounds can be submitted.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            if (i > 3 && executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && ShadowLooper.getShadowMainLooper().isIdle()) break;
        }
        // A final 600 ms of looper time runs delayed posts that were not yet due when the loop
        // stopped.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** Frames of 16 ms, each drawn, so a pager's scroll animation runs to its end. */
    private void frames() throws Exception {
        View root = activity.getWindow().getDecorView();
        // One canvas is reused; drawing calls computeScroll on the views, which is what moves a
        // ViewPager's smooth scroll forward.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 45 frames of 16 ms cover 720 ms of looper time.
        for (int i = 0; i < 45; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
        settle();
    }

    /** A finger drag across the pager: negative dx turns to the next page. */
    private void swipe(View pager, float dx) throws Exception {
        // All events share one down time; moves 10 ms apart give the pager a drag distance and
        // speed, and the up at 110 ms releases it.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move adds a tenth of dx: with dx -400 the finger is at x-40, x-80 and so on to
            // x-400.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        frames();
    }

    private void shoot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("buildDir", "target"), "screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "MainScreen-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The month page the pager shows, or null when that page has no view. */
    private static MonthView shownMonth() {
        // Matches the pager's current month among the adapter's cached views and skips those no
        // longer attached to a parent.
        LocalDate month = MainActivity.monthWidget.getCurrentMonth();
        for (MonthView v : MainActivity.monthWidget.adapter.monthViews) {
            if (v.getMonth().equals(month) && v.getParent() != null) return v;
        }
        return null;
    }

    private static String monthTitle(LocalDate date) {
        // The toolbar title: month name, two spaces, year; for 16 December 2026 that is
        // monthNames[11], two spaces and 2026.
        return CalendarStyles.monthNames[date.getMonthValue() - 1] + "  " + date.getYear();
    }

    /**
     * Collects every TextView's text depth-first in child order, one per line, so a page can be
     * searched as a single string.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void monthGridShowsTheMasaAndSwipesAcrossTheGaurabdaYear() throws Exception {
        LocalDate today = LocalDate.now();
        assertEquals(monthTitle(today), MainActivity.titleView.getText().toString());
        // The Gaurabda year of the selection, which the subtitle begins with.
        int year = Current.chandravarsha.yearNumber;
        assertTrue(MainActivity.subtitleView.getText().toString().startsWith(year + " "));
        MonthView grid = shownMonth();
        // Six rows of seven cells, including days of the neighbouring months.
        assertEquals(42, grid.dayViews.size());
        int ekadashis = 0;
        for (DayCellView c : grid.dayViews) {
            if (c.isToday) ekadashis++;   // the ekadashi mark
            if (c.date.equals(today)) assertTrue(c.isEkadashi && c.isSelected);   // today's fill, the selection
        }
        // Any 42 days span more than one lunar month, so at least two ekadashis appear.
        assertTrue(ekadashis >= 2);
        shoot("1-month");

        View pager = MainActivity.monthWidget.viewPager;
        // The single-month swipe is checked only when the current month is not the year's last
        // page.
        if (MainActivity.monthWidget.viewPager.getCurrentItem() + 1 < MainActivity.monthWidget.adapter.getCount()) {
            swipe(pager, -400);
            assertEquals(monthTitle(today.withDayOfMonth(1).plusMonths(1)), MainActivity.titleView.getText().toString());
        }
        // to the year's last month, then one more swipe goes into the next Gaurabda year
        MainActivity.monthWidget.viewPager.setCurrentItem(MainActivity.monthWidget.adapter.getCount() - 1, false);
        settle();
        swipe(pager, -400);
        assertEquals(year + 1, Current.chandravarsha.yearNumber);
        // After the crossing the pager holds the new year's months and shows the first.
        assertEquals(0, MainActivity.monthWidget.viewPager.getCurrentItem());
        assertTrue(MainActivity.subtitleView.getText().toString().startsWith((year + 1) + " "));
        assertNotNull(shownMonth());
        shoot("1-next-year");
        // and back across the year's start
        swipe(pager, 400);
        assertEquals(year, Current.chandravarsha.yearNumber);
        assertEquals(MainActivity.monthWidget.adapter.getCount() - 1, MainActivity.monthWidget.viewPager.getCurrentItem());
        assertEquals(monthTitle(MainActivity.monthWidget.getCurrentMonth()), MainActivity.titleView.getText().toString());
    }

    // Key paging builds the new neighbour before onPageSelected moves the selected month on: the
    // page two months away must still get its grid.
    @Test
    public void keyPagingShowsEachMonth() throws Exception {
        // Turns two pages in one direction: right when two more pages follow the current one, left
        // otherwise.
        int position = MainActivity.monthWidget.viewPager.getCurrentItem();
        int key = position + 2 < MainActivity.monthWidget.adapter.getCount() ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < 2; i++) {
            // An arrow key turns one page with a smooth scroll, which frames then runs to its end.
            MainActivity.monthWidget.viewPager.executeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            frames();
            assertNotNull(shownMonth());
        }
        assertEquals(monthTitle(MainActivity.monthWidget.getCurrentMonth()), MainActivity.titleView.getText().toString());
    }

    @Test
    public void tappingADayOpensItsDayPage() throws Exception {
        MonthView grid = shownMonth();
        DayCellView ekadashi = null;
        for (DayCellView c : grid.dayViews) {
            // The last ekadashi cell within the grid's own month; any 28 days hold an ekadashi, so
            // ekadashi is never null here.
            if (c.isToday && c.date.getMonth() == grid.getMonth().getMonth()) ekadashi = c;
        }
        LocalDate date = ekadashi.date;
        // a user's event on that day, stored as the events screen stores it, shown after a refresh
        MyEventsContainer3 events = new MyEventsContainer3(3, 1, null);
        events.name[0] = "My event";
        events.d[0] = date.getDayOfMonth();
        events.m[0] = date.getMonthValue();
        events.period[0] = 3;
        // holidays_fourth_gson holds the user's events as JSON and holidays_show_fourth turns
        // their display on.
        prefs.edit().putString("holidays_fourth_gson", new Gson().toJson(events)).putBoolean("holidays_show_fourth", true).commit();
        // Rebuilds the calendar at the chosen date so the stored events are read in.
        MainActivity.setSelectedDateAndRestart(activity, date.getDayOfMonth(), date.getMonthValue(), date.getYear());
        settle();

        // A tap on the date's cell opens the day pager at that date.
        for (DayCellView c : shownMonth().dayViews) if (c.date.equals(date)) c.performClick();
        settle();
        assertEquals(View.VISIBLE, MainActivity.dayWidget.getVisibility());
        assertEquals(date.format(CalendarStyles.dateFormatters[Current.dtfmt_index]), MainActivity.titleView.getText().toString());
        StringBuilder page = new StringBuilder();
        // Only the page of the tapped date is read, since the adapter keeps its neighbours' pages
        // too.
        for (CalendarDayView v : MainActivity.dayWidget.adapter.pageViews) if (v.date.equals(date)) texts(v, page);
        String shown = page.toString();
        for (int id : new int[]{R.string.calendar_dayview_tithi, R.string.calendar_dayview_nakshatra, R.string.calendar_dayview_sunrise,
                R.string.calendar_dayview_sunset, R.string.calendar_dayview_moonrise}) {
            assertTrue(activity.getString(id), shown.contains(activity.getString(id)));
        }
        assertTrue(shown, shown.contains(activity.getString(R.string.dict_parana)) && shown.contains("My event"));
        shoot("2-day");

        // swiping moves day by day
        int item = MainActivity.dayWidget.viewPager.getCurrentItem();
        // Swipes forward unless the date is the pager's last page, then back; the title must
        // follow to the adjacent day.
        boolean forward = item + 1 < MainActivity.dayWidget.adapter.getCount();
        swipe(MainActivity.dayWidget.viewPager, forward ? -400 : 400);
        LocalDate other = forward ? date.plusDays(1) : date.minusDays(1);
        assertEquals(other.format(CalendarStyles.dateFormatters[Current.dtfmt_index]), MainActivity.titleView.getText().toString());

        // a cell of the year before: on the grid of 24 Mar 2027 (541), 22 Mar is Purnima of 540
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        MainActivity.setSelectedDateAndRestart(activity, 24, 3, 2027);
        settle();
        LocalDate purnima = LocalDate.of(2027, 3, 22);
        for (DayCellView c : shownMonth().dayViews) if (c.date.equals(purnima)) c.performClick();
        settle();
        // dates maps pager positions to dates, so this proves the tap moved the day pager to a
        // date of the previous year.
        assertEquals(purnima, MainActivity.dayWidget.adapter.dates.get(MainActivity.dayWidget.viewPager.getCurrentItem()));
        page.setLength(0);
        for (CalendarDayView v : MainActivity.dayWidget.adapter.pageViews) if (v.date.equals(purnima)) texts(v, page);
        // The page begins with that day's own year, 540, not the 541 of the grid's selection.
        assertTrue(page.toString(), page.toString().startsWith("540 ") && page.toString().contains("Purnima"));
    }

    /** The day page of a date, opened by a tap on its cell of the month grid: its texts, a line each. */
    private String dayPage(LocalDate date) throws Exception {
        MainActivity.setSelectedDateAndRestart(activity, date.getDayOfMonth(), date.getMonthValue(), date.getYear());
        settle();
        for (DayCellView c : shownMonth().dayViews) if (c.date.equals(date)) c.performClick();
        settle();
        StringBuilder page = new StringBuilder();
        for (CalendarDayView v : MainActivity.dayWidget.adapter.pageViews) if (v.date.equals(date)) texts(v, page);
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        return page.toString();
    }

    /** The time on the day page's row with this label (its first column), to within two minutes. */
    private void assertTime(String expected, String page, int label) {
        // The time sits on the line after the label; for a label L the row starts just past L and
        // its newline, and the next five characters are the HH:mm.
        int row = page.indexOf(activity.getString(label) + "\n") + activity.getString(label).length() + 1;
        String shown = page.substring(row, row + 5);
        // Compares minutes of the day with a tolerance of 2: 05:52 is 352, so a shown time of 350
        // to 354 minutes passes.
        assertEquals(page, LocalTime.parse(expected).toSecondOfDay() / 60.0, LocalTime.parse(shown).toSecondOfDay() / 60.0, 2);
    }

    // Melbourne (UTC+10, DST from October to April): the day page shows the place's clock time,
    // an hour later in December than standard time, and standard time in June.
    @Test
    public void dayPageShowsTheClockTimeOfAPlaceWithDst() throws Exception {
        // Stopping first runs onStop, which unregisters the static receiver before the second
        // MainActivity registers its own.
        controller.pause().stop();
        startAt(new LocationUtils.LocationRecord("Melbourne AU", "-37.8136", "144.9631", "10", 3, 1));
        String december = dayPage(LocalDate.of(2026, 12, 16));
        assertTime("05:52", december, R.string.calendar_dayview_sunrise);
        assertTime("13:16", december, R.string.calendar_dayview_noon);
        assertTime("20:40", december, R.string.calendar_dayview_sunset);
        String june = dayPage(LocalDate.of(2027, 6, 16));
        assertTime("07:34", june, R.string.calendar_dayview_sunrise);
        assertTime("17:08", june, R.string.calendar_dayview_sunset);
    }

    // Yogini Ekadashi falls on 30 June 2027 at Mayapur: the day page of 1 July tells when to break
    // the fast.
    @Test
    public void dayAfterAnEkadashiOnAMonthsLastDayShowsTheFastBreaking() throws Exception {
        // dayPage selects the date, opens its page, reads it and goes back, leaving the grid
        // shown.
        String page = dayPage(LocalDate.of(2027, 7, 1));
        assertTrue(page, page.contains(activity.getString(R.string.title_fast_break_time)));
    }

    // Stored own events with an entry that loading skips (no name): the calendar is built, and the
    // day page and the events dialog show the other two.
    @Test
    public void ownEventsWithASkippedEntryStillShow() throws Exception {
        MyEventsContainer3 events = new MyEventsContainer3(3, 3, null);
        for (int i = 0; i < 3; i++) {
            // Entry 1 has an empty name, the kind loading skips; all three fall on 15 December.
            events.name[i] = i == 1 ? "" : "Event " + i;
            events.d[i] = 15;
            events.m[i] = 12;
            events.period[i] = 3;
        }
        prefs.edit().putString("holidays_fourth_gson", new Gson().toJson(events)).putBoolean("holidays_show_fourth", true).commit();
        // MainActivity is started again so it loads the stored events when it starts.
        controller.pause().stop();
        startAt(new LocationUtils.LocationRecord("Mayapur IN", "23.4234", "88.3883", "5.5", 0, 0));
        String page = dayPage(LocalDate.of(2026, 12, 15));
        assertTrue(page, page.contains("Event 0") && page.contains("Event 2"));
        activity.onOptionsItemSelected(MainActivity.toolbar.getMenu().findItem(R.id.action_toolbar_events));
        ShadowLooper.idleMainLooper();
        TextView own = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragmentGoEvent")).getDialog().findViewById(R.id.holiday_events_fourth);
        // The own-events line of the dialog ends with the number loaded, 2 after the skip.
        assertTrue(own.getText().toString(), own.getText().toString().endsWith(" - 2"));
        own.performClick();
        ShadowLooper.idleMainLooper();
        // A tap on that line lists the same two events.
        assertEquals(2, ((DialogFragmentInfoList) activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragmentInfoList")).listView.getCount());
    }

    // Back from the day page of another month's date: the grid turns to that month, and the day
    // pager rebuilt behind it must not put its date into the month title.
    @Test
    public void backFromAnotherMonthsDayShowsThatMonth() throws Exception {
        MonthView grid = shownMonth();
        DayCellView last = grid.dayViews.get(41);
        LocalDate date = last.date;
        // On the pager's last page there is no later month to turn to, so the first cell is tapped
        // instead.
        if (MainActivity.monthWidget.viewPager.getCurrentItem() + 1 == MainActivity.monthWidget.adapter.getCount()) {
            date = (last = grid.dayViews.get(0)).date;
        }
        last.performClick();
        settle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(View.VISIBLE, MainActivity.monthWidget.getVisibility());
        // Back shows the month of the tapped date, not the month shown before the tap.
        assertEquals(date.withDayOfMonth(1), MainActivity.monthWidget.getCurrentMonth());
        assertEquals(monthTitle(date), MainActivity.titleView.getText().toString());
    }

    @Test
    public void toolbarGoesToTodayAndSetsTheLayout() throws Exception {
        int today = MainActivity.monthWidget.viewPager.getCurrentItem();
        // Moves one page away from today's page, forward when today is page 0.
        MainActivity.monthWidget.viewPager.setCurrentItem(today == 0 ? 1 : today - 1, false);
        settle();
        // Refresh turns the pager back to today's page.
        activity.onOptionsItemSelected(MainActivity.toolbar.getMenu().findItem(R.id.action_toolbar_refresh));
        settle();
        assertEquals(today, MainActivity.monthWidget.viewPager.getCurrentItem());
        assertEquals(monthTitle(LocalDate.now()), MainActivity.titleView.getText().toString());

        // The layout item starts an action mode, whose menu items are then invoked directly.
        activity.onOptionsItemSelected(MainActivity.toolbar.getMenu().findItem(R.id.action_toolbar_layout));
        MenuBuilder menu = (MenuBuilder) activity.actionMode.getMenu();
        // Switches the grid's orientation, then makes Sunday the first day of the week.
        menu.performItemAction(menu.findItem(R.id.menu_change_calendar_layout), 0);
        menu.performItemAction(menu.findItem(R.id.menu_set_sunday), 0);
        settle();
        shoot("3-layout");
        MonthView grid = shownMonth();
        assertNotSame(grid.weekDayViews.get(0).getParent(), grid.weekDayViews.get(1).getParent());   // a weekday per row
        assertEquals(DayOfWeek.SUNDAY, grid.dayViews.get(0).date.getDayOfWeek());
        assertTrue(menu.findItem(R.id.menu_set_sunday).isChecked());
        // kept under the keys the main screen reads when it starts
        assertEquals(false, prefs.getBoolean("calendar_layout_horizontal", true));
        // Sunday is stored as 1, and horizontal false records the vertical layout.
        assertEquals(1, prefs.getInt("calendar_layout_first_day_of_week", 2));
        activity.actionMode.finish();
        // Finishing the action mode clears the activity's actionMode reference.
        assertNull(activity.actionMode);
    }
}

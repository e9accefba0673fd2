/*
 * Drives the own-events screens end to end under Robolectric. Each test seeds static state and
 * preferences with a saved location and a stored event list, builds MainActivity, and then reaches
 * the list, add, show and day-page screens through real menu, tap and intent paths. The helpers
 * share mainC, so start must run before any helper that reads it. Every screen change is followed
 * by looper idling or settle, so background loading has finished before assertions run. Results
 * are checked both on screen and in the preference string that stored reads back.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.mhuss.AstroLib.AstroDate;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.gui.AddEventClickListener;
import com.teltavio.calendar.gui.DayCellView;
import com.teltavio.calendar.gui.EventClickListener;
import com.teltavio.calendar.gui.MonthView;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.gui.VEvent;
import com.teltavio.calendar.myevents.AddActivity;
import com.teltavio.calendar.myevents.AddFromMainActivity;
import com.teltavio.calendar.myevents.MyEventsActivity;
import com.teltavio.calendar.myevents.ShowFromMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.ThreadPoolExecutor;

import app.calendar.events.EventEditFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own-events jobs, each from MainActivity with a saved location, on 15 December 2026
 * (Gaurabda 540, which has an adhika masa).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyEventsTest {

    /** Lunar Keshava 21, solar 15 December 2026, lunar Vamana 5 of 539, as the app stores them. */
    static final String THREE = "{\"version_event\":3,\"size\":3,\"geo\":null,\"geo_idx\":[0,0,0],\"geo_dst\":[-1,-1,-1],"
            + "\"name\":[\"Guru puja\",\"Birthday\",\"appearance\"],\"desc\":[\"Offer flowers\",\"Cake\",\"Kirtan\"],\"lunar\":[1,0,1],"
            + "\"d\":[21,15,5],\"m\":[9,12,4],\"y\":[540,2026,539],\"duration\":[0,0,0],\"offset\":[0,0,0],\"fraction\":[0,0,0],\"period\":[3,2,1]}";

    /**
     * Controller of the MainActivity that start builds. eventsSurviveARestart replaces it,
     * stopMain stops it, and settle, backToMain, openList and openDay read it.
     */
    ActivityController<MainActivity> mainC;

    /**
     * Resets static flags and caches first, because static fields outlive a single test in the
     * same JVM. events is written exactly as given, so null leaves no stored list, and
     * showOwnEvents sets only the show preference. The location is saved and index 0 selected
     * before the activity is built, so it starts with a location already chosen.
     */
    MainActivity start(String events, boolean showOwnEvents) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity.myEventsActivityRunning = MainActivity.newEventActivityRunning = MainActivity.settingsLaunched = false;
        MainActivity.exportLaunched = MainActivity.installFinished = Current.isFirstAppRun = false;
        MainActivity.monthViewEnabled = true;
        // Dropping the cached event array and its size means no events from an earlier test remain
        // in memory before the stored list is read.
        Single.e4Array_ = null;
        Current.HOLIDAYS4_ARRAY_SIZE = 0;
        // Fixes the selected date at 15 December 2026, so the day cells and the default masa and
        // year checked below do not depend on the real clock.
        Current.adLocalSelectedGRAY = new AstroDate(15, 12, 2026);
        MyLocationActivity.addAndSaveToGson(app, new LocationUtils.LocationRecord("Mayapur IN", "23.4234", "88.3883", "5.5", 0, 0));
        // commit writes synchronously, unlike apply, so the values are in place when setup reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("location_index", 0)
                .putBoolean("holidays_show_fourth", showOwnEvents).putString("holidays_fourth_gson", events).commit();
        // setup runs create, start and resume in one call.
        mainC = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return mainC.get();
    }

    /**
     * Alternates idling the main looper with 20 ms real sleeps until the executor has no active
     * task and an empty queue, for at most 200 rounds, about 4 s. The i > 3 guard always runs the
     * first rounds, so posted work can reach the executor before an idle pool counts as finished.
     * A final 600 ms of looper time then runs delayed main-thread posts that the finished tasks
     * left behind.
     */
    void settle() throws Exception {
        // The cast requires executorService to be a ThreadPoolExecutor; any other type fails here
        // with a ClassCastException.
        ThreadPoolExecutor ex = (ThreadPoolExecutor) mainC.get().executorService;
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (i > 3 && ex.getActiveCount() == 0 && ex.getQueue().isEmpty()) break;
        }
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * The old MainActivity is stopped, not destroyed, so its receivers leave the next test alone;
     * the static state these jobs set is cleared as a new process would have it.
     */
    @After
    public void stopMain() {
        // JUnit builds a new instance for each test, so mainC is null when the test failed before
        // start built the activity.
        if (mainC != null) mainC.pause().stop();
        MainActivity.myEventsActivityRunning = MainActivity.newEventActivityRunning = false;
        Current.adLocalSelectedGRAY = null;
        Single.e4Array_ = null;
        Current.HOLIDAYS4_ARRAY_SIZE = 0;
    }

    /**
     * Takes the intent the from activity last started, checks by class name that it targets type,
     * then builds that activity with the same intent so its extras reach onCreate.
     * getNextStartedActivity consumes the intent, so each started screen can be followed only
     * once. If nothing was started, getComponent fails with a NullPointerException.
     */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The child screen has finished: it stops and MainActivity comes back (onRestart, onResume). */
    void backToMain(ActivityController<?> child) throws Exception {
        child.pause().stop();
        // MainActivity is paused and stopped before restart so the controller keeps a legal
        // lifecycle order. settle then waits for any background work that resuming starts.
        mainC.pause().stop().restart().resume();
        settle();
    }

    /**
     * Null while nothing has ever been stored, which lets tests prove that a refused save wrote
     * nothing.
     */
    static String stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("holidays_fourth_gson", null);
    }

    ActivityController<MyEventsActivity> openList() {
        // Opens the list through the navigation drawer item, as a user does, so follow checks the
        // intent that MainActivity itself sends.
        mainC.get().navigationView.getMenu().performIdentifierAction(R.id.myevents_item, 0);
        return follow(mainC.get(), MyEventsActivity.class);
    }

    /**
     * Joins the shown names in row order, each followed by '|', so one equality checks both
     * content and sort order; an empty list gives an empty string.
     */
    static String names(MyEventsActivity list) {
        ListView lv = list.findViewById(R.id.my_events_list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getCount(); i++) b.append(((VEvent) lv.getItemAtPosition(i)).name).append('|');
        return b.toString();
    }

    /**
     * row serves as child index, position and id at once. getChildAt counts only rows already laid
     * out, so this reaches visible rows.
     */
    static void tapRow(MyEventsActivity list, int row) {
        ListView lv = list.findViewById(R.id.my_events_list);
        lv.performItemClick(lv.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
    }

    static void menu(MyEventsActivity list, int id) {
        // toolbar is static, so this reads the menu of the list screen created last. The handler
        // is called directly with the item and then the looper is idled so UI updates posted by it
        // run.
        list.onOptionsItemSelected(MyEventsActivity.toolbar.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    static void actionMode(MyEventsActivity list, int id) {
        // Needs an action mode already started from the edit or select-delete menu; without one,
        // actionMode is null and the call throws.
        list.actionCallback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The same date can sit in more than one month view, so isShown keeps only the copy on screen.
     * Returns null when no shown cell has the date.
     */
    static DayCellView cell(LocalDate date) {
        for (MonthView month : MainActivity.monthWidget.adapter.monthViews)
            for (DayCellView c : month.dayViews)
                if (c.date.equals(date) && c.isShown()) return c;
        return null;
    }

    /** The shown view on the day page that a tap hands to the given listener type. */
    static View row(View v, Class<?> listener) {
        // Searches depth first with the parent before its children, so the first match in layout
        // order wins; a matching parent is returned even if a child also matches.
        if (v.isShown() && v.hasOnClickListeners() && listener.isInstance(shadowOf(v).getOnClickListener())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), listener);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Taps the shown cell, which throws if cell returns null. It waits for the day page to load
     * and returns the whole window for row to search.
     */
    View openDay(LocalDate date) throws Exception {
        cell(date).performClick();
        settle();
        return mainC.get().getWindow().getDecorView();
    }

    @Test
    public void listShowsTheEventsSortedAndOpensOne() throws Exception {
        start(THREE, true);
        MyEventsActivity list = openList().get();
        assertEquals("appearance|Guru puja|Birthday|", names(list));
        assertEquals("My events: 3", MyEventsActivity.toolbar.getSubtitle().toString());
        // Row 1 after sorting is Guru puja, not the second stored entry, so the detail view shows
        // masa 9 and year 540 as text.
        tapRow(list, 1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.showEventView).getVisibility());
        assertEquals("Guru puja", MyEventsActivity.toolbar.getTitle().toString());
        assertEquals("9 Keshava (Margashirsha)", ((TextView) list.findViewById(R.id.idViewMEvent)).getText().toString());
        assertEquals("540 : Gregorian 2026-2027", ((TextView) list.findViewById(R.id.idViewYEvent)).getText().toString());
    }

    /** A stored entry without a name is skipped on loading and left out of the list. */
    @Test
    public void listLeavesOutAnEntrySkippedOnLoading() throws Exception {
        start(THREE.replace("\"Birthday\"", "\"\""), true);
        // The stored size is still 3, but only the two named entries reach the list.
        assertEquals("appearance|Guru puja|", names(openList().get()));
    }

    @Test
    public void withOwnEventsHiddenTheListStillHoldsAndKeepsTheStoredEvents() throws Exception {
        start(THREE, false);
        ActivityController<MyEventsActivity> listC = openList();
        // The show preference being off does not empty the list, which still comes from storage.
        assertEquals("appearance|Guru puja|Birthday|", names(listC.get()));
        listC.get().findViewById(R.id.fab).performClick();
        AddActivity add = follow(listC.get(), AddActivity.class).get();
        // Item 1 acts as save on the add and show screens throughout. Saving the untouched
        // defaults appends a fourth entry after the three stored ones instead of replacing them.
        shadowOf(add).clickMenuItem(1);
        assertTrue(stored(), stored().contains("\"name\":[\"Guru puja\",\"Birthday\",\"appearance\",\"Lunar event 4\"]"));
    }

    @Test
    public void addEventsOnTheSolarAndLunarTabs() throws Exception {
        start(null, true);
        ActivityController<MyEventsActivity> listC = openList();
        listC.get().findViewById(R.id.fab).performClick();
        ActivityController<AddActivity> addC = follow(listC.get(), AddActivity.class);
        AddActivity add = addC.get();
        // rootViewLunar is static and holds the lunar tab of the add screen just built. It is used
        // with no page chosen, while the solar tab is reached later with setCurrentItem(0).
        View lunar = EventEditFragment.rootViewLunar;
        assertEquals("Masa", ((TextView) lunar.findViewById(R.id.textViewM)).getText().toString());
        EditText name = lunar.findViewById(R.id.idViewName);
        name.setText("");
        shadowOf(add).clickMenuItem(1);
        // An empty name is refused: a toast is shown, the screen stays open and nothing is stored.
        assertEquals("Please enter the event name", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertNull(stored());
        name.setText("Guru puja");
        ((TextView) lunar.findViewById(R.id.idViewDesc)).setText("Offer flowers");
        // The user leaves the app for a moment: the typed name is still there on return.
        addC.pause().stop().restart().resume();
        shadowOf(add).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result carries key 1, the key of the first event.
        assertEquals(1, shadowOf(add).getResultIntent().getIntExtra("key", 0));
        // Only name and description were typed, so day 21, masa 9 and year 540 are the lunar
        // defaults for the selected date.
        assertTrue(stored(), stored().contains("\"name\":[\"Guru puja\"],\"desc\":[\"Offer flowers\"],\"lunar\":[1],\"d\":[21],\"m\":[9],\"y\":[540]"));
        addC.pause().stop();
        // The list is resumed, not rebuilt, so the new name appearing shows that it reloads on
        // resume.
        listC.pause().stop().restart().resume();
        assertEquals("Guru puja|", names(listC.get()));

        // A solar event on 31 February is stored but shown on no date.
        listC.get().findViewById(R.id.fab).performClick();
        add = follow(listC.get(), AddActivity.class).get();
        ((ViewPager) add.findViewById(R.id.view_pager)).setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        View solar = EventEditFragment.rootViewSolar;
        ((Spinner) solar.findViewById(R.id.idViewM)).setSelection(1);
        ((Spinner) solar.findViewById(R.id.idViewD)).setSelection(30);
        ((Spinner) solar.findViewById(R.id.idViewY)).setSelection(2027 - 1894);
        ((EditText) solar.findViewById(R.id.idViewName)).setText("Month end");
        shadowOf(add).clickMenuItem(1);
        assertTrue(stored(), stored().contains("\"lunar\":[1,0],\"d\":[21,31],\"m\":[9,2],\"y\":[540,2027]"));
        // Index 1 is the new solar entry, because the loaded array keeps storage order.
        assertTrue(Single.e4Array_[1].isEmptySolarDate());

        listC.get().getOnBackPressedDispatcher().onBackPressed();
        backToMain(listC);
        // The 15 December cell holds only key 1, the lunar event; the 31 February entry marks no
        // day.
        assertEquals("[1]", cell(LocalDate.of(2026, 12, 15)).type4Ids.toString());
        View day = openDay(LocalDate.of(2026, 12, 15));
        // Child 1 of the event row holds the event text.
        assertTrue(((TextView) ((ViewGroup) row(day, EventClickListener.class)).getChildAt(1)).getText().toString().contains("Guru puja"));
    }

    @Test
    public void addFromADayOfTheCalendar() throws Exception {
        start(null, true);
        View day = openDay(LocalDate.of(2026, 12, 15));
        // The add row of the day page opens the add-from-main screen for that date.
        row(day, AddEventClickListener.class).performClick();
        ActivityController<AddFromMainActivity> addC = follow(mainC.get(), AddFromMainActivity.class);
        ((ViewPager) addC.get().findViewById(R.id.view_pager)).setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        ((EditText) EventEditFragment.rootViewSolar.findViewById(R.id.idViewName)).setText("Birthday");
        shadowOf(addC.get()).clickMenuItem(1);
        // The solar fields start from the tapped day, so 15 December 2026 is stored without being
        // chosen.
        assertTrue(stored(), stored().contains("\"name\":[\"Birthday\"]") && stored().contains("\"lunar\":[0],\"d\":[15],\"m\":[12],\"y\":[2026]"));
        backToMain(addC);
        // On return, the day page now has an event row.
        assertTrue(row(mainC.get().getWindow().getDecorView(), EventClickListener.class) != null);

        // 1 June 2026 lies in the adhika masa: the code's message, and the solar tab only.
        MainActivity.setSelectedDateAndRestart(mainC.get(), 1, 6, 2026);
        settle();
        row(mainC.get().getWindow().getDecorView(), AddEventClickListener.class).performClick();
        // The toast appears while the screen still opens, and its pager then offers a single page.
        assertEquals("Lunar events are not supported in an Adhika masa", ShadowToast.getTextOfLatestToast());
        AddFromMainActivity adhika = follow(mainC.get(), AddFromMainActivity.class).get();
        assertEquals(1, ((ViewPager) adhika.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void showAndEditAnEventFromTheCalendar() throws Exception {
        start(THREE, true);
        View day = openDay(LocalDate.of(2026, 12, 15));
        row(day, EventClickListener.class).performClick();
        ActivityController<ShowFromMainActivity> showC = follow(mainC.get(), ShowFromMainActivity.class);
        ShowFromMainActivity show = showC.get();
        assertEquals("9 Keshava (Margashirsha)", ((TextView) show.findViewById(R.id.idViewMEvent)).getText().toString());
        assertEquals("540 : Gregorian 2026-2027", ((TextView) show.findViewById(R.id.idViewYEvent)).getText().toString());
        show.findViewById(R.id.fab).performClick();
        // The fab turns the view into edit mode, and the year spinner preselects the event's year
        // text.
        assertEquals("540 : Gregorian 2026-2027", ((Spinner) show.findViewById(R.id.idViewY)).getSelectedItem());
        ((EditText) show.findViewById(R.id.idViewName)).setText("");
        shadowOf(show).clickMenuItem(1);
        assertEquals("Please enter the event name", ShadowToast.getTextOfLatestToast());
        // A refused save leaves the stored string exactly as it was.
        assertEquals(THREE, stored());
        ((EditText) show.findViewById(R.id.idViewName)).setText("Guru puja");
        ((Spinner) show.findViewById(R.id.idViewM)).setSelection(9);
        shadowOf(show).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
        assertTrue(stored(), stored().contains("\"m\":[10,12,4]"));
        backToMain(showC);
        // The reloaded array now places masa 10 of year 540 on 14 January 2027.
        assertEquals("[2027-01-14]", Single.e4Array_[0].getSolarDateArray().toString());
    }

    @Test
    public void editingKeepsAnUndefinedYear() throws Exception {
        // Guru puja and Birthday without a year, as a version 1 or 2 import stores them.
        start(THREE.replace("\"y\":[540,2026,539]", "\"y\":[0,0,539]"), true);
        row(openDay(LocalDate.of(2026, 12, 15)), EventClickListener.class).performClick();
        ActivityController<ShowFromMainActivity> showC = follow(mainC.get(), ShowFromMainActivity.class);
        showC.get().findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) showC.get().findViewById(R.id.idViewName)).setText("Guru puja day");
        shadowOf(showC.get()).clickMenuItem(1);
        // Only the name changes; the two zero years stay zero instead of taking a year from the
        // edit form.
        assertTrue(stored(), stored().contains("\"name\":[\"Guru puja day\",\"Birthday\",\"appearance\"]") && stored().contains("\"y\":[0,0,539]"));
        backToMain(showC);
        MyEventsActivity list = openList().get();
        // Row 2 in the default order is Birthday.
        tapRow(list, 2);
        menu(list, R.id.action_edit_event);
        ((EditText) list.findViewById(R.id.idViewName)).setText("Birthday party");
        actionMode(list, R.id.save);
        // A zero year shows as "undefined" after a save from the list as well.
        assertEquals("undefined", ((TextView) list.findViewById(R.id.idViewYEvent)).getText().toString());
        assertTrue(stored(), stored().contains("\"name\":[\"Guru puja day\",\"Birthday party\",\"appearance\"]") && stored().contains("\"y\":[0,0,539]"));
    }

    @Test
    public void editDeleteSelectAllAndSortInTheList() throws Exception {
        start(THREE, true);
        MyEventsActivity list = openList().get();
        // Each sort item reorders at once. The year sort matches the default order here, and the
        // name sort puts lowercase "appearance" after the capitalised names, consistent with a
        // case-sensitive comparison.
        menu(list, R.id.action_sort_year);
        assertEquals("appearance|Guru puja|Birthday|", names(list));
        menu(list, R.id.action_sort_name);
        assertEquals("Birthday|Guru puja|appearance|", names(list));
        menu(list, R.id.action_sort_type);
        assertEquals("appearance|Birthday|Guru puja|", names(list));
        // Sorting by date last restores the order that the row indexes below depend on.
        menu(list, R.id.action_sort_date);

        tapRow(list, 0);
        menu(list, R.id.action_edit_event);
        EditText name = list.findViewById(R.id.idViewName);
        // Row 0 is appearance; saving it with an empty name leaves storage untouched.
        name.setText("");
        actionMode(list, R.id.save);
        assertEquals(THREE, stored());
        name.setText("Appearance day");
        actionMode(list, R.id.save);
        assertEquals("Appearance day", MyEventsActivity.toolbar.getTitle().toString());
        // The stored period 1 of this event is shown as "Only in this year".
        assertEquals("Only in this year", ((TextView) list.findViewById(R.id.idViewREvent)).getText().toString());
        assertTrue(stored(), stored().contains("\"name\":[\"Guru puja\",\"Birthday\",\"Appearance day\"]"));
        // Back leaves the detail view while the list activity stays open for the menus below.
        list.getOnBackPressedDispatcher().onBackPressed();

        // Deleting in a year with an adhika masa keeps the masa of the other lunar events.
        menu(list, R.id.action_select_delete);
        // In date order, row 2 is Birthday, the solar event.
        tapRow(list, 2);
        assertEquals("1 selected", list.actionMode.getTitle().toString());
        actionMode(list, R.id.delete);
        assertEquals("Appearance day|Guru puja|", names(list));
        // The list shows date order, while storage now holds the renamed event first; both lunar
        // events keep masa 4 and 9.
        assertTrue(stored(), stored().contains("\"lunar\":[1,1],\"d\":[5,21],\"m\":[4,9]"));
        menu(list, R.id.action_select_delete);
        actionMode(list, R.id.selectAll);
        assertEquals("2 selected", list.actionMode.getTitle().toString());
    }

    @Test
    public void exportShareAndImportTheEvents() throws Exception {
        start(THREE, true);
        ActivityController<MyEventsActivity> listC = openList();
        MyEventsActivity list = listC.get();
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        menu(list, R.id.action_export);
        assertEquals("Exported 3 events", ShadowToast.getTextOfLatestToast());
        String json = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Only the prefix and everything from geo_idx on are compared, so the export matches
        // storage in those fields.
        assertTrue(json, json.startsWith("{\"version_event\":3,\"size\":3,") && json.contains(THREE.substring(THREE.indexOf("\"geo_idx\""))));
        menu(list, R.id.action_share);
        // Share wraps the send intent in a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(json, send.getStringExtra(Intent.EXTRA_TEXT));

        clipboard.setPrimaryClip(ClipData.newPlainText("x", "shopping list"));
        menu(list, R.id.action_import);
        // Plain text without a version field is refused with a toast naming VERSION.
        assertEquals("The clipboard text is not a list of events (VERSION)", ShadowToast.getTextOfLatestToast());

        // The current format and two older formats with other field names are each imported in
        // turn.
        String[] versions = {json,
                "{\"version\":2,\"size\":1,\"name\":[\"V2\"],\"lunar\":[0],\"m\":[3],\"d\":[8],\"desc\":[\"two\"],\"extend\":[0],\"offset\":[0]}",
                "{\"version\":1,\"size\":1,\"name\":[\"V1\"],\"masa\":[11],\"tithi\":[26],\"description\":[\"one\"]}"};
        for (String clip : versions) {
            clipboard.setPrimaryClip(ClipData.newPlainText("x", clip));
            menu(list, R.id.action_import);
            assertTrue(list.isFinishing());
            // A successful import finishes the list, and the last entry's key equals the new array
            // size.
            assertEquals(Current.HOLIDAYS4_ARRAY_SIZE, Single.e4Array_[Current.HOLIDAYS4_ARRAY_SIZE - 1].getKey());
            backToMain(listC);
            // The finished list is replaced by a fresh one opened from MainActivity before the
            // next import.
            listC = openList();
            list = listC.get();
        }
        // After the three events again, V2 and V1 are imported, the list has eight rows, with
        // duplicates kept.
        assertEquals("V2|appearance|appearance|Guru puja|Guru puja|V1|Birthday|Birthday|", names(list));
        assertTrue(stored(), stored().contains("\"lunar\":[1,0,1,1,0,1,0,1],\"d\":[21,15,5,21,15,5,8,26],\"m\":[9,12,4,9,12,4,3,11]"));
    }

    @Test
    public void eventsSurviveARestart() throws Exception {
        start(null, true);
        ActivityController<MyEventsActivity> listC = openList();
        listC.get().findViewById(R.id.fab).performClick();
        // Saving the untouched defaults stores one lunar event named "Lunar event 1".
        shadowOf(follow(listC.get(), AddActivity.class).get()).clickMenuItem(1);
        listC.get().getOnBackPressedDispatcher().onBackPressed();
        backToMain(listC);
        mainC.pause().stop();

        // Clearing the cache before building a fresh MainActivity means the checks below depend on
        // storage alone.
        Single.e4Array_ = null;
        Current.HOLIDAYS4_ARRAY_SIZE = 0;
        mainC = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals("[1]", cell(LocalDate.of(2026, 12, 15)).type4Ids.toString());
        assertEquals("Lunar event 1|", names(openList().get()));
    }
}

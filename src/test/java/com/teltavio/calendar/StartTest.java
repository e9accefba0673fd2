/*
 * A single test walks every activity in the manifest from the caller that launches it: the
 * first-run wizard, the main month grid, the drawer pages, the add and show screens for events,
 * export and the test screens. open() builds each activity from the intent its caller started and
 * fails unless a key view is present. settle() waits for MainActivity's executor before the grid
 * is examined. addRow() finds the add-event row on the day page. The mainScreen field lets the
 * @After method stop the second main screen and reset the static flags its launches left set.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.corelib.TestActivityCalendar;
import com.teltavio.calendar.corelib.TestActivityEkadashi;
import com.teltavio.calendar.export.ExportActivity;
import com.teltavio.calendar.gui.AddEventClickListener;
import com.teltavio.calendar.myevents.AddFromMainActivity;
import com.teltavio.calendar.myevents.ShowFromMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.concurrent.ThreadPoolExecutor;

import app.calendar.events.EventEditFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each activity of the manifest opens with its views, started the way its caller starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Kept so leaveNoMainScreenBehind() can stop this screen even when the test fails part way.
     */
    private ActivityController<MainActivity> mainScreen;

    /** Stops the main screen (its receiver goes) and clears the flags its unreturned launches left. */
    @After
    public void leaveNoMainScreenBehind() {
        // The stopped screen gives up its receiver, so later tests do not get broadcasts meant for
        // it.
        if (mainScreen != null) mainScreen.pause().stop();
        // Launches that never return leave these flags set, and they would block the same launches
        // in the next test.
        MainActivity.settingsLaunched = MainActivity.myEventsActivityRunning = MainActivity.dirtyFlag = false;
        MainActivity.monthViewEnabled = true;
    }

    @Test
    public void everyScreenOpensFromItsCaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // First run: no saved location, so MainActivity starts the setup wizard, which starts the
        // location screen.
        ActivityController<MainActivity> firstRun = Robolectric.buildActivity(MainActivity.class).setup();
        // With no saved location, the first thing the main screen starts is the setup wizard.
        Intent wizard = shadowOf(firstRun.get()).getNextStartedActivity();
        firstRun.pause().stop();  // covered by the wizard, as Android stops it
        // The wizard must lay out its installation area.
        Activity install = open(wizard, R.id.installationArea);
        assertEquals(InstallActivity.class, install.getClass());
        Bundle mode = new Bundle();
        // The location screen is opened with an actionAddLocationFrom extra and must show its
        // list.
        mode.putInt("actionAddLocationFrom", 2);
        open(new Intent(install, MyLocationActivity.class).putExtras(mode), R.id.my_locations_list);

        // Next launch, with a location saved as the wizard saves it: the month grid is built.
        Current.isFirstAppRun = false;
        // addAndSaveToGson returns the new entry's index, which is then saved as the current
        // location.
        MyLocationActivity.saveCurrentLocation(context, MyLocationActivity.addAndSaveToGson(context,
                new LocationUtils.LocationRecord("Mayapur IN", "23.4234", "88.3883", "5.5", 0, 0)));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("location_index", 0)
                .putBoolean("holidays_show_fourth", true).commit();
        // A second main screen, now with a location, builds the month grid instead of the wizard.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        // The grid is built on the executor, so the widget is looked for only after settle().
        settle(main);
        assertNotNull(main.findViewById(R.id.idMonthWidget));

        // The drawer: my events (its button adds an event), settings, the in-app pages.
        NavigationView drawer = main.findViewById(R.id.nvView);
        // Each drawer item starts an activity, and open() picks that intent up from the main
        // screen.
        drawer.getMenu().performIdentifierAction(R.id.myevents_item, 0);
        Activity myEvents = open(shadowOf(main).getNextStartedActivity(), R.id.fab);
        // The my-events button must start the add screen with its tabs.
        myEvents.findViewById(R.id.fab).performClick();
        open(shadowOf(myEvents).getNextStartedActivity(), R.id.tabs);
        drawer.getMenu().performIdentifierAction(R.id.calendar_settings_item, 0);
        Activity settings = open(shadowOf(main).getNextStartedActivity(), R.id.content);
        assertNotNull(((SettingsActivity) settings).getSupportFragmentManager().findFragmentById(R.id.content));
        // Help, the events description and the changelog are all in-app pages whose first text
        // must not be empty.
        for (int item : new int[]{R.id.help_item, R.id.aboutevents_item, R.id.changelog_item}) {
            drawer.getMenu().performIdentifierAction(item, 0);
            ViewGroup page = (ViewGroup) open(shadowOf(main).getNextStartedActivity(), android.R.id.content)
                    .findViewById(android.R.id.content);
            assertFalse(((TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getText().toString().isEmpty());
        }
        // The main screen's local receiver answers this action by starting the help page.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.teltavio.calendar.ACTION_SHOW_HELP"));
        ShadowLooper.idleMainLooper();
        Activity help = open(shadowOf(main).getNextStartedActivity(), android.R.id.content);
        ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(help.isFinishing());

        // Today's day page: its add row opens the add screen, and the saved event opens as the day
        // page shows it.
        main.calendarViewListener.onDateClick(LocalDate.now());
        settle(main);
        // Searches the whole window, since the row sits somewhere inside the day page.
        addRow(main.getWindow().getDecorView()).performClick();
        AddFromMainActivity add = (AddFromMainActivity) open(shadowOf(main).getNextStartedActivity(), R.id.tabs);
        // Page 2 holds the lunar form and any other page the solar form, both reached through
        // static root views.
        View form = (add.currentPage == 2) ? EventEditFragment.rootViewLunar : EventEditFragment.rootViewSolar;
        ((TextView) form.findViewById(R.id.idViewName)).setText("My event");
        // Menu item 1 saves the event; the result carries the new event's key, and 0 means no key
        // was returned.
        shadowOf(add).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        int key = shadowOf(add).getResultIntent().getIntExtra("key", 0);
        // The saved key opens the event the way the day page would.
        open(new Intent(main, ShowFromMainActivity.class).putExtra("key", key), R.id.toolbar_layout);

        open(new Intent(main, ExportActivity.class), R.id.view_pager);
        // The DEBUG test screens: their reference data is not shipped, so they are only opened.
        open(new Intent(main, TestActivityCalendar.class), R.id.test_results);
        open(new Intent(main, TestActivityEkadashi.class), R.id.test_results);
    }

    /**
     * Builds the activity named by the intent's component with that same intent, so it receives
     * the caller's extras.
     */
    private static Activity open(Intent intent, int keyViewId) {
        assertNotNull(intent);
        Activity activity;
        try {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test instead of throwing a checked exception.
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        // On failure the message names the screen by its short class name.
        assertNotNull(intent.getComponent().getShortClassName(), activity.findViewById(keyViewId));
        return activity;
    }

    /** Lets the calendar building on the executor finish and its posted work run. */
    private static void settle(MainActivity main) throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) main.executorService;
        // At least five rounds, at most 250 (about five seconds), going on while the executor is
        // running or has queued work.
        for (int i = 0; i < 250 && (i < 5 || executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for the first shown view whose click listener is an
     * AddEventClickListener; views on hidden pages are passed over. Returns null when there is
     * none.
     */
    private static View addRow(View view) {
        if (view.isShown() && view.hasOnClickListeners() && shadowOf(view).getOnClickListener() instanceof AddEventClickListener) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = addRow(((ViewGroup) view).getChildAt(i));
            if (row != null) return row;
        }
        return null;
    }
}

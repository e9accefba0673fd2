/*
 * Robolectric tests that drive MainActivity through its navigation drawer, the holiday and
 * Ekadashi description dialogs, the event-list dialog, and the saved language and font size. Each
 * test calls start(), which resets static state, stores one saved location and builds the
 * activity, then settle() pumps the activity's executor and the main looper until background work
 * and the UI posts it makes are done. drawer() fires a menu item and dialog() then finds the shown
 * DialogFragment by its tag. row() and onScreen() pick the visible clickable row out of a pager
 * whose neighbouring pages are also laid out. The controller kept in main is stopped after each
 * test.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.CommonUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.DayCellView;
import com.teltavio.calendar.gui.MonthView;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.myevents.MyEventsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5, jobs 4-6: the drawer, the description and event-list dialogs, and the app language and
 * font size, each run from MainActivity with a saved location. Native graphics: the dialogs' buttons
 * draw their labels into bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerTest {

    /**
     * The controller built by the latest start(), kept static so stopMain can stop whichever
     * activity the test built last.
     */
    static ActivityController<MainActivity> main;

    // Stopped, not destroyed (onDestroy ends the process): onStop unregisters its receiver.
    @After
    public void stopMain() {
        main.pause().stop();
    }

    /**
     * The flags and the stored location are written before setup(), so the activity's creation
     * sees them as it would on a fresh launch; the activity is returned only after settle().
     */
    static MainActivity start() throws Exception {
        // A new start of the app: the static state of an earlier test (the day page open) is gone.
        MainActivity.monthViewEnabled = MainActivity.pagerRestartRequired = MainActivity.dayPagerRestartRequired = true;
        // Nulled so that nothing an earlier test in the same JVM left in these Current fields
        // carries over.
        Current.adLocalSelectedGRAY = null;
        Current.chandravarsha = null;
        // Together with location_index 0 at the next line, this makes the activity start with this
        // one record selected rather than with no location.
        MyLocationActivity.addAndSaveToGson(RuntimeEnvironment.getApplication(),
                new LocationUtils.LocationRecord("Mayapur IN", "23.4234", "88.3883", "5.5", 0, 0));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("location_index", 0).commit();
        // setup() runs create, start, post-create, resume and visible in order, so the activity is
        // fully on screen when settle() begins.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return settle(main.get());
    }

    /** Runs the calendar's background work and the UI posts that follow it. */
    static MainActivity settle(MainActivity a) throws Exception {
        // The cast holds only if executorService is a ThreadPoolExecutor; any other executor type
        // throws ClassCastException here.
        ThreadPoolExecutor ex = (ThreadPoolExecutor) a.executorService;
        // Runs at least 4 rounds even when the pool looks idle, because work may not have been
        // queued yet. It then continues while a thread is active or a task is queued, capped at
        // 200 rounds of 20 ms (about 4 s) so a stuck task cannot hang the test. For example, if
        // the pool drains during round 10, the loop ends there.
        for (int i = 0; i < 200 && (i < 4 || ex.getActiveCount() > 0 || !ex.getQueue().isEmpty()); i++) {
            // Each round runs what background tasks posted back to the main thread, and that may
            // queue more background work for the next round.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Advances the looper clock by 600 ms, so posts delayed by up to that much also run before
        // the caller asserts.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return a;
    }

    static void drawer(MainActivity a, int itemId) {
        // Calls the menu's item handler as a tap would; the idle then runs whatever the handler
        // posted, such as a fragment transaction or an activity start.
        a.navigationView.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first, so a pending fragment transaction commits before the lookup. Fails with the tag
     * as its message when the fragment is missing or its dialog is not showing.
     */
    static DialogFragment dialog(MainActivity a, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, d);
        assertTrue(tag, d.getDialog().isShowing());
        return d;
    }

    /**
     * True only when the view is shown, has a visible rect, and that rect lies inside the root's
     * width. At w360dp and xhdpi the root is 720 px wide, so a neighbouring page laid out from 720
     * to 1440 px fails the right-edge test.
     */
    static boolean onScreen(View v) {
        android.graphics.Rect r = new android.graphics.Rect();
        return v.isShown() && v.getGlobalVisibleRect(r) && r.left >= 0 && r.right <= v.getRootView().getWidth();
    }

    /** The first clickable row of the day page on screen (the pager lays out its neighbours beside it). */
    static View row(View v) {
        // Depth-first search in preorder: a clickable parent wins over its children, and null
        // comes back when no visible view has a click listener.
        if (v.hasOnClickListeners() && onScreen(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void drawerItemsOpenTheirScreensAndDialogs() throws Exception {
        // getNextStartedActivity pops one intent per call, so each assertion below sees only the
        // intent started by the tap just before it.
        MainActivity a = start();
        drawer(a, R.id.myevents_item);
        assertEquals(MyEventsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        drawer(a, R.id.calendar_settings_item);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        drawer(a, R.id.help_item);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(CommonUtils.APP_HELP_INAPP, page.getDataString());
        // Opens the help intent in ViewActivity; its content view's first child is a scrolling
        // group whose first text must begin with "Help".
        Activity view = Robolectric.buildActivity(ViewActivity.class, page).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("Help"));
        drawer(a, R.id.changelog_item);
        assertEquals(CommonUtils.CHANGELOG_INAPP, shadowOf(a).getNextStartedActivity().getDataString());

        // These two items show dialogs rather than activities. Each dialog is dismissed so that
        // the next lookup by tag finds only the new one.
        drawer(a, R.id.acknowledgments_item);
        dialog(a, CommonUtils.ACKNOWLEDGMENTS_DIALOG).dismiss();
        drawer(a, R.id.app_version_item);
        TextView about = dialog(a, CommonUtils.APP_DIALOG).getDialog().findViewById(R.id.more_details);
        assertTrue(about.getText().toString().contains("ver. " + Current.PACKAGE_VERSION_));
        // The version dialog is closed through MainActivity.infoDialog rather than through the
        // fragment returned above.
        MainActivity.infoDialog.dismiss();

        // With nothing able to handle the store link, no activity starts and a toast reports it.
        // Registering a ResolveInfo for the same ACTION_VIEW intent then makes it resolvable, so
        // the second tap starts it.
        drawer(a, R.id.rate_app_item);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals("Sorry, the application for process the action is not found", ShadowToast.getTextOfLatestToast());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtils.APP_GOOGLE_PLAY_LINK_));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = storeApp.activityInfo.name = "store";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        drawer(a, R.id.rate_app_item);
        assertEquals(CommonUtils.APP_GOOGLE_PLAY_LINK_, shadowOf(a).getNextStartedActivity().getDataString());

        // The header tap opens Settings with startNotificationPreferenceFragment set to true.
        a.navigationHeader.performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("startNotificationPreferenceFragment", false));
    }

    @Test
    public void descriptionDialogsAndEventListWork() throws Exception {
        // All three holiday groups shown, as Settings can set them, so the month on screen has holidays.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("holidays_show_second", true).putBoolean("holidays_show_third", true).commit();
        // The holiday preferences are committed before start(), so the first build of the month
        // grid already includes groups two and three.
        MainActivity a = start();
        // Picks the first on-screen day cell whose date holds a holiday of any group and is not an
        // Ekadashi, so the day page leads to the holiday dialog rather than the Ekadashi one. If
        // no cell matches, cell stays null and the click throws.
        DayCellView cell = null;
        for (MonthView month : MainActivity.monthWidget.adapter.monthViews)
            for (DayCellView c : month.dayViews)
                for (AbstractEvent[] type : new AbstractEvent[][]{Single.e1Array_, Single.e2Array_, Single.e3Array_})
                    for (AbstractEvent e : type)
                        if (cell == null && onScreen(c) && c.getDate().equals(e.getSolarDate())
                                && !Current.dateEkadashiArray_.contains(c.getDate())) cell = c;
        // Tapping the cell opens that day's page; settle() lets it load before row() searches it.
        cell.performClick();
        settle(a);
        row(MainActivity.dayWidget).performClick();
        DialogFragment holidayDialog = dialog(a, "MyDialogFragmentHolidayFullScreen");
        // fabFS2 opens the font-size dialog, and radio_2 is the choice that sets 13.
        holidayDialog.getDialog().findViewById(R.id.fabFS2).performClick();
        dialog(a, "DialogFragmentChangeDescriptionFontSize").getDialog().findViewById(R.id.radio_2).performClick();
        ShadowLooper.idleMainLooper();
        TextView text = holidayDialog.getDialog().findViewById(R.id.fullInfoHoliday);
        // The size is in sp, so the text size in pixels is 13 × scaledDensity; at xhdpi with a
        // font scale of 1 that is 26 px.
        assertEquals(13f * a.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
        assertEquals(13, PreferenceManager.getDefaultSharedPreferences(a).getInt("text_description_font_size", 0));
        holidayDialog.dismiss();

        // Moves the day pager to an Ekadashi date that its adapter holds; when several match, the
        // last one set wins.
        for (LocalDate d : Current.dateEkadashiArray_)
            if (MainActivity.dayWidget.adapter.dates.contains(d))
                MainActivity.dayWidget.viewPager.setCurrentItem(MainActivity.dayWidget.adapter.dates.indexOf(d), false);
        settle(a);
        row(MainActivity.dayWidget).performClick();
        DialogFragment ekadashiDialog = dialog(a, "MyDialogFragmentFullScreen");
        ekadashiDialog.getDialog().findViewById(R.id.fabFS).performClick();
        // radio_de changes only the description text language, and the app language stays en, as
        // the next two asserts check.
        dialog(a, "DialogFragmentChangeEkadashiDescriptionLanguage").getDialog().findViewById(R.id.radio_de).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("de", Current.DialogFragmentFullScreenTextLanguage);
        assertEquals("en", Current.language);
        assertTrue(((TextView) ekadashiDialog.getDialog().findViewById(R.id.fullInfo)).getText().toString().contains("Ekadashi"));
        ekadashiDialog.dismiss();

        // The toolbar's events item opens the go-event dialog; holiday_events_first opens the list
        // of first-group holidays, which has 14 rows.
        shadowOf(a).clickMenuItem(R.id.action_toolbar_events);
        dialog(a, "MyDialogFragmentGoEvent").getDialog().findViewById(R.id.holiday_events_first).performClick();
        DialogFragmentInfoList list = (DialogFragmentInfoList) dialog(a, "MyDialogFragmentInfoList");
        assertEquals(14, list.listView.getAdapter().getCount());
        ((TextView) list.getDialog().findViewById(R.id.search1)).setText("1.1");
        ListView names = list.listView;
        assertEquals(6, names.getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        String name = ((TextView) names.getChildAt(0)).getText().toString();
        // The tapped row's name is read before the click, because the click closes both dialogs.
        // The name is then matched in e1Array_ to find the date the title must show in the current
        // date format.
        names.performItemClick(names.getChildAt(0), 0, 0);
        settle(a);
        assertFalse(list.isAdded());
        assertEquals(null, MainActivity.goEventDialog);
        // The day page moves to the date of the event tapped.
        LocalDate date = null;
        for (AbstractEvent e : Single.e1Array_) if (e.getName().equals(name)) date = e.getSolarDate();
        assertEquals(CalendarStyles.dateFormatters[Current.dtfmt_index].format(date), MainActivity.titleView.getText().toString());
    }

    @Test
    public void appLanguageAndFontSizeAreKept() throws Exception {
        // Saved and restored in finally, so a language change made during this test does not reach
        // later tests that share the JVM.
        Locale before = Locale.getDefault();
        try {
            // status_language opens MyDialogFragmentLanguage; choosing radio_de must store ui_lang
            // as "de".
            InstallActivity install = Robolectric.buildActivity(InstallActivity.class).setup().get();
            install.findViewById(R.id.status_language).performClick();
            ShadowLooper.idleMainLooper();
            ((DialogFragment) install.getSupportFragmentManager().findFragmentByTag("MyDialogFragmentLanguage"))
                    .getDialog().findViewById(R.id.radio_de).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("de", PreferenceManager.getDefaultSharedPreferences(install).getString("ui_lang", ""));
            PreferenceManager.getDefaultSharedPreferences(install).edit().putInt("text_description_font_size", 28).commit();

            // A later start of the app (a new process: the static state is gone) applies both.
            Current.language = "en";
            // Set to other values on purpose, so the asserts after start() prove that both values
            // were read back from preferences and are not leftovers.
            Current.TextDescriptionFontSize = 19;
            MainActivity a = start();
            assertEquals("de", Current.language);
            assertEquals("de", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
            // A German weekday abbreviation shows that the weekday names were rebuilt in the new
            // language, not only the locale.
            assertEquals("Mo.", CalendarStyles.weekdayNames[1]);
            assertEquals(28, Current.TextDescriptionFontSize);
        } finally {
            Locale.setDefault(before);
        }
    }
}

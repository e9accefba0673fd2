/*
 * Shows the user's own calendar events in a list and lets them be opened, edited, multi-deleted,
 * sorted, imported from or exported to the clipboard as JSON, and shared. The events live in the
 * shared array Single.e4Array_, with their count in Current.HOLIDAYS4_ARRAY_SIZE. sortEvents
 * rebuilds the displayed list from that array, while edits, imports and deletes write back into it
 * and persist through EventsJsonStore.saveEvents or the stored preference. Views, toolbar, adapter
 * and selection sit in static fields that the static handlers and the listener classes use;
 * onStart assigns them, so it has to run before any handler. Three screens share one layout (the
 * list, a read-only event view and an edit form) and are switched by visibility, with an
 * ActionMode carrying either the delete menu or the save menu.
 */
package com.teltavio.calendar.myevents;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.calendar.events.EventsJsonStore;
import app.calendar.events.MyEventsAdapter;
import app.calendar.events.MyEventsItemClickListener;
import app.calendar.events.MyEventsNavListener;

import com.teltavio.calendar.R;
import com.teltavio.calendar.Util;
import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.gui.VEvent;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.corelib.MyLocations2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Which mode is active is not stored in a field; the handlers read it back from the visibility of
 * eventList, showView and editView, so every mode switch must set those three consistently.
 */
public class MyEventsActivity extends AppCompatActivity {
    /**
     * Sort codes stored in sortMode and passed to sortEvents; any value other than these four
     * falls to the default month/day/name order.
     */
    private static final int SORT_TYPE_DATE = 0;
    private static final int SORT_TYPE_YEAR = 1;
    private static final int SORT_TYPE_NAME = 2;
    private static final int SORT_TYPE_PERIOD = 3;

    /**
     * Static so the static helpers and the back callback can reach the menu; it is assigned during
     * toolbar setup in onStart and is null before that, which setToolbarTitle checks for.
     */
    public static Toolbar toolbar = null;
    /**
     * Rebuilt from Single.e4Array_ by every sortEvents call, so positions in it match the adapter
     * rows until the next sort; it can be null when the builder returns none.
     */
    public static ArrayList<VEvent> events;
    public static MyEventsAdapter adapter;
    public static ListView eventList;
    /**
     * Row of the event last opened by handleItemClick and the target of edit and save;
     * onDestroyActionMode resets it to -1, which the callbacks read as meaning that no event is
     * open.
     */
    public static int selectedPosition;
    /**
     * Non-null while a delete or edit action mode runs; several paths test it before starting a
     * new mode, and the delete and save handlers clear it themselves.
     */
    public ActionMode actionMode = null;
    public static LinearLayout editView;
    public static LinearLayout showView;
    public static FloatingActionButton fab = null;
    public ActionMode.Callback actionCallback = null;
    /**
     * Set when the add screen comes back without RESULT_OK, so that the next onStart skips
     * rebuilding the views and the list once.
     */
    public boolean returnedFromActivity = false;
    /**
     * Last sort applied; the back handler and onStart re-sort with it, so the chosen order
     * survives a reload of the list.
     */
    public int sortMode = SORT_TYPE_DATE;
    /**
     * Event just saved from the edit form. While it is set, onDestroyActionMode returns to the
     * show view, and the back handler re-sorts the list before clearing it.
     */
    public static VEvent pendingEvent = null;

    /**
     * Opens the tapped row in the read-only view. It hides the list, the form and the add button,
     * then copies the row's event into a new VEvent with the same key, name, date, description and
     * location, plus the fixed type value 4 given to every VEvent built in this activity, and
     * hands the copy to showEvent.
     */
    public static void handleItemClick(MyEventsActivity activity, AdapterView<?> parent, int position) {
        selectedPosition = position;
        eventList.setVisibility(View.GONE);
        editView.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        showView.setVisibility(View.VISIBLE);
        VEvent vEvent = (VEvent)parent.getItemAtPosition(selectedPosition);
        final boolean lunar = vEvent.lunar();
        Log.e("MyEventsActivity", "originalOnItemClick====================== y = " + vEvent.y);
        Log.e("MyEventsActivity", "originalOnItemClick====================== Defaults.CALENDAR_GAURABDA_GREGORIAN_DIFF = 1486");
        VEvent event = null;
        if (lunar) {
            event = new VEvent(true, (byte) 4, vEvent.getKey(), vEvent.name, vEvent.y,
                    vEvent.m, vEvent.d, vEvent.desc, vEvent.geo_dst, vEvent.geo_idx);
        } else {
            event = new VEvent(false, (byte) 4, vEvent.getKey(), vEvent.name, vEvent.y,
                    vEvent.m, vEvent.d, vEvent.desc, vEvent.geo_dst, vEvent.geo_idx);
        }
        // Duration, offset, fraction and period are not constructor arguments and are copied here;
        // showEvent reads period from the copy to pick the repeat text, so this has to come before
        // that call.
        event.setExtendedProperties(vEvent.duration, vEvent.offset, vEvent.fraction, vEvent.period);
        activity.showEvent(event);
    }

    /**
     * Toggles one row's selection for multi-delete; it is reached from a long click, or from a
     * plain click once delete mode is on. The action mode starts on the first toggle while the
     * list is visible, so onCreateActionMode inflates the delete menu.
     */
    public static void toggleSelection(MyEventsActivity activity, View view, int position) {
        // On the first toggle the add button is hidden, and plain taps are redirected to
        // MyEventsItemClickListener instead of opening the event.
        if (fab.getVisibility() == View.VISIBLE) {
            fab.setVisibility(View.GONE);
            eventList.setOnItemClickListener(new MyEventsItemClickListener( activity ));
        }
        if (activity.actionMode == null) {
            activity.actionMode = activity.startActionMode(activity.actionCallback);
            view.setSelected(true);
        }
        // This toggle stores only true entries: a row that becomes unselected is deleted from the
        // SparseBooleanArray, so selected.size() is the number of selected rows. Example: with
        // rows 2 and 5 selected, toggling 5 leaves size 1.
        boolean Select = !adapter.selected.get(position);
        if (Select) adapter.selected.put(position, Select);
        else adapter.selected.delete(position);
        adapter.notifyDataSetChanged();
        // The colour is read back after the toggle, so a newly selected row turns red and an
        // unselected one turns white.
        view.setBackgroundColor(adapter.selected.get(position) ? Color.RED : Color.WHITE);
        // With nothing selected, Delete is disabled and the toggle reads Select all. When every
        // event is selected it reads Unselect all, and selectAll in the action callback then
        // clears the selection instead of filling it.
        if (adapter.selected.size() == 0) {
            activity.actionMode.getMenu().findItem(R.id.selectAll).setTitle(activity.getResources().getString(R.string.dict_select_all));
            activity.actionMode.getMenu().findItem(R.id.delete).setEnabled(false);
        } else {
            if (events.size() == adapter.selected.size()) {
                activity.actionMode.getMenu().findItem(R.id.selectAll).setTitle(activity.getResources().getString(R.string.dict_unselect_all));
            } else {
                activity.actionMode.getMenu().findItem(R.id.selectAll).setTitle(activity.getResources().getString(R.string.dict_select_all));
            }
            activity.actionMode.getMenu().findItem(R.id.delete).setEnabled(true);
        }
        activity.updateActionModeTitle();
    }

    // show edit menu while the event is shown
    public static void showEditMenu(final boolean show) {
        // Passing true switches the toolbar to show mode, leaving only the edit entry among these
        // items. Passing false hides only the edit entry and leaves the list-mode items as they
        // are; the back handler is what turns them on again.
        Menu topMenu = MyEventsActivity.toolbar.getMenu();
        if (show) {
            toolbar.getMenu().findItem(R.id.action_edit_event).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_continue).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_add_new_event).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_select_delete).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_sort_date).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_sort_year).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_sort_name).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_sort_type).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_import).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_export).setVisible(false);
            topMenu.findItem(R.id.action_share).setVisible(false);
        } else topMenu.findItem(R.id.action_edit_event).setVisible(false);
    }

    public final void sortEvents(int sort_type) {
        // The list is reloaded from Single.e4Array_ before sorting, so any change written to that
        // array shows up. A null result is left unsorted and is still handed to the new adapter.
        sortMode = sort_type;
        events = Util.fillMyEventArrayFromE4Array();
        switch (sort_type) {
            case SORT_TYPE_YEAR:
                if (events != null) Collections.sort(events, new DateOrYearComparator());
                break;
            case SORT_TYPE_NAME:
                if (events != null) Collections.sort(events, new NameComparator());
                break;
            case SORT_TYPE_PERIOD:
                if (events != null) Collections.sort(events, new PeriodComparator());
                break;
            case SORT_TYPE_DATE:
            default:
                if (events != null) Collections.sort(events, new MonthDayNameComparator());
                break;
        }
        // A fresh adapter replaces the old one, so any multi-delete selection held by the old
        // adapter is dropped, and the static adapter field now points at the newly sorted list.
        adapter = new MyEventsAdapter(this.getApplicationContext(), events);
        eventList.setAdapter(adapter);
    }

    /**
     * Fills the read-only view from the given event and switches the toolbar to show mode. The
     * labels read tithi, masa and Gaurabda for a lunar event, and day, month and year for a solar
     * one.
     */
    public final void showEvent(VEvent event) {
        boolean lunar = event.lunar();
        setToolbarTitle(event.name.toString());
        showEditMenu(true);
        byte day = event.d;
        byte month = event.m;
        int year = event.y;
        int period = event.period;
        Log.e("MyEventsActivity", "fillShowModeFields====================== y = " + year);
        Log.e("MyEventsActivity", "fillShowModeFields====================== Defaults.CALENDAR_GAURABDA_GREGORIAN_DIFF = 1486");

        TextView nameTV = (TextView) showView.findViewById(R.id.idViewDescEvent);
        nameTV.setText(String.valueOf(event.desc));
        LocationUtils.styleTextView(nameTV, false, R.color.main_text_color, getResources());

        TextView yearTV = (TextView) showView.findViewById(R.id.textViewYEvent);
        TextView monthTV = (TextView) showView.findViewById(R.id.textViewMEvent);
        TextView dayTV = (TextView) showView.findViewById(R.id.textViewDEvent);
        if (lunar) {
            dayTV.setText(getResources().getString(R.string.dict_tithi_));
            monthTV.setText(getResources().getString(R.string.dict_masa_));
            yearTV.setText(getResources().getString(R.string.calendar_dayview_gaurabda));
        } else {
            dayTV.setText(getResources().getString(R.string.dict_day));
            monthTV.setText(getResources().getString(R.string.dict_month));
            yearTV.setText(getResources().getString(R.string.calendar_dayview_year));
        }
        TextView repeatTV = (TextView) showView.findViewById(R.id.idViewREvent);
		// period is used directly as an index into the adapter's repeat names, so it must lie
		// within that array; the edit form's repeat spinner uses the same index.
		repeatTV.setText(adapter.repeatPeriodNames[period]);

        monthTV = (TextView) showView.findViewById(R.id.idViewMEvent);
        dayTV = (TextView) showView.findViewById(R.id.idViewDEvent);
        yearTV = (TextView) showView.findViewById(R.id.idViewYEvent);

        // For an undefined year only the text is set; the label lookups below are skipped for it,
        // so the index computed next is not used.
        if (year == VEvent.UNDEFINED_Y) yearTV.setText(getResources().getString(R.string.dict_undefined_));
        // Same index the year spinners use: lunar Gaurabda 520 gives 520 - 408 = 112, and solar
        // 2000 gives 2000 - 408 - 1486 = 106. Each index is looked up in its own label array.
        int yIndex = year - 408 - (lunar ? 0 : 1486);
        if (lunar) {
            // Stored month and day are 1-based and the name arrays 0-based: masa 3 shows "3 "
            // followed by masaNames[2]. A solar day shows only its number.
            monthTV.setText(String.valueOf(month) + " " + adapter.masaNames[(int)month - 1]);
            dayTV.setText(String.valueOf(day) + " " + adapter.tithiNames[(int)day - 1]);
            if (year != VEvent.UNDEFINED_Y) yearTV.setText(String.valueOf(CalendarUtils.gaurabdaYearLabels[yIndex]));
        } else {
            monthTV.setText(String.valueOf(month) + " " + adapter.monthNames[(int)month - 1]);
            dayTV.setText(String.valueOf(day));
            if (year != VEvent.UNDEFINED_Y) yearTV.setText(String.valueOf(CalendarUtils.gregorianYearLabels[yIndex]));
        }
        LocationUtils.styleTextView(monthTV, false, R.color.main_text_color, getResources());
        LocationUtils.styleTextView(dayTV, false, R.color.main_text_color, getResources());
        LocationUtils.styleTextView(yearTV, false, R.color.main_text_color, getResources());
        LocationUtils.styleTextView(repeatTV, false, R.color.main_text_color, getResources());
    }

    // fills the edit form with the values of the event at the given position
    private void prepareEditEventUI(Context applicationContext, View editView, int position) {
        // The form's labels and spinner contents follow the type of the event at position, in the
        // same way as showEvent.
        boolean lunar = events.get(position).lunar();
        TextView yearTV = (TextView) editView.findViewById(R.id.textViewY);
        TextView monthTV = (TextView) editView.findViewById(R.id.textViewM);
        TextView dayTV = (TextView) editView.findViewById(R.id.textViewD);
        if (lunar) {
            dayTV.setText(getResources().getString(R.string.dict_tithi_));
            monthTV.setText(getResources().getString(R.string.dict_masa_));
            yearTV.setText(getResources().getString(R.string.calendar_dayview_gaurabda));
        } else {
            dayTV.setText(getResources().getString(R.string.dict_day));
            monthTV.setText(getResources().getString(R.string.dict_month));
            yearTV.setText(getResources().getString(R.string.calendar_dayview_year));
        }
        // Defaults for year and period, used when position is negative; for an existing row these
        // values, the name and the description are all overwritten below.
        int year = Current.chandravarsha.getGregorianYear() - 408 - 1486;
        int period = VEvent.PERIOD_INITIAL;
        // The default name is the own-event title followed by one more than the current list
        // count; for example, with 7 events the suffix is 8.
        String name = getResources().getString(R.string.title_holiday_type4) + " " + String.valueOf(adapter.getCount() + 1);
        String desc;
        byte month;
        byte day;
        // An existing row supplies every field. A negative position leaves month and day at 1 and
        // the description empty.
        if (position >= 0) {
            month = events.get(position).m;
            day = events.get(position).d;
            year = events.get(position).y;
            period = events.get(position).period;
            name = events.get(position).name;
            desc = events.get(position).desc;
        } else {
            desc = "";
            month = 1;
            day = 1;
        }
        Log.e("MyEventsActivity", "!!! prepareEditEventUI year = " + year);

        Spinner spinnerM = (Spinner) editView.findViewById(R.id.idViewM);
        List<String> monthNames = lunar ? Arrays.asList(getResources().getStringArray(R.array.masa_name_wide_array)) :
                Arrays.asList(getResources().getStringArray(R.array.calendar_months_array));
        spinnerM.setAdapter(new LocationUtils.StyledSpinnerAdapter(applicationContext, monthNames));
        // Spinners are 0-based and stored month and day are 1-based, hence the -1: month 1 selects
        // the first entry, and save adds the 1 back.
        spinnerM.setSelection(month - 1);

        Spinner spinnerD = (Spinner) editView.findViewById(R.id.idViewD);
        if (lunar) {
            spinnerD.setAdapter(new LocationUtils.StyledSpinnerAdapter(applicationContext,
                    Arrays.asList(getResources().getStringArray(R.array.tithiInt_paksha_purnimant))));
        } else {
            // The solar day list comes from CalendarUtils.dayOfMonthLabels and the lunar list from
            // the tithi resource array; the stored day minus one must be a valid index in
            // whichever list is used.
            spinnerD.setAdapter(new LocationUtils.StyledSpinnerAdapter(applicationContext, Arrays.asList(CalendarUtils.dayOfMonthLabels)));
        }
        spinnerD.setSelection(day - 1);

        Spinner spinnerY = (Spinner) editView.findViewById(R.id.idViewY);
        spinnerY.setAdapter(new LocationUtils.StyledSpinnerAdapter(applicationContext,
                lunar ? Arrays.asList(CalendarUtils.gaurabdaYearLabels) : Arrays.asList(CalendarUtils.gregorianYearLabels)));
        // The stored year becomes a spinner index here, with 408 taken off and the solar offset
        // removed in the next line. An undefined year has no entry and keeps the first one.
        year -= 408;
        spinnerY.setSelection(events.get(position).y == VEvent.UNDEFINED_Y ? 0 : year - (lunar ? 0 : 1486));

        Spinner spinnerR = (Spinner) editView.findViewById(R.id.idViewR);
        spinnerR.setAdapter(new LocationUtils.StyledSpinnerAdapter(applicationContext,
                Arrays.asList(getResources().getStringArray(R.array.calendar_myevent_repeat_period_year))));
        // The repeat spinner index is the stored period itself, which save reads back with
        // getSelectedItemPosition.
        spinnerR.setSelection(period);

        // The description field is an EditText held as a TextView; only setText and styling are
        // used on it here.
        TextView descTV = (EditText) editView.findViewById(R.id.idViewDesc);
        descTV.setText(desc);
        LocationUtils.styleTextView(descTV, false, R.color.main_text_edit_color, getResources());
        EditText nameTV = (EditText) editView.findViewById(R.id.idViewName);
        nameTV.setText(name);
        LocationUtils.styleTextView(nameTV, false, R.color.main_text_edit_color, getResources());
        // The name text is selected on focus and the keyboard is forced up, so typing replaces the
        // whole name; hideKeyboard undoes this when the form closes.
        nameTV.setSelectAllOnFocus(true);
        nameTV.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameTV, InputMethodManager.SHOW_FORCED);
    }

    // stores the imported locations, predefined ones are taken from the resource arrays
    private static void addLocationListToGSON(Context context, MyLocations2 geo) {
        // Imported locations are handled one at a time, and a null list or size 0 does nothing. A
        // negative geo_idx marks a location carried in full by the import, which gets the next
        // free index from LocationUtils. Otherwise the index picks a predefined entry from the
        // four resource arrays, and only the imported DST value is kept.
        if (geo != null && geo.size > 0) {
            for (int i = 0; i < geo.size; i++) {
                int geoIdx = geo.geo_idx[i];
                LocationUtils.LocationRecord location;
                if (geoIdx < 0) {
                    location = new LocationUtils.LocationRecord(geo.location[i], geo.latitude[i], geo.longitude[i],
                            geo.timeZone[i], geo.dst[i], LocationUtils.nextFreeGeoIndex(context));
                } else {
                    int dst = geo.dst[i];
                    Resources resources = context.getResources();
                    String[] locations = resources.getStringArray(R.array.locations_array);
                    String[] latitudes = resources.getStringArray(R.array.latitudes_array);
                    String[] longitudes = resources.getStringArray(R.array.longitudes_array);
                    String[] timeZones = resources.getStringArray(R.array.tz_array);
                    location = new LocationUtils.LocationRecord(locations[geoIdx], latitudes[geoIdx], longitudes[geoIdx],
                            timeZones[geoIdx], dst, geoIdx);
                }
                Log.e("MyLocationActivity", "================  addAndSaveToGSON 4");
                // Each record is added and saved on its own, before any imported event that refers
                // to it is built.
                MyLocationActivity.addAndSaveToGson(context, location);
            }
        }
    }

    /**
     * Clears focus from the form's name field and hides the keyboard for that field's window; both
     * form-closing paths in onDestroyActionMode call it.
     */
    public final void hideKeyboard() {
        final EditText nameTV = (EditText) findViewById(R.id.idViewName);
        nameTV.clearFocus();
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameTV.getWindowToken(), 0);
    }

    /**
     * The title is the selection count followed by the selected text, for example "3 " plus the
     * resource string, or the nothing-selected text at zero. It returns without effect when no
     * action mode runs.
     */
    public final void updateActionModeTitle() {
        if (actionMode == null) return;
        int size = adapter.selected.size();
        if (size != 0) actionMode.setTitle(String.valueOf(size) + " " + getResources().getString(R.string.dict_X_selected));
        else actionMode.setTitle(getResources().getString(R.string.dict_nothing_selected));
        actionMode.setSubtitle("");
    }

    public final void setToolbarTitle(String title) {
        if (toolbar != null) {
            // The event-count subtitle appears only in list mode with an adapter in place; in show
            // mode the subtitle is cleared, so the event name stands alone.
            toolbar.setTitle(title);
            toolbar.setSubtitle(showView.getVisibility() != View.VISIBLE && adapter != null ?
                    getResources().getString(R.string.my_events) + ": " + String.valueOf(adapter.getCount()) : "");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the add-event screen was left without a result
        if (requestCode == 2 && resultCode != Activity.RESULT_OK) returnedFromActivity = true;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies Current.language after a configuration change, so the screen text stays in the
        // chosen language.
        CalendarUtils.updateLocale(this, Current.language);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MyEventsActivity", "0 onCreate");
        // The locale is set before setContentView, so the layout is inflated with the chosen
        // language's strings.
        CalendarUtils.updateLocale(this, Current.language);

        setContentView(R.layout.activity_my_events);

        // Handle the back button with OnBackPressedDispatcher:
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back from the show view returns to the list and restores every list-mode menu
                // item that showEditMenu(true) hid. Back from any other state finishes the
                // activity.
                Log.e("MyEventsActivity", "OnBackPressedCallback : handleOnBackPressed()");
                MyEventsActivity activity = MyEventsActivity.this;
                if (MyEventsActivity.showView.getVisibility() == View.VISIBLE) {
                    MyEventsActivity.eventList.setVisibility(View.VISIBLE);
                    MyEventsActivity.showView.setVisibility(View.GONE);
                    MyEventsActivity.fab.setVisibility(View.VISIBLE);
                    toolbar.getMenu().findItem(R.id.action_continue).setVisible(false);
                    toolbar.getMenu().findItem(R.id.action_edit_event).setVisible(false);
                    toolbar.getMenu().findItem(R.id.action_add_new_event).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_select_delete).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_sort_date).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_sort_year).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_sort_name).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_sort_type).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_import).setVisible(true);
                    toolbar.getMenu().findItem(R.id.action_export).setVisible(true);
                    MyEventsActivity.toolbar.getMenu().findItem(R.id.action_share).setVisible(true);
                    setToolbarTitle(activity.getResources().getString(R.string.my_events_list));
                    // After a save, the list still holds the pre-edit copy, so it is rebuilt from
                    // e4Array_ with the current sort before pendingEvent is cleared.
                    if (pendingEvent != null) {
                        sortEvents(sortMode);
                        pendingEvent = null;
                    }
                } else {
                    activity.finish();
                }
            }
        };
        // The callback is registered with this activity as lifecycle owner, so it is removed when
        // the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_events, menu);
        // The edit entry starts hidden because the screen opens in list mode; showEditMenu(true)
        // turns it on when an event is shown.
        menu.findItem(R.id.action_edit_event).setVisible(false);
        menu.findItem(R.id.action_import).setTitle(getResources().getString(R.string.calendar_export_clipboard_tab)+ ": " + getResources().getString(R.string.dict_import_));
        menu.findItem(R.id.action_export).setTitle(getResources().getString(R.string.calendar_export_clipboard_tab) + ": " + getResources().getString(R.string.dict_export_));
        menu.findItem(R.id.action_share).setTitle(getResources().getString(R.string.menu_share) + " " + getResources().getString(R.string.menu_events));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        Log.e("MyEventsActivity", "1 onDestroy");
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.action_edit_event:
                // Editing needs an open event; -1, set when an action mode closes, means none is
                // open.
                if (selectedPosition < 0) return false;
                // The list is hidden before startActionMode so that onCreateActionMode sees it
                // gone and inflates the save menu rather than the delete menu.
                eventList.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);
                showView.setVisibility(View.GONE);
                // An action mode that is already open is reused, keeping whatever menu it was
                // created with.
                if (actionMode == null) actionMode = startActionMode(actionCallback);
                showEditMenu(false);
                if (actionMode != null) {
                    actionMode.setTitle("");
                    actionMode.setSubtitle("");
                }
                editView.setVisibility(View.VISIBLE);
                // Filling the form comes last, after the form is visible, so the focus request and
                // forced keyboard land on a shown field.
                prepareEditEventUI(getApplicationContext(), editView, selectedPosition);
                break;
            case R.id.action_select_delete:
                // Starting delete mode while the list is visible gives the delete menu. The
                // selection is cleared, Delete is disabled, and plain taps are redirected to
                // toggleSelection so they select rows instead of opening them. If a mode is
                // already open, only the add button is hidden.
                if (actionMode == null) {
                    actionMode = startActionMode(actionCallback);
                    updateActionModeTitle();
                    adapter.clearSelection();
                    actionMode.getMenu().findItem(R.id.selectAll).setTitle(getResources().getString(R.string.dict_select_all));
                    actionMode.getMenu().findItem(R.id.delete).setEnabled(false);
                    eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            toggleSelection(MyEventsActivity.this, view, position);
                        }
                    });
                }
                if (fab.getVisibility() == View.VISIBLE) fab.setVisibility(View.GONE);
                break;
            case R.id.action_add_new_event:
                // Request code 2 is the one onActivityResult checks; NO_HISTORY keeps the add
                // screen off the back stack once it is left.
                Intent intent = new Intent(getApplicationContext(), AddActivity.class);
                intent = intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivityForResult(intent, 2);
                break;
            case R.id.action_import:
                // Import runs a chain of checks, each ending in its own error toast and a break:
                // clipboard service, primary clip, plain-text or HTML content, non-empty text, a
                // known format marker, parseable JSON and a non-null result.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                String message = getResources().getString(R.string.message_import_err_1);
                Toast toast;
                if (clipboard == null)
                {
                    message = getResources().getString(R.string.message_import_err_1);
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }

                ClipData primaryClip = clipboard.getPrimaryClip();
                if (primaryClip == null)
                {
                    message = getResources().getString(R.string.message_import_err_2);
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }

                if (!clipboard.hasPrimaryClip())
                {
                    message = getResources().getString(R.string.message_import_err_3);
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }

                if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                        || clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)))
                {
                    message = getResources().getString(R.string.message_import_err_4);
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }

                // Only the first item of the clip is read; any further items are ignored.
                ClipData.Item clipItem = primaryClip.getItemAt(0);

                // Gets the ClipData Text content item as a String
                String jsonString = clipItem.coerceToText(this).toString();
                // coerceToText turns non-text items into text as well; an empty result stops the
                // import here.
                if (jsonString == null || jsonString.isEmpty()) {
                    message = getResources().getString(R.string.message_import_err_5);
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }
                Gson gson = new Gson();
                // Markers are tested from version 1 upward, and at most one flag ends up true, so
                // text containing several markers is read as the lowest version found.
                boolean containerV1 = jsonString.contains(Current.GSON_FORMAT_EVENT_VERSION_1);
                boolean containerV2 = containerV1 ? false : jsonString.contains(Current.GSON_FORMAT_EVENT_VERSION_2);
                boolean containerV3 = containerV1 || containerV2 ? false : jsonString.contains(Current.GSON_FORMAT_EVENT_VERSION_3);
                if (!containerV1 && !containerV2 && !containerV3) {
                    message = getResources().getString(R.string.message_import_err_5) + " (VERSION)";
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }
                Log.e("MyEventsActivity", "onImportNotebook jsonString=" + jsonString);
                MyEventsContainer c_holidays = null;
                MyEventsContainer2 c_holidays2 = null;
                MyEventsContainer3 c_holidays3 = null;
                // Each version has its own container class. Only JsonSyntaxException is caught; a
                // parse that yields null is reported by the next check.
                try {
                    if (containerV3) c_holidays3 = gson.fromJson(jsonString, MyEventsContainer3.class);
                    else if (containerV2) c_holidays2 = gson.fromJson(jsonString, MyEventsContainer2.class);
                    else c_holidays = gson.fromJson(jsonString, MyEventsContainer.class);
                } catch (JsonSyntaxException e) {
                    System.out.println("MulticastParticipant: Parse exception, ignoring data.");
                    e.printStackTrace();
                    message = getResources().getString(R.string.message_import_err_6);
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }
                if (c_holidays3 == null && c_holidays2 == null && c_holidays == null) {
                    message = getResources().getString(R.string.message_import_err_7);
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }

                // Version 3 brings its own location list, which is stored before the events so
                // that their geo_idx values refer to saved locations.
                if (containerV3 == true) {
                    Log.e("MyEventsActivity", "addLocationListToGSON()");
                    addLocationListToGSON(this.getApplicationContext(), c_holidays3.geo);
                }

                int newHSize = 0;
                if (containerV3) newHSize = c_holidays3.size;
                else if (containerV2) newHSize = c_holidays2.size;
                else newHSize = c_holidays.size;

                // An empty import shows its message through the shared toast at the end of this
                // case.
                if (newHSize < 1) {
                    message = getResources().getString(R.string.message_import_err_8);
                } else {
                    int oldHSize = Current.HOLIDAYS4_ARRAY_SIZE;
                    // The total is capped at 127 events: with 120 stored and 10 imported only 7
                    // are taken, and with 127 stored none are, which leads to the limit message.
                    if (oldHSize + newHSize > 127) {
                        newHSize = 127 - oldHSize;
                    }
                    if ((newHSize >= 1)) {
                        // With nothing stored, or no array loaded, a new array of the import size
                        // replaces it. Otherwise the array grows by newHSize and the old entries
                        // stay in front.
                        if ((oldHSize == 0) || (Single.e4Array_ == null)) {
                            Current.HOLIDAYS4_ARRAY_SIZE = newHSize;
                            Single.e4Array_ = new AbstractEvent[newHSize];
                        }
                        else {
                            Current.HOLIDAYS4_ARRAY_SIZE += newHSize;
                            Single.e4Array_ = Arrays.copyOf(Single.e4Array_, Single.e4Array_.length + newHSize);
                        }

                        // Name and description arrays sized to the new total; each imported entry
                        // writes only its own slot j - 1 before both arrays go to the Util builder
                        // with key j.
                        String[] namesTemp = new String[Current.HOLIDAYS4_ARRAY_SIZE];
                        String[] descrTemp = new String[Current.HOLIDAYS4_ARRAY_SIZE];
                        for (int i = 0; i < newHSize; i++) {
                            // j is the 1-based key: with 5 stored events, the first imported one
                            // becomes key 6 in slot 5, matching the key - 1 indexing that save
                            // uses.
                            int j = oldHSize + 1 + i;
                            if (containerV3) {
                                boolean lunar = c_holidays3.lunar[i] == 1;
                                int day = c_holidays3.d[i];
                                int month = c_holidays3.m[i];
                                int year = c_holidays3.y[i];
                                String name = c_holidays3.name[i];
                                String desc = c_holidays3.desc[i];
                                // An empty description becomes the own-event title; any other is
                                // cut to at most 512 characters.
                                desc = desc.isEmpty() ? getResources().getString(R.string.title_holiday_type4) :
                                        desc.substring(0, Math.min(desc.length(), 512));
                                int duration = c_holidays3.duration[i];
                                int offset = c_holidays3.offset[i];
                                int fraction = c_holidays3.fraction[i];
                                int period = c_holidays3.period[i];
                                int geo_idx = c_holidays3.geo_idx[i];
                                int geo_dst = c_holidays3.geo_dst[i];
                                if (lunar) {
                                    // An entry is built only when its name is non-empty and its
                                    // day and month are in range: at most 30 and 13 for lunar, 31
                                    // and 12 for solar.
                                    if (name != null && !name.isEmpty() && day <= 30 && month <= 13) {
                                        namesTemp[j - 1] = name;
                                        descrTemp[j - 1] = desc;
                                        // Version 3 entries carry their own year, location,
                                        // duration, offset, fraction and period.
                                        Single.e4Array_[j - 1] = Util.addLunarMyEvent(year, (byte) month, (byte) day, (byte) j,
                                                namesTemp, descrTemp, geo_idx , geo_dst, duration, offset, fraction, period);
                                    }
                                } else {
                                    if (name != null && !name.isEmpty() && day <= 31 && month <= 12) {
                                        namesTemp[j - 1] = name;
                                        descrTemp[j - 1] = desc;
                                        Single.e4Array_[j - 1] = Util.addSolarMyEvent(year, (byte) month, (byte) day, (byte) j,
                                                namesTemp, descrTemp, geo_idx, geo_dst, duration, offset, fraction, period);
                                    }
                                }
                                continue;
                            }
                            // Version 2 has no year, location, fraction or period. These take the
                            // undefined year, location index 0 with DST -1, the undefined fraction
                            // and the initial period, and extend is used as the duration.
                            if (containerV2) {
                                boolean lunar = c_holidays2.lunar[i] == 1;
                                int day = c_holidays2.d[i];
                                int month = c_holidays2.m[i];
                                String name = c_holidays2.name[i];
                                String desc = c_holidays2.desc[i];
                                desc = desc.isEmpty() ? getResources().getString(R.string.title_holiday_type4) :
                                        desc.substring(0, Math.min(desc.length(), 512));
                                int duration = c_holidays2.extend[i];
                                int offset = c_holidays2.offset[i];
                                if (lunar) {
                                    if (name != null && !name.isEmpty() && day <= 30 && month <= 13) {
                                        namesTemp[j - 1] = name;
                                        descrTemp[j - 1] = desc;
                                        Single.e4Array_[j - 1] = Util.addLunarMyEvent(VEvent.UNDEFINED_Y, (byte) month, (byte) day, (byte) j,
                                                namesTemp, descrTemp, 0 , -1, duration, offset, VEvent.FRACTION_UNDEFINED, VEvent.PERIOD_INITIAL);
                                    }
                                } else {
                                    if (name != null && !name.isEmpty() && day <= 31 && month <= 12) {
                                        namesTemp[j - 1] = name;
                                        descrTemp[j - 1] = desc;
                                        Single.e4Array_[j - 1] = Util.addSolarMyEvent(VEvent.UNDEFINED_Y, (byte) month, (byte) day, (byte) j,
                                                namesTemp, descrTemp, 0, -1, duration, offset, VEvent.FRACTION_UNDEFINED, VEvent.PERIOD_INITIAL);
                                    }
                                }
                                continue;
                            }
                            // Version 1 holds lunar events only, with tithi and masa as day and
                            // month and every extended field undefined.
                            int tithi = c_holidays.tithi[i];
                            int masa = c_holidays.masa[i];
                            String name = c_holidays.name[i];
                            String desc = c_holidays.description[i];
                            desc = desc.isEmpty() ? getResources().getString(R.string.title_holiday_type4) :
                                    desc.substring(0, Math.min(desc.length(), 512));
                            if (name != null && !name.isEmpty() && tithi <= 30 && masa <= 13) {
                                namesTemp[j - 1] = name;
                                descrTemp[j - 1] = desc;
                                Single.e4Array_[j - 1] = Util.addLunarMyEvent(VEvent.UNDEFINED_Y, (byte) masa, (byte) tithi, (byte) j,
                                        namesTemp, descrTemp, 0 , -1, VEvent.DURATION_UNDEFINED, VEvent.OFFSET_UNDEFINED, VEvent.FRACTION_UNDEFINED, VEvent.PERIOD_INITIAL);
                            }
                        }
                        // All events are saved once after the loop; the toast then reports how
                        // many were taken and the new total.
                        EventsJsonStore.saveEvents(getApplicationContext());
                        toast = Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.message_import_success1) + " " + String.valueOf(newHSize) + " " +
                                        getResources().getString(R.string.message_import_success2) + "\n" +
                                        getResources().getString(R.string.message_import_success3) + " " + String.valueOf(Current.HOLIDAYS4_ARRAY_SIZE)
                                , Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                        // Import is hidden while an event is shown, so this back press goes to the
                        // finish branch of the back handler.
                        this.getOnBackPressedDispatcher().onBackPressed();
                        break;
                    } else {
                        // Reached when the cap leaves no room: the message gives the current total
                        // and the exit text.
                        message = getResources().getString(R.string.message_import_success3) + String.valueOf(Current.HOLIDAYS4_ARRAY_SIZE) + ". " +
                                getResources().getString(R.string.dict_exit_) + ".";
                    }
                }

                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.action_export:
                // With no stored events only a toast is shown; otherwise the events are serialized
                // by EventsJsonStore.buildEventsJson and put on the clipboard as plain text.
                if ( Current.HOLIDAYS4_ARRAY_SIZE < 1) {
                    message = getResources().getString(R.string.message_export_empty);
                } else {
                    jsonString = EventsJsonStore.buildEventsJson(this.getApplicationContext());
                    Log.e("MyEventsActivity", "onExportNotebook jsonString=" + jsonString);
                    ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is the package name with a suffix; import reads only the
                    // clip's text, not its label.
                    ClipData clip = ClipData.newPlainText(Current.packageName + "_clip_label", jsonString);
                    clipboard2.setPrimaryClip(clip);
                    message = getResources().getString(R.string.message_export_success1) + " " + String.valueOf(Current.HOLIDAYS4_ARRAY_SIZE) +
                            " " + getResources().getString(R.string.message_export_success2);
                }
                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.action_share:
                if (Current.HOLIDAYS4_ARRAY_SIZE < 1) {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_export_empty), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } else {
                    // Share sends the same JSON as plain text through the system chooser, with the
                    // app name and event count as the subject.
                    jsonString = EventsJsonStore.buildEventsJson(this.getApplicationContext());
                    Log.e("MyEventsActivity", "onShareNotebook jsonString=" + jsonString);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, jsonString);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, Current.appName + ": " + String.valueOf(Current.HOLIDAYS4_ARRAY_SIZE) + " " + getResources().getString(R.string.menu_events));
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.url_select_browser_message)));
                }
                break;
            case R.id.action_continue:
                // Continue goes through the same back handler as the system back button.
                this.getOnBackPressedDispatcher().onBackPressed();
                break;
            case R.id.action_sort_date:
                sortEvents(SORT_TYPE_DATE);
                break;
            case R.id.action_sort_year:
                sortEvents(SORT_TYPE_YEAR);
                break;
            case R.id.action_sort_name:
                sortEvents(SORT_TYPE_NAME);
                break;
            case R.id.action_sort_type:
                sortEvents(SORT_TYPE_PERIOD);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.e("MyEventsActivity", "1 onPause");
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Log.e("MyEventsActivity", "1 onRestart");
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.e("MyEventsActivity", "1 onResume");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.e("MyEventsActivity", "0 onStart");
        // After onActivityResult has flagged a cancelled add, setup is skipped once and the screen
        // stays as it was. Any other start, including one after a successful add, rebuilds
        // everything so that new events appear.
        if (returnedFromActivity == true) {
            returnedFromActivity = false;
            return;
        }
        // The toolbar becomes the support action bar with an up arrow whose clicks go to
        // MyEventsNavListener.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        setToolbarTitle(getResources().getString(R.string.my_events_list));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new MyEventsNavListener(this));
        this.toolbar = toolbar;

        eventList = (ListView) findViewById(R.id.my_events_list);

        // get the events from the array and put then in the adapter; with own events hidden in
        // the calendar (holidays_show_fourth off) the calendar leaves e4Array_ empty, so they are
        // read here, or an add or import would overwrite the stored ones.
        if (Single.e4Array_ == null) Util.e4ArrayFillFourthFromGSON(PreferenceManager.getDefaultSharedPreferences(this));
        // Sorting fills events and installs the adapter, which the count in the subtitle below
        // needs.
        sortEvents(sortMode);
        getSupportActionBar().setSubtitle(getResources().getString(R.string.my_events) + ": " + String.valueOf(adapter.getCount()));

        // LIST OF EVENTS
        eventList.setDivider(new ColorDrawable(getResources().getColor(R.color.main_color)));
        eventList.setDividerHeight(1);
        // The three mode containers and the add button are looked up on each full start, replacing
        // the static references.
        editView = (LinearLayout) findViewById(R.id.editViewName);
        showView = (LinearLayout) findViewById(R.id.showEventView);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        if (fab != null) fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), AddActivity.class);
                intent = intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivityForResult(intent, 2);
            }
        });
        // One callback serves both modes; the menu it inflates depends on whether the list is
        // visible when the mode starts.
        actionCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                if (eventList.getVisibility() == View.VISIBLE) inflater.inflate(R.menu.multiple_delete, menu);
                else {
                    inflater.inflate(R.menu.edit_my_events, menu);
                    MenuItem menuItem = menu.findItem(R.id.save);
                    // Save is hidden when no event is open.
                    if (selectedPosition == -1) {
                        menuItem.setVisible(false);
                    } else menuItem.setVisible(true);
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false leaves the menu exactly as onCreateActionMode built it.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                MyEventsActivity activity = MyEventsActivity.this;
                switch (item.getItemId()) {
                    case R.id.delete:
                        // The adapter is detached while rows are removed and reattached once the
                        // store has been rebuilt.
                        eventList.setAdapter(null);
                        SparseBooleanArray selected = adapter.selected;
                        // Keys come in ascending order, so walking from the end removes higher
                        // rows first and the lower indices still point at the right events. With
                        // rows 1 and 3 selected, row 3 is removed before row 1.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            int selecteditem = selected.keyAt(i);
                            adapter.events.remove(selecteditem);
                            adapter.notifyDataSetChanged();
                        }
                        mode.finish();
                        adapter.clearSelection();
                        activity.getSupportActionBar().setSubtitle(String.valueOf(adapter.getCount()) + " " +
                                activity.getResources().getString(R.string.dict_events_));
                        // delete from GSON
                        Current.HOLIDAYS4_ARRAY_SIZE = adapter.events.size();
                        // The store is rebuilt from what remains. With no events left, the array
                        // is dropped and the stored preference removed. Otherwise a new array of
                        // that size is filled from the adapter's list, the visible entries are
                        // rebuilt, and everything is saved.
                        final int eventCount = Current.HOLIDAYS4_ARRAY_SIZE;
                        Context ctxt = adapter.context;
                        if (eventCount == 0) {
                            Single.e4Array_ = null;
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctxt);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove("holidays_fourth_gson");
                            editor.commit();
                        }
                        else {
                            Single.e4Array_ = new AbstractEvent[eventCount];
                            Util.removeAllMyEventsFromVISIBLE();
                            Util.addAllMyEventsFromList(adapter.events);
                            EventsJsonStore.saveEvents(ctxt);
                        }
                        eventList.setAdapter(adapter);
                        // Clearing the field lets the next select-and-delete start a new mode.
                        activity.actionMode = null;
                        break;
                    case R.id.save:
                        // save to array
                        Context applicationContext = activity.getApplicationContext();
                        // The form's year and month scales follow the stored event's type; the
                        // type itself cannot be changed here.
                        boolean lunar = events.get(selectedPosition).lunar();

                        VEvent event = null;
                        boolean changed = false;
                        // Each field is compared with the stored event, and changed stays true
                        // once any one of them differs.
                        final EditText nameTV = (EditText) editView.findViewById(R.id.idViewName);
                        String newName = nameTV.getText().toString();
                        String oldName = events.get(selectedPosition).name;
                        if (!newName.equals(oldName)) changed = true;
                        final EditText descTV = (EditText) editView.findViewById(R.id.idViewDesc);
                        String newDesc = descTV.getText().toString();
                        String oldDesc = events.get(selectedPosition).desc;
                        if (changed || !newDesc.equals(oldDesc)) changed = true;
                        Spinner spinnerR = (Spinner) editView.findViewById(R.id.idViewR);
                        int np = spinnerR.getSelectedItemPosition();
                        int op = events.get(selectedPosition).period;
                        if (changed || np != op) changed = true;
                        Spinner spinnerY = (Spinner) editView.findViewById(R.id.idViewY);
                        // Year index as used by the year spinners: the year minus 408 (the start
                        // Gaurabda named in the log), and 1486 less again for a solar year.
                        // Example: Gregorian 2000 gives 2000 - 408 - 1486 = 106, and Gaurabda 520
                        // gives 112.
                        // An undefined year stands at index 0, where the form left it.
                        final int yIndOld = events.get(selectedPosition).y == VEvent.UNDEFINED_Y ? 0 :
                                events.get(selectedPosition).y - 408 - (lunar ? 0 : 1486);
                        final int yIndNew = spinnerY.getSelectedItemPosition();
                        if (changed || yIndNew != yIndOld) changed = true;
                        Log.e("MyEventsActivity", "====================== yIndOld = " + yIndOld);
                        Log.e("MyEventsActivity", "====================== yIndNew = " + yIndNew + "    Defaults.CALENDAR_GAURABDA_GREGORIAN_DIFF = 1486");
                        Log.e("MyEventsActivity", "====================== Defaults.CALENDAR_START_GAURABDA = 408");
                        Spinner spinnerD = (Spinner) editView.findViewById(R.id.idViewD);
                        // Spinner positions are 0-based and day and month are 1-based, so 1 is
                        // added back.
                        byte newDay = (byte) (spinnerD.getSelectedItemPosition() + 1);
                        byte oldDay = events.get(selectedPosition).d;
                        if (changed || newDay != oldDay) changed = true;
                        Spinner spinnerM = (Spinner) editView.findViewById(R.id.idViewM);
                        byte newMonth = lunar ? (byte)(spinnerM.getSelectedItemPosition() + 1) :
                                (byte)(spinnerM.getSelectedItemPosition() + 1);
                        byte oldMonth = lunar ? events.get(selectedPosition).m :
                                events.get(selectedPosition).m;

                        if (changed || newMonth != oldMonth) changed = true;

                        // An empty name is refused as on add: loading drops an event without a
                        // name and leaves a null slot that every later calendar build trips on.
                        if (newName.isEmpty()) {
                            nameTV.requestFocus();
                            Toast.makeText(applicationContext, getResources().getString(R.string.text_ask_to_enter) + " " +
                                    getResources().getString(R.string.dict_event_), Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // With nothing changed, a toast is shown, event stays null and the
                        // callback returns false below, so the form and the action mode stay open.
                        if (changed == false) {
                            nameTV.requestFocus();
                            Toast toast = Toast.makeText(applicationContext,
                                    getResources().getString(R.string.message_edit_no_changes), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                        } else {
                            // key is 1-based, so key - 1 is the event's slot in e4Array_, as set
                            // by import.
                            byte key = events.get(selectedPosition).getKey();
                            // Turns the spinner index back into a year, the inverse of yIndOld.
                            // Index 106 on a solar event gives 2000; an unmoved spinner keeps the
                            // stored year, so an undefined one stays undefined.
                            int y = yIndNew == yIndOld ? events.get(selectedPosition).y : yIndNew + 408 + (lunar ? 0 : 1486);
                            Log.e("MyEventsActivity", "+++++++++++++++++++++++++ SAVE y=" + y);
                            // The stored entry is updated in place; its location fields and its
                            // extended properties other than period are left unchanged.
                            Single.e4Array_[key - 1].setName(newName);
                            Single.e4Array_[key - 1].setDesc(newDesc);
                            Single.e4Array_[key - 1].setD(newDay);
                            Single.e4Array_[key - 1].setY(y);
                            Single.e4Array_[key - 1].setPeriod(np);
                            if (lunar) Single.e4Array_[key - 1].setM(newMonth);
                            else Single.e4Array_[key - 1].setM(newMonth);
                            // For a lunar event, the entry for the old date is first taken out of
                            // the visible data, using the masa adjusted for the current year and
                            // the old tithi. The new date is added below only if the event falls
                            // in the current Gaurabda.
                            if (lunar) Util.removeMyEventFromVISIBLE(Current.chandravarsha.adjustMasa(oldMonth - 1, oldDay - 1) + 1, oldDay, key);
                            EventsJsonStore.saveEvents(applicationContext);
                            if (lunar) {
                                event = new VEvent(true, (byte) 4, key, newName, y, newMonth, newDay, newDesc,
                                        events.get(selectedPosition).geo_idx, events.get(selectedPosition).geo_dst);
                            } else {
                                event = new VEvent(false, (byte) 4, key, newName, y, newMonth, newDay, newDesc,
                                        events.get(selectedPosition).geo_idx, events.get(selectedPosition).geo_dst);
                            }
                            // Extended properties are copied onto the new event with the new
                            // period.
                            event.setExtendedProperties(events.get(selectedPosition).duration, events.get(selectedPosition).offset,
                                    events.get(selectedPosition).fraction, np);
                            // Visibility is decided for the current year number; only then is the
                            // event added to the visible array and its local dates filled in.
                            if (event.calculateVisibilityInGaurabda(Current.chandravarsha.yearNumber)) {
                                event.addLunarToVisible2dArray();
                                event.fillLocalDateArrayForMyEvents();
                            }
                        }
                        if (event != null) {
                            // pendingEvent is set before the mode is finished, so
                            // onDestroyActionMode returns to the show view and the back handler
                            // later re-sorts the list.
                            pendingEvent = event;
                            mode.finish();
                            activity.showEvent(pendingEvent);
                            activity.actionMode = null;
                        } else return false;
                        break;
                    case R.id.selectAll:
                        // Counts the rows in the ListView. If all are selected, the selection is
                        // cleared; otherwise it is cleared and every index from 0 is set, so a
                        // partial selection becomes full.
                        int totalItemCount = eventList.getCount();
                        if (totalItemCount == adapter.selected.size()) {
                            adapter.clearSelection();
                            for (int i = 0; i < totalItemCount; i++) {
                                // getChildAt returns only row views that currently exist; null
                                // ones are skipped.
                                if (activity.eventList.getChildAt(i) != null) activity.eventList.getChildAt(i).setBackgroundColor(Color.WHITE);
                            }
                            actionMode.getMenu().findItem(R.id.selectAll).setTitle(activity.getResources().getString(R.string.dict_select_all));
                            actionMode.getMenu().findItem(R.id.delete).setEnabled(false);
                        } else {
                            adapter.clearSelection();
                            for (int i = 0; i < totalItemCount; i++) {
                                boolean Select = !adapter.selected.get(i);
                                if (Select) adapter.selected.put(i, Select);
                                else adapter.selected.delete(i);
                                adapter.notifyDataSetChanged();
                                if (activity.eventList.getChildAt(i) != null) activity.eventList.getChildAt(i).setBackgroundColor(Color.RED);
                            }
                            actionMode.getMenu().findItem(R.id.selectAll).setTitle(activity.getResources().getString(R.string.dict_unselect_all));
                            actionMode.getMenu().findItem(R.id.delete).setEnabled(true);
                        }
                        break;
                    default:
                        return false;
                }
                // Refreshes the count after every handled item; delete and save set actionMode to
                // null first, so it has no effect after them.
                updateActionModeTitle();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                MyEventsActivity activity = MyEventsActivity.this;
                // -1 means no event is open. With pendingEvent set, the show view comes back and
                // the method returns; otherwise the list and the add button return.
                if (selectedPosition == -1) {
                    activity.hideKeyboard();
                    editView.setVisibility(View.GONE);
                    if (pendingEvent != null) {
                        activity.showEditMenu(true);
                        showView.setVisibility(View.VISIBLE);
                        return;
                    }
                    else eventList.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.VISIBLE);
                }
                else {
                    // With an event open, closing from the list only restores the add button.
                    // Closing from the edit form returns to the show view, keeps selectedPosition
                    // and returns; actionMode is kept only while a save is pending, so that the
                    // save path can clear it.
                    if (eventList.getVisibility() == View.VISIBLE) fab.setVisibility(View.VISIBLE);
                    else {
                        if (editView.getVisibility() == View.VISIBLE) {
                            activity.hideKeyboard();
                            showEditMenu(true);
                            editView.setVisibility(View.GONE);
                            showView.setVisibility(View.VISIBLE);
                            if (pendingEvent == null) activity.actionMode = null;
                            return;
                        }
                    }
                }
                // Full reset to plain list mode: no open row, no action mode, taps open events
                // again, the selection is cleared and every existing row view turns white.
                selectedPosition = -1;
                activity.actionMode = null;
                eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        handleItemClick(MyEventsActivity.this, parent, position);
                    }
                });
                adapter.clearSelection();
                int totalItemCount = eventList.getCount();
                for (int i = 0; i < totalItemCount; i++) {
                    if (activity.eventList.getChildAt(i) != null) activity.eventList.getChildAt(i).setBackgroundColor(Color.WHITE);
                }

            }
        };
        // A long click starts or extends multi-select; a plain click opens the event until delete
        // mode redirects it.
        eventList.setLongClickable(true);
        eventList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int position, long id) {
                toggleSelection(MyEventsActivity.this, view, position);
                return true;
            }
        });
        eventList.setClickable(true);
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(MyEventsActivity.this, parent, position);
            }
        });
        eventList.setFocusableInTouchMode(false);
        eventList.setFocusable(false);
    }

    @Override
    public final void onStop() {
        super.onStop();
        Log.e("MyEventsActivity", "1 onStop");
    }

    /**
     * Orders by name only, using String.compareTo, which compares character codes, so upper-case
     * names come before lower-case ones.
     */
    public final class NameComparator implements Comparator<VEvent> {
        @Override
        public int compare(VEvent r1, VEvent r2) {
            return  (r1.getName().compareTo(r2.getName()));
        }
    }

    /**
     * Period ascending, with names breaking ties; the explicit comparisons give -1, 0 or 1 without
     * subtracting.
     */
    public final class PeriodComparator implements Comparator<VEvent> {
        @Override
        public int compare(VEvent r1, VEvent r2) {
            return  (r1.getPeriod() > r2.getPeriod() ? 1 :
                    r1.getPeriod() < r2.getPeriod() ? -1 :
                            r1.getName().compareTo(r2.getName()));
        }
    }

    /**
     * Year ascending, with names breaking ties; undefined years sort wherever VEvent.UNDEFINED_Y
     * falls numerically.
     */
    public final class DateOrYearComparator implements Comparator<VEvent> {
        @Override
        public int compare(VEvent r1, VEvent r2) {
            return r1.getY() > r2.getY() ? 1 :
                    (r1.getY() < r2.getY() ? -1 :
                            (r1.getName().compareTo(r2.getName())));
        }
    }

    /**
     * Default order is month, then day, then name: (3, 5, "B") comes before (3, 12, "A"), which
     * comes before (4, 1, "A"). Lunar and solar months are compared on the same numbers.
     */
    public final class MonthDayNameComparator implements Comparator<VEvent> {
        @Override
        public int compare(VEvent r1, VEvent r2) {
            return  (r1.getM() > r2.getM() ? 1 :
                    r1.getM() < r2.getM() ? -1 :
                            r1.getD() > r2.getD() ? 1 :
                                    r1.getD() < r2.getD() ? -1 :
                                            r1.getName().compareTo(r2.getName()));
        }
    }

}

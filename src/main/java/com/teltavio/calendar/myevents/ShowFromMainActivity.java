/*
 * Shows one user event from a shared event array and lets the user edit and save it in place.
 * onCreate reads a 1-based index from the "key" extra, fills a read-only view from
 * Single.e4Array_[index - 1] and hides the edit rows. The floating button switches to the edit
 * rows, fills their spinners and text fields, and shows the Save item that onCreateOptionsMenu
 * created. Back handling leaves edit mode first and finishes only when Save is hidden. Save
 * compares each field with the stored event, writes changes into the same array element, persists
 * them, updates the month pager and lunar visibility data, and returns the index.
 */
package com.teltavio.calendar.myevents;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teltavio.calendar.MainActivity;
import com.teltavio.calendar.R;
import com.teltavio.calendar.Util;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.gui.VEvent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.calendar.events.EventsJsonStore;

import java.util.Arrays;
import java.util.List;

public class ShowFromMainActivity
extends AppCompatActivity
{
    /**
     * Loaded from resources in onCreate; masaNames and monthNames are indexed by month number
     * minus one, repeatPeriodNames by the stored period index.
     */
    public String[] masaNames, monthNames, repeatPeriodNames;
    /**
     * 1-based position in Single.e4Array_, read from the "key" extra; with no extras it stays 0,
     * and every lookup at eventIndex - 1 then falls outside the array.
     */
    public int eventIndex = 0;
    /**
     * Created in onCreateOptionsMenu; its visibility is the edit-mode flag read by the back
     * callback, so the FAB and back handler rely on the menu already existing.
     */
    public MenuItem saveMenuItem = null;
    /**
     * Toolbar title restored when leaving edit mode; replaced by the new name only after Save
     * passes both of its checks.
     */
    public String eventName = null;
    /**
     * These views are looked up in onCreate and shared by the FAB listener and the back callback,
     * which switch between the read-only and edit states.
     */
    public AppBarLayout appBarLayout = null;
    public CollapsingToolbarLayout collapsingToolbar = null;
    public FloatingActionButton fab = null;
    public LinearLayout mainLayout = null;
    /**
     * Read-only container; visible exactly when the edit rows are hidden.
     */
    public LinearLayout showEventLayout = null;
    /**
     * Lunar day names, indexed by day number minus one for lunar events.
     */
    public final String[] lunarDayNames = CalendarUtils.tithiNames;
    /**
     * Edit rows, one per field; onCreate hides all of them and the FAB shows them together.
     */
    public LinearLayout nameLayout = null;
    public LinearLayout dayLayout = null;
    public LinearLayout monthLayout = null;
    public LinearLayout yearLayout = null;
    public LinearLayout repeatLayout = null;
    public LinearLayout descLayout = null;

    /**
     * Clears focus from the name field and hides the keyboard with that field's window token; runs
     * before back handling and before every menu action.
     */
    public final void hideSoftKeyboard()
    {
        TextView textView = findViewById(R.id.idViewName);
        textView.clearFocus();
        InputMethodManager imm =
        (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //////////////////////////////////////////////////////////////////////////////////
        ///  установить целевую локаль
        //////////////////////////////////////////////////////////////////////////////////
        CalendarUtils.updateLocale(this, Current.language);

        Bundle extras = getIntent().getExtras();
        if (extras != null) { eventIndex = extras.getInt("key"); }

        // Read once here for the title and drawable; later code reads the array again at the same
        // index instead of keeping this reference.
        AbstractEvent e = Single.e4Array_[eventIndex - 1];
        boolean lunar = e.lunar();

        eventName = e.getName();
        // Resource arrays used to turn stored month and period numbers into display text.
        masaNames = getApplicationContext().getResources().getStringArray(R.array.masa_name_wide_array);
        monthNames = getApplicationContext().getResources().getStringArray(R.array.calendar_months_array);
        repeatPeriodNames =
        getApplicationContext().getResources().getStringArray(R.array.calendar_myevent_repeat_period_year);

        // Must precede every findViewById below, since the views only exist after the layout is
        // set.
        setContentView(R.layout.activity_show_from_main);

        appBarLayout = findViewById(R.id.app_bar);

        collapsingToolbar = findViewById(R.id.toolbar_layout);
        collapsingToolbar.setTitle(eventName);
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.myblack));
        collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.main_color));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // Up navigation goes through the back dispatcher, so it gets the same two-step behavior as
        // system back: first leave edit mode, then finish.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v) { getOnBackPressedDispatcher().onBackPressed(); }
        });

        ImageView imageView = findViewById(R.id.idImageToolbarLayout);
        // Looks up a drawable by a name chosen from the lunar flag; getIdentifier returns 0 when
        // no such resource exists, and the layout's own image then stays.
        String dName = Util.getDrawableName(lunar);
        int dId = getResources().getIdentifier(dName, "drawable", Current.packageName);
        if (dId != 0)
        {
            imageView.setImageDrawable(CalendarUtils.loadDrawable(getResources(), dId, getApplicationContext().getTheme()));
        }

        fab = findViewById(R.id.fab);
        // Enters edit mode: swaps the visible layouts, then fills every edit control from the
        // stored event, so each click discards earlier unsaved input.
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showEventLayout.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);
                nameLayout.setVisibility(View.VISIBLE);
                descLayout.setVisibility(View.VISIBLE);
                monthLayout.setVisibility(View.VISIBLE);
                yearLayout.setVisibility(View.VISIBLE);
                repeatLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.VISIBLE);

                // Clears the title and collapses the app bar with animation so the edit rows get
                // the screen.
                collapsingToolbar.setTitle("");
                appBarLayout.setExpanded(false, true);

                Context appContext = getApplicationContext();

                LinearLayout ll = mainLayout;
                boolean event_lun =
                Single.e4Array_[eventIndex - 1].lunar();
                    TextView yearTV = ll.findViewById(R.id.textViewY);
                    TextView monthTV = ll.findViewById(R.id.textViewM);
                    TextView dayTV = ll.findViewById(R.id.textViewD);
                    // Lunar events label the fields as tithi, masa and gaurabda year; solar events
                    // as day, month and year.
                    if (event_lun)
                    {
                        dayTV.setText(getResources().getString(R.string.dict_tithi_));
                        monthTV.setText(getResources().getString(R.string.dict_masa_));
                        yearTV.setText(getResources().getString(R.string.calendar_dayview_gaurabda));
                    }
                    else
                    {
                        dayTV.setText(getResources().getString(R.string.dict_day));
                        monthTV.setText(getResources().getString(R.string.dict_month));
                        yearTV.setText(getResources().getString(R.string.calendar_dayview_year));
                    }

                // Snapshot of the stored fields; the spinner positions below are derived from
                // these.
                int dNumber = Single.e4Array_[eventIndex - 1].getD();
                int mNumber = Single.e4Array_[eventIndex - 1].getM();
                int yNumber = Single.e4Array_[eventIndex - 1].getY();
                int rIndex = Single.e4Array_[eventIndex - 1].getPeriod();
                String mName = Single.e4Array_[eventIndex - 1].getName();
                String mDesc = Single.e4Array_[eventIndex - 1].getDesc();


                {
                    // Offers masa names for lunar events and month names for solar ones; month 3
                    // selects position 2.
                    Spinner spinnerView = ll.findViewById(R.id.idViewM);
                    List<String> list;
                    if (event_lun)
                        { list = Arrays.asList(getResources().getStringArray(R.array.masa_name_wide_array)); }
                    else
                        { list = Arrays.asList(getResources().getStringArray(R.array.calendar_months_array)); }

                    LocationUtils.StyledSpinnerAdapter sSA =
                    new LocationUtils.StyledSpinnerAdapter
                    (
                        appContext,
                        list
                    );
                    spinnerView.setAdapter(sSA);
                    spinnerView.setSelection(mNumber - 1);
                }

                {
                    // Lunar events choose from the tithi list, solar ones from dayOfMonthLabels;
                    // either way day 5 selects position 4.
                    Spinner spinnerView = ll.findViewById(R.id.idViewD);
                    if (event_lun)
                    {
                        final List<String> originalList =
                        Arrays.asList(getResources().getStringArray(R.array.tithiInt_paksha_purnimant));
                        LocationUtils.StyledSpinnerAdapter sSA =
                        new LocationUtils.StyledSpinnerAdapter(appContext, originalList);
                        spinnerView.setAdapter(sSA);
                    }
                    else
                    {
                        final List<String> originalList =
                        Arrays.asList(CalendarUtils.dayOfMonthLabels);
                        spinnerView.setAdapter(new LocationUtils.StyledSpinnerAdapter(appContext, originalList));
                    }
                    spinnerView.setSelection(dNumber - 1);
                }

                // Year positions come from fixed offsets: lunar subtracts 408, solar subtracts 408
                // and 1486, so lunar 500 gives 92 and solar 2000 gives 106.
                Spinner spinnerViewY = ll.findViewById(R.id.idViewY);
                if (event_lun)
                {
                    final List<String> originalList =
                    Arrays.asList(CalendarUtils.gaurabdaYearLabels);
                    LocationUtils.StyledSpinnerAdapter sSA =
                    new LocationUtils.StyledSpinnerAdapter(appContext, originalList);
                    spinnerViewY.setAdapter(sSA);
                    yNumber = yNumber - 408;
                }
                else
                {
                    final List<String> originalList =
                    Arrays.asList(CalendarUtils.gregorianYearLabels);
                    LocationUtils.StyledSpinnerAdapter sSA =
                    new LocationUtils.StyledSpinnerAdapter(appContext, originalList);
                    spinnerViewY.setAdapter(sSA);
                    yNumber = yNumber - 408 - 1486;
                }
                // An undefined year has no entry and keeps the first one; save leaves it undefined
                // unless the spinner is moved.
                spinnerViewY.setSelection(Single.e4Array_[eventIndex - 1].getY() == VEvent.UNDEFINED_Y ? 0 : yNumber);

                // The repeat spinner uses the same resource array as repeatPeriodNames, so the
                // stored period index is used as the position unchanged.
                Spinner sView = ll.findViewById(R.id.idViewR);
                LocationUtils.StyledSpinnerAdapter sSA =
                new LocationUtils.StyledSpinnerAdapter
                (
                    appContext,
                    Arrays.asList(getResources().getStringArray(R.array.calendar_myevent_repeat_period_year))
                );
                sView.setAdapter(sSA);
                sView.setSelection(rIndex);

                TextView tView;

                // Description and name are styled with the edit color, unlike the read-only view's
                // text color.
                tView = ll.findViewById(R.id.idViewDesc);
                tView.setText(mDesc);
                LocationUtils.styleTextView(tView, false, R.color.main_text_edit_color, getResources());

                tView = ll.findViewById(R.id.idViewName);
                tView.setText(mName);
                LocationUtils.styleTextView(tView, true, R.color.main_text_edit_color, getResources());

                // Selecting all on focus lets typing replace the whole name; the keyboard is
                // forced open on that field.
                tView.setSelectAllOnFocus(true);
                tView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(tView, InputMethodManager.SHOW_FORCED);
                // From here on the back callback treats the screen as being in edit mode.
                saveMenuItem.setVisible(true);
            }
        });

        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_color)));

        // Assigned after the FAB listener is attached but before any click can run, so the
        // listener always sees these fields set.
        mainLayout = findViewById(R.id.main);
        nameLayout = findViewById(R.id.llViewName);
        descLayout = findViewById(R.id.llViewDesc);
        monthLayout = findViewById(R.id.llViewM);
        dayLayout = findViewById(R.id.llViewD);
        yearLayout = findViewById(R.id.llViewY);
        repeatLayout = findViewById(R.id.llViewR);

        // The screen starts read-only; only the FAB reveals these rows.
        nameLayout.setVisibility(View.GONE);
        descLayout.setVisibility(View.GONE);
        monthLayout.setVisibility(View.GONE);
        dayLayout.setVisibility(View.GONE);
        yearLayout.setVisibility(View.GONE);
        repeatLayout.setVisibility(View.GONE);

        showEventLayout = findViewById(R.id.showEventView);
        showEventLayout.setVisibility(View.VISIBLE);

        // Fills the read-only view from the same event the edit controls will later use.
        AbstractEvent ev = Single.e4Array_[eventIndex - 1];
        boolean isLunar = ev.lunar();
        int dayNumber = ev.getD();
        int monthNumber = ev.getM();
        int yNumber = ev.getY();
        int repeatIndex = ev.getPeriod();

        TextView tView;

        tView = showEventLayout.findViewById(R.id.idViewDescEvent);
        // String.valueOf turns a null description into the text "null".
        String descEvent = String.valueOf(ev.getDesc());
        tView.setText(descEvent);
        LocationUtils.styleTextView(tView, true, R.color.main_text_color, getResources());

        {
            // Same label choice as in edit mode, applied to the read-only view.
            TextView yearTV = showEventLayout.findViewById(R.id.textViewYEvent);
            TextView monthTV = showEventLayout.findViewById(R.id.textViewMEvent);
            TextView dayTV = showEventLayout.findViewById(R.id.textViewDEvent);
            if (isLunar)
            {
                dayTV.setText(getResources().getString(R.string.dict_tithi_));
                monthTV.setText(getResources().getString(R.string.dict_masa_));
                yearTV.setText(getResources().getString(R.string.calendar_dayview_gaurabda));
            }
            else
            {
                dayTV.setText(getResources().getString(R.string.dict_day));
                monthTV.setText(getResources().getString(R.string.dict_month));
                yearTV.setText(getResources().getString(R.string.calendar_dayview_year));
            }
        }

        // Stored period is used as a direct index into the repeat names, so it must lie within
        // that resource array.
        tView = showEventLayout.findViewById(R.id.idViewREvent);
        tView.setText(repeatPeriodNames[repeatIndex]);
Log.e("ShowFromMainActivity", "====================== period = "+repeatIndex);

        TextView tViewM = showEventLayout.findViewById(R.id.idViewMEvent);
        TextView tViewD = showEventLayout.findViewById(R.id.idViewDEvent);
        TextView tViewY = showEventLayout.findViewById(R.id.idViewYEvent);

        // Shows the placeholder for an undefined year; the branches below set year text only when
        // the year is defined.
        if (yNumber == VEvent.UNDEFINED_Y)
        {
            tViewY.setText(getResources().getString(R.string.dict_undefined_));
        }

Log.e("ShowFromMainActivity", "====================== yNumber = "+yNumber);
Log.e("ShowFromMainActivity", "====================== Defaults.CALENDAR_START_GAURABDA = 408");

        if (isLunar)
        {
            // Combines the number with its name; masa 3 shows "3 " followed by masaNames[2].
            tViewM.setText(String.valueOf(monthNumber) +" "+ masaNames[monthNumber - 1]);
            tViewD.setText(String.valueOf(dayNumber) +" "+ lunarDayNames[dayNumber - 1]);
            if (yNumber != VEvent.UNDEFINED_Y)
            {
                // isLunar is true in this branch, so only 408 is subtracted; lunar 538 gives label
                // index 130.
                int yIndex = yNumber - 408 - (isLunar ? 0 : 1486);
                tViewY.setText(String.valueOf(CalendarUtils.gaurabdaYearLabels[yIndex]));
            }
        }
        else
        {
            tViewM.setText(String.valueOf(monthNumber) +" "+ monthNames[monthNumber - 1]);
            // Solar days show only the number, with no name.
            tViewD.setText(String.valueOf(dayNumber));
            if (yNumber != VEvent.UNDEFINED_Y)
            {
                // Both offsets apply here; solar 1990 gives 1990 - 408 - 1486 = 96.
                int yIndex = yNumber - 408 - (isLunar ? 0 : 1486);
                tViewY.setText(String.valueOf(CalendarUtils.gregorianYearLabels[yIndex]));
            }
        }

        // tView now refers to the repeat view, so the last call styles that one.
        LocationUtils.styleTextView(tViewM, false, R.color.main_text_color, getResources());
        LocationUtils.styleTextView(tViewD, false, R.color.main_text_color, getResources());
        LocationUtils.styleTextView(tViewY, false, R.color.main_text_color, getResources());
        LocationUtils.styleTextView(tView, false, R.color.main_text_color, getResources());


        // Enabled from the start, so it takes over back handling for this activity: in edit mode
        // it returns to the read-only view without saving, otherwise it finishes.
        getOnBackPressedDispatcher().addCallback (this, new OnBackPressedCallback (true)
        {
            @Override
            public void handleOnBackPressed()
            {
Log.e("ShowFromMainActivity", "OnBackPressedCallback : handleOnBackPressed()");
                hideSoftKeyboard();
                // Only visibility changes here; typed values stay in the controls until the next
                // FAB click refills them.
                if (saveMenuItem.isVisible())
                {
                    saveMenuItem.setVisible(false);
                    appBarLayout.setExpanded(true, true);
                    collapsingToolbar.setTitle(eventName);

                    showEventLayout.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.VISIBLE);
                    nameLayout.setVisibility(View.GONE);
                    descLayout.setVisibility(View.GONE);
                    monthLayout.setVisibility(View.GONE);
                    dayLayout.setVisibility(View.GONE);
                    yearLayout.setVisibility(View.GONE);
                    repeatLayout.setVisibility(View.GONE);

                    return;
                }
                finish();
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu (Menu menu)
    {
        // Item id 1 is matched by case 1 in onOptionsItemSelected; hidden until the FAB enters
        // edit mode.
        saveMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.dict_save_);
        saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveMenuItem.setVisible(false);
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public final void onDestroy()
    {
        Log.e("ShowFromMainActivity", "==============================  onDestroy -------------------------------");
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected (MenuItem item)
    {
        // Runs for every item, Up included.
        hideSoftKeyboard();

        switch (item.getItemId())
        {
            // Up is consumed here with no action; leaving goes through the toolbar's navigation
            // listener set in onCreate.
            case android.R.id.home: { return true; }
            case 1:
            {
                Context appContext = getApplicationContext();
                // Collects differences over every field; one differing field is enough to allow
                // saving.
                boolean bool_changed = false;

                boolean event_lunar =
                Single.e4Array_[eventIndex - 1].lunar();

                TextView textView;

                // Name is compared with equals, so a change in case alone counts as a change.
                textView = (TextView) findViewById(R.id.idViewName);
                String mName = textView.getText().toString();
                bool_changed = !(mName.equals(Single.e4Array_[eventIndex - 1].getName()));

                String mDesc = ((TextView) findViewById(R.id.idViewDesc)).getText().toString();
                String mOldDesc = Single.e4Array_[eventIndex - 1].getDesc();
                bool_changed = bool_changed || !(mDesc.equals(mOldDesc));

                Spinner spinnerView;

                spinnerView = (Spinner) findViewById(R.id.idViewR);
                // Compared directly with the stored period, since both use the same index.
                int rIndexNew = spinnerView.getSelectedItemPosition();
                int rIndexOld = Single.e4Array_[eventIndex - 1].getPeriod();
                bool_changed = bool_changed || !(rIndexNew == rIndexOld);

                spinnerView = (Spinner) findViewById(R.id.idViewY);
                // Always 0, so spinner positions map straight onto offset years.
                int yFirstOfComboBox = 0;
                int yIndNew = spinnerView.getSelectedItemPosition();
                // This converts the stored year to a spinner position with the same offsets
                // onCreate used. For example, solar 2024 gives 130 and lunar 538 gives 130. An
                // undefined year stands at position 0, as the FAB left it.
                int yIndOld = Single.e4Array_[eventIndex - 1].getY() == VEvent.UNDEFINED_Y ? 0
                : Single.e4Array_[eventIndex - 1].getY() - 408 - (event_lunar ? 0 : 1486) - yFirstOfComboBox;
                bool_changed = bool_changed || !(yIndNew == yIndOld);

Log.e("ShowFromMainActivity", "====================== periodOld = "+rIndexOld);
Log.e("ShowFromMainActivity", "====================== periodNew = "+rIndexNew);
Log.e("ShowFromMainActivity", "====================== yIndOld = "+yIndOld);
Log.e("ShowFromMainActivity", "====================== yIndNew = "+yIndNew);
Log.e("ShowFromMainActivity", "====================== yIndNew = "+yIndNew+"    Defaults.CALENDAR_GAURABDA_GREGORIAN_DIFF = 1486");
Log.e("ShowFromMainActivity", "====================== Defaults.CALENDAR_START_GAURABDA = 408");

                spinnerView = (Spinner) findViewById(R.id.idViewD);
                // Adding 1 reverses setSelection(dNumber - 1): position 4 gives day 5.
                int dNumberNew = spinnerView.getSelectedItemPosition() + 1;
                int dNumberOld = Single.e4Array_[eventIndex - 1].getD();
                bool_changed = bool_changed || !(dNumberNew == dNumberOld);

                spinnerView = (Spinner) findViewById(R.id.idViewM);
                int mNumberNew, mNumberOld, mNumberNewSolar;

                // Lunar events keep both mNumberNew and mNumberOld. Solar events use
                // mNumberNewSolar and set the others to -1. The later lunar-only block is the only
                // reader of mNumberOld, so -1 never reaches adjustMasa.
                if (event_lunar)
                {
                    mNumberNew = spinnerView.getSelectedItemPosition() + 1;
                    mNumberOld = Single.e4Array_[eventIndex - 1].getM();
                    bool_changed = bool_changed || !(mNumberNew == mNumberOld);
                    mNumberNewSolar = -1;
                }
                else
                {
                    mNumberNewSolar = spinnerView.getSelectedItemPosition() + 1;
                    int mNumberOldL = Single.e4Array_[eventIndex - 1].getM();
                    bool_changed = bool_changed || !(mNumberNewSolar == mNumberOldL);
                    mNumberOld = -1;
                    mNumberNew = -1;
                }

                // An empty name is refused as on add: loading drops an event without a name and
                // leaves a null slot that every later calendar build trips on.
                if (mName.isEmpty())
                {
                    textView.requestFocus();
                    Toast.makeText(appContext, getResources().getString(R.string.text_ask_to_enter) + " "
                    + getResources().getString(R.string.dict_event_), Toast.LENGTH_LONG).show();
                    return false;
                }

                // Checked after the empty-name test; with no differences the user stays in edit
                // mode and gets a toast at the top of the screen.
                if (!bool_changed)
                {
                    textView.requestFocus();
                    Toast toa = Toast.makeText(appContext, getResources().getString(R.string.message_edit_no_changes), Toast.LENGTH_LONG);
                    toa.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                    toa.show();
                    return false;
                }

                // Updated before finish, although this activity closes right after saving.
                eventName = mName;

                // Uses the solar date and index before any setter runs, so it removes the event
                // from its old place in the month pager.
                MainActivity.removeMyEventFromMonthPagerAdapter
                (
                    Single.e4Array_[eventIndex - 1].getSolarDate(), eventIndex
                );

                // Inverse of yIndOld: position 130 becomes 538 for lunar and 2024 for solar. An
                // unmoved spinner keeps the stored year, so an undefined one stays undefined.
                int yNumberNew = yIndNew == yIndOld ? Single.e4Array_[eventIndex - 1].getY()
                : yIndNew + yFirstOfComboBox + 408 + (event_lunar ? 0 : 1486);

Log.e("ShowFromMainActivity", "+++++++++++++++++++++++++ SAVE y="+yNumberNew);

                // Writes into the shared array element, so every holder of that event sees the new
                // values.
                Single.e4Array_[eventIndex - 1].setName(mName);
                Single.e4Array_[eventIndex - 1].setDesc(mDesc);
                Single.e4Array_[eventIndex - 1].setD(dNumberNew);
                Single.e4Array_[eventIndex - 1].setY(yNumberNew);
                Single.e4Array_[eventIndex - 1].setPeriod(rIndexNew);
                if (event_lunar)
                {
                    Single.e4Array_[eventIndex - 1].setM(mNumberNew);
                }
                else
                {
                    Single.e4Array_[eventIndex - 1].setM(mNumberNewSolar);
                }

                // Persists only after all setters have run, so the saved events include every
                // edited field.
                EventsJsonStore.saveEvents(appContext);

                if (event_lunar)
                {
                    // Old lunar placement is removed only when masa or tithi changed; the old
                    // values are made 0-based for adjustMasa and its result is made 1-based again.
                    if ((mNumberOld != mNumberNew) || (dNumberOld != dNumberNew))
                    {
                        Util.removeMyEventFromVISIBLE
                        (
                            Current.chandravarsha.adjustMasa(mNumberOld - 1, dNumberOld - 1) + 1,
                            dNumberOld, eventIndex
                        );
                    }

                    // Re-adds the event to the visible data only when
                    // calculateVisibilityInGaurabda says it falls in the current year; solar
                    // events skip this block.
                    if (Single.e4Array_[eventIndex - 1]
                        .calculateVisibilityInGaurabda(Current.chandravarsha.yearNumber))
                    {
                        Single.e4Array_[eventIndex - 1].addLunarToVisible2dArray();
                        Single.e4Array_[eventIndex - 1].fillLocalDateArrayForMyEvents();
                    }
                }

                // Returns the index under the same "key" with RESULT_OK so the caller can refresh
                // that event.
                Intent intent = new Intent();
                intent.putExtra("key", eventIndex);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
            // Any other item goes to the default handling.
            default: { return super.onOptionsItemSelected(item); }
        }
    }

    /**
     * The lifecycle overrides from here on only call super and log.
     */
    @Override
    public final void onPause()
    {
        super.onPause();
        Log.e("ShowFromMainActivity", "==============================  onPause -------------------------------");
    }

    @Override
    public final void onRestart()
    {
        super.onRestart();
        Log.e("ShowFromMainActivity", "==============================  onRestart -------------------------------");
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Log.e("ShowFromMainActivity", "==============================  onResume -------------------------------");
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        Log.e("ShowFromMainActivity", "==============================  onStart -------------------------------");
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        Log.e("ShowFromMainActivity", "==============================  onStop -------------------------------");
    }
}

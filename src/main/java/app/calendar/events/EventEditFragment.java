/*
 * Provides the form for adding one personal calendar event, in a solar or a lunar variant chosen
 * by the "section_number" argument (1 solar, 2 lunar). onCreateView inflates the layout.
 * onViewCreated fills the month, day, year and repeat spinners and a description from the date
 * selected in MainActivity, then publishes the view into a static field for its tab. The static
 * addNewEvent later reads that field back by tab number, builds a VEvent, appends it to
 * Single.e4Array_, raises Current.HOLIDAYS4_ARRAY_SIZE and saves all events through
 * EventsJsonStore. onResume fills an empty name field with the default name built in
 * onViewCreated.
 */
package app.calendar.events;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teltavio.calendar.MainActivity;
import com.teltavio.calendar.R;
import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.gui.VEvent;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.teltavio.calendar.corelib.LunarDay;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

public class EventEditFragment extends Fragment {

    /**
     * Set in onCreateView and read by onViewCreated, which copies it into rootViewSolar or
     * rootViewLunar, so onCreateView must run first.
     */
    public View rootView;  // Instance of the fragment root

    //Custom view for each fragment
    public static View rootViewSolar;
    /**
     * Shared by all instances: each holds the view of the most recently created fragment for its
     * tab, so the static addNewEvent and onResume can reach the form without a fragment reference.
     * A tab whose view was never created leaves its field null.
     */
    public static View rootViewLunar;

    /**
     * 1 selects the solar form and 2 the lunar form. It stays -1 without arguments, so
     * onViewCreated matches no case and onResume skips its work.
     */
    public int sectionNumber = -1;
    /**
     * Default name built in onViewCreated and written into the name field on a resume that finds
     * it empty.
     */
    public String eventName = "";

    /**
     * Static, so each onCreate with arguments overwrites it, and every instance and addNewEvent
     * then log under the suffix of the last fragment created.
     */
    public static String logTag = "PlaceholderFragment";

    /**
     * Kept public and empty because the framework recreates fragments through a no-argument
     * constructor; the section number travels in the arguments Bundle instead.
     */
    public EventEditFragment() {
    }

    /*-----------------------------------------------------------------------------------
     *  Main view
     *-----------------------------------------------------------------------------------*/

    // onCreate() method is called when the fragment instance is being created
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sectionNumber is assigned with the value passed in section_number
        if (getArguments() != null) {
            sectionNumber = getArguments().getInt("section_number");

            logTag = "PlaceholderFragment_" + sectionNumber;  // for Logs
        }

        Log.e(logTag, "------------------1 onCreate Fragment=" + sectionNumber);
    }

    // onViewCreated() is called just after the fragment's view has been created.
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.e(logTag, "------------------ onViewCreated()");

        // Used directly as the position for both repeat spinners; addNewEvent hands the selected
        // position back as the period, so repeat array positions are treated as period values.
        byte period = VEvent.PERIOD_EVERY_Y;
        String[] months_name_wide;

        // Masa names, indexed in both cases below by a 1-based month number minus one.
        months_name_wide = getContext().getResources().getStringArray(R.array.masa_name_wide_array);

        String desc;
        int m0;
        int d0;
        int y0;

        Log.e(logTag, "------------------ onViewCreated()  Fragment=" + sectionNumber);

        // d0 holds the day of month and m0 the month number. The spinner selections below rely on
        // that order.
        LocalDate selectedDate = MainActivity.getSelectedDate();
        d0 = selectedDate.getDayOfMonth();
        m0 = selectedDate.getMonthValue();
        y0 = selectedDate.getYear();

        Spinner spinner;
        List<String> list2;

        switch (sectionNumber) {
            case 1:
                // Solar header
                rootViewSolar = rootView;

                Log.e(logTag, "+++++++++++++++++++++++++  rootView1=" + rootViewSolar);
                Log.e(logTag, "+++++++++++++++++++++++++   rootView=" + rootView);

                String strI = getResources().getString(R.string.dict_event_solar);
                String strE;
                String strT;
                String strP;

                int tithiInt;
                int month0;

                int eventNumber;

                // The lunar day of the selected date supplies both the tithi and the masa shown in
                // the description.
                LunarDay lunarDay0 = new LunarDay(y0, m0, true, d0);

                tithiInt = lunarDay0.tithiIndex + 1;  // 1-based tithi
                month0 = lunarDay0.masaNumber;

                LunarCalendar chandravarsha0 = Current.chandravarsha;
                int tithi0_int = tithiInt - 1;  // 0-based tithi

                // adjustMonthForAdhika takes a 0-based month and a 0-based tithi and returns a
                // 0-based month, hence the -1 before the call and the +1 after it; the result
                // indexes months_name_wide.
                month0 = chandravarsha0.adjustMonthForAdhika(month0 - 1, tithi0_int, true) + 1;

                strP = lunarDay0.pakshaName(false);
                strT = CalendarUtils.tithiNames[tithi0_int];

                // The solar description gives the label, the selected date in the current format,
                // a blank line, then masa name and number, paksha, and tithi name and number. The
                // field is editable, and addNewEvent stores whatever text is left in it.
                desc = strI + "\n" + selectedDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]) + "\n" +
                                "\n" + months_name_wide[month0 - 1] + " (" + String.valueOf(month0) + ")" +
                                "\n" + "Paksha " + strP +
                                "\n" + strT + " (" + String.valueOf(tithiInt) + ")" + "\n";

                // One more than the stored count, which is the index the new event would receive;
                // with 5 events saved, the default name is the solar label followed by 6.
                eventNumber = Current.HOLIDAYS4_ARRAY_SIZE + 1;  //for event name

                eventName = strI + " " + String.valueOf(eventNumber);

                Log.e(logTag, "name = " + eventName);

                TextView textView;
                textView = rootView.findViewById(R.id.textViewM);
                textView.setText(getResources().getString(R.string.dict_month));

                Spinner spinner2 = rootView.findViewById(R.id.idViewM);

                String[] month_string_array = getResources().getStringArray(R.array.calendar_months_array);
                List<String> list12 = Arrays.asList(month_string_array);
                spinner2.setAdapter(new LocationUtils.StyledSpinnerAdapter(getContext(), list12));

                // Months 1 to 12 map to positions 0 to 11, so a date in March selects position 2;
                // addNewEvent adds 1 back.
                spinner2.setSelection(m0 - 1);

                textView = rootView.findViewById(R.id.textViewD);
                textView.setText(getResources().getString(R.string.dict_day));

                spinner = rootView.findViewById(R.id.idViewD);
                list2 = Arrays.asList(CalendarUtils.dayOfMonthLabels);
                spinner.setAdapter(new LocationUtils.StyledSpinnerAdapter(getContext(), list2));
                // Day 15 selects position 14; addNewEvent adds 1 back when it reads the spinner.
                spinner.setSelection(d0 - 1);

                Spinner spinner5 = rootView.findViewById(R.id.idViewY);

                list2 = Arrays.asList(CalendarUtils.gregorianYearLabels);
                spinner5.setAdapter(new LocationUtils.StyledSpinnerAdapter(getContext(), list2));

                // The year position is the year minus 1894, the same offset that addNewEvent adds
                // back on the solar tab; for 2024 the position is 130.
                int ind = y0 - 1486 - 408;
                spinner5.setSelection(ind);

                Log.e(logTag, "1 prepareEditEventUI year = " + y0 + "  ind = " + ind);

                Spinner spinner6 = rootView.findViewById(R.id.idViewR);
                list2 = Arrays.asList(getResources().getStringArray(R.array.calendar_myevent_repeat_period_year));
                spinner6.setAdapter(new LocationUtils.StyledSpinnerAdapter(getContext(), list2));
                spinner6.setSelection(period);

                //TextView
                TextView textViewDescription = rootView.findViewById(R.id.idViewDesc);
                textViewDescription.setText(desc);

                LocationUtils.styleTextView(textViewDescription, false, R.color.main_text_edit_color, getResources());

                // Only styled here; the name text is filled in onResume.
                TextView textViewName = rootView.findViewById(R.id.idViewName);
                LocationUtils.styleTextView(textViewName, false, R.color.main_text_edit_color, getResources());

                Log.e(logTag, "1 prepareEditEventUI month = " + m0 + "  day = " + d0);

                break;

            case 2:
                // Lunar header

                rootViewLunar = rootView;

                Log.e(logTag, "+++++++++++++++++++++++++  rootView2=" + rootViewLunar);
                Log.e(logTag, "+++++++++++++++++++++++++   rootView=" + rootView);

                strI = getResources().getString(R.string.dict_event_lunar);

                int month1_int;
                int masaNumber;
                int day0;

                String month1_adh_str;

                //AdhikaMasa
                if (CalendarUtils.isInAdhikaMasa(selectedDate)) {
                    //We showing Adhika Masa, the event starts on its first day
                    month1_int = Current.chandravarsha.adhikaMasaIndex + 1;
                    // day0 doubles as the tithi number, so the text shows tithiNames[0] with the
                    // number 1.
                    day0 = 1;
                    // Makes the day spinner below select position 0.
                    tithiInt = 1;  // for 1st Adhika Masa day

                    month1_adh_str = getResources().getString(R.string.dict_empty_desc_start) + " " +
                            String.valueOf(month1_int) + " " +
                            getResources().getString(R.string.dict_empty_desc_finish) + " " +
                            String.valueOf(day0) + ":" + "\n" + months_name_wide[month1_int - 1] + " (" + String.valueOf(month1_int) + ")" + "\n" +
                            CalendarUtils.tithiNames[day0 - 1] + " (" +
                            String.valueOf(day0) + ")";

                    strE = month1_adh_str;

                    // masaNumber only feeds the log at the end of this case.
                    masaNumber = month1_int;

                } else {
                    // We showing non Adhika Masa

                    LunarDay lunarDay1 = new LunarDay(y0, m0, true, d0);

                    tithiInt = lunarDay1.tithiIndex + 1;  // 1-based tithi
                    month1_int = lunarDay1.masaNumber;
                    // masaNumber keeps the value before the Adhika adjustment and only the log
                    // uses it; the adjusted month1_int drives the description and the month
                    // spinner.
                    masaNumber = month1_int;

                    LunarCalendar chandravarsha1 = Current.chandravarsha;
                    int tithi1_int = tithiInt - 1;  // 0-based tithi

                    // Same 0-based round trip as in the solar case.
                    month1_int = chandravarsha1.adjustMonthForAdhika(month1_int - 1, tithi1_int, true) + 1;

                    strE = months_name_wide[month1_int - 1] +
                            " (" + String.valueOf(month1_int) + ")" +
                            "\nPaksha " + lunarDay1.pakshaName(false) + "\n" +
                            CalendarUtils.tithiNames[tithi1_int] +
                            " (" + String.valueOf(tithiInt) + ")";
                }

                // Unlike the solar text, the lunar details come first and the formatted date comes
                // last.
                desc = strI + "\n" +
                                strE +
                                "\n\n" + selectedDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]) + "\n";

                eventNumber = Current.HOLIDAYS4_ARRAY_SIZE + 1;  //for event name

                eventName = strI + " " + String.valueOf(eventNumber);

                Log.e(logTag, "name = " + eventName);

                spinner = rootView.findViewById(R.id.idViewM);

                list2 = Arrays.asList(getResources().getStringArray(R.array.masa_name_wide_array));
                spinner.setAdapter(new LocationUtils.StyledSpinnerAdapter(getContext(), list2));
                // Uses the adjusted masa, so month 5 selects position 4; addNewEvent stores
                // position + 1 as the lunar month.
                spinner.setSelection(month1_int - 1);

                spinner = rootView.findViewById(R.id.idViewD);
                list2 = Arrays.asList(getResources().getStringArray(R.array.tithiInt_paksha_purnimant));

                spinner.setAdapter(new LocationUtils.StyledSpinnerAdapter(getContext(), list2));
                // Tithi 1 selects position 0; addNewEvent stores position + 1 as the day.
                spinner.setSelection(tithiInt - 1);

                // Gaurabda second

                TextView spinnerTextView = rootView.findViewById(R.id.textViewY);
                // Only the year label is replaced on the lunar tab; the month and day labels keep
                // the layout's text.
                spinnerTextView.setText(R.string.calendar_dayview_gaurabda);

                Spinner spinner3 = rootView.findViewById(R.id.idViewY);

                list2 = Arrays.asList(CalendarUtils.gaurabdaYearLabels);  // Only from year 408
                spinner3.setAdapter(new LocationUtils.StyledSpinnerAdapter(getContext(), list2));

                // The position comes from the current year in Current.chandravarsha, not from the
                // selected date. Year 538 selects position 130, and addNewEvent adds 408 back.
                spinner3.setSelection(Current.chandravarsha.yearNumber - 408);

                Log.e(logTag, "1 prepareEditEventUI Current.chandravarsha.getChandraVarsha() = " + Current.chandravarsha.yearNumber + "  ind = " + (Current.chandravarsha.yearNumber - 408));

                //Spinner
                Spinner spinner4 = rootView.findViewById(R.id.idViewR);
                list2 = Arrays.asList(getResources().getStringArray(R.array.calendar_myevent_repeat_period_year));
                spinner4.setAdapter(new LocationUtils.StyledSpinnerAdapter(getContext(), list2));
                spinner4.setSelection(period);

                //TextView
                TextView textViewDescription2 = rootView.findViewById(R.id.idViewDesc);
                textViewDescription2.setText(desc);
                LocationUtils.styleTextView(textViewDescription2, false, R.color.main_text_edit_color, getResources());

                TextView textViewName2 = rootView.findViewById(R.id.idViewName);
                LocationUtils.styleTextView(textViewName2, false, R.color.main_text_edit_color, getResources());

                Log.e(logTag, "1 prepareEditEventUI masaNumber = " + masaNumber + "  tithi = " + tithiInt);

                break;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to the superclass; the form is not rebuilt here.
        super.onConfigurationChanged(newConfig);
    }


    /*-------------------------------------------------------------------------------------------
     * process the Add New Event
     *------------------------------------------------------------------------------------------- */
    public static int addNewEvent(Context context, int currentTabNumber) {

        // Reads the form of the given tab (2 is lunar, anything else solar) from the static views.
        // It returns the new event's key, or 0 when nothing is added: at the 127-event limit, or
        // with an empty name, a missing spinner or an empty description. onViewCreated must have
        // stored that tab's view before this call.
        Log.e(logTag, "processAddNewEvent ".concat(" currentTabNumber=" + currentTabNumber));

        VEvent event = null;

        View rootView2;  // Fragment view

        if (currentTabNumber == 2) {
            //Lunar UI components
            rootView2 = rootViewLunar;
        } else {
            //Solar UI components
            rootView2 = rootViewSolar;
        }
        boolean isLunar2 = (currentTabNumber == 2);

        //No more than 127 own events
        if (Current.HOLIDAYS4_ARRAY_SIZE >= 127) {

            Toast toast;
            // Reached when 127 or more events exist, so only a toast is shown and 0 is returned.
            // Because the count is at most 126 before the increment below, the index cast to byte
            // stays within 1 to 127.
            String message = context.getResources().getString(R.string.message_import_success3) +
                    String.valueOf(Current.HOLIDAYS4_ARRAY_SIZE) + ". " +
                    context.getResources().getString(R.string.dict_exit_) + ".";

            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();

        } else {
            //Not reached Maximum

            String str = context.getResources().getString(isLunar2 ? R.string.dict_event_lunar : R.string.dict_event_solar);
            String desc;
            String name;

            TextView editText;
            editText = rootView2.findViewById(R.id.idViewName);
            name = editText.getText().toString();

            // An empty name adds nothing: focus moves to the name field, a toast asks for a name,
            // and 0 is returned.
            if (name.isEmpty()) {
                //Empty name: ask the user to enter it
                editText.requestFocus();
                String message = context.getResources().getString(R.string.text_ask_to_enter) + " " + context.getResources().getString(R.string.dict_event_);
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();

            } else {

                Spinner spinner2;
                Spinner spinner3;
                Spinner spinner5;
                Spinner spinner6;
                spinner2 = rootView2.findViewById(R.id.idViewM);
                spinner3 = rootView2.findViewById(R.id.idViewD);
                spinner5 = rootView2.findViewById(R.id.idViewY);
                spinner6 = rootView2.findViewById(R.id.idViewR);

                // If any spinner is missing from the view, the method returns 0 without a message.
                if (spinner2 != null && spinner3 != null && spinner5 != null && spinner6 != null) {

                    // m is the month spinner position and d the day spinner position, both
                    // 0-based.
                    int m = spinner2.getSelectedItemPosition();
                    int d = spinner3.getSelectedItemPosition();
                    int y;
                    // Undoes the offsets applied in onViewCreated: position 130 gives 538 on the
                    // lunar tab and 2024 on the solar tab.
                    if (currentTabNumber == 2) {
                        //Gaurabda
                        y = spinner5.getSelectedItemPosition() + 408;
                    } else {
                        //Solar
                        y = spinner5.getSelectedItemPosition() + 408 + 1486;

                    }
                    // The repeat position becomes the period passed to setExtendedProperties.
                    int r = spinner6.getSelectedItemPosition();

                    TextView descriptionTextView;
                    descriptionTextView = rootView2.findViewById(R.id.idViewDesc);
                    desc = descriptionTextView.getText().toString();

                    // An empty description also adds nothing and shows no message.
                    if (desc != null && !desc.isEmpty()) {

                        //count limit
                        Current.HOLIDAYS4_ARRAY_SIZE++;

                        //The array is created anew for the first event
                        if (Current.HOLIDAYS4_ARRAY_SIZE != 1 && Single.e4Array_ != null) {
                            // Grows the array by one slot and keeps the existing entries: with 3
                            // events it goes from 3 to 4 slots, and the new event lands in slot 3.
                            Single.e4Array_ = Arrays.copyOf(Single.e4Array_, Single.e4Array_.length + 1);
                        } else {
                            Single.e4Array_ = new AbstractEvent[Current.HOLIDAYS4_ARRAY_SIZE];
                        }

                        if (!desc.isEmpty()) {
                            // Descriptions longer than 512 characters are cut to their first 512.
                            desc = desc.substring(0, Math.min(desc.length(), 512));
                        } else {
                            desc = str;
                        }

                        if (Single.e4Array_ != null && Single.e4Array_.length > 0) {
                            Log.e("MyEvents.Utils", "Single.e4Array_ != null");
                        }

                        if (isLunar2) {
                            event = new VEvent(true,  //isLunar,
                                    (byte) 4,    //isVersion
                                    (byte) (Current.HOLIDAYS4_ARRAY_SIZE),  //index
                                    name,   //name
                                    y,
                                    (byte) (m + 1), // spinner positions are 0-based
                                    (byte) (d + 1), // spinner positions are 0-based
                                    desc,
                                    0,
                                    -1);  //geo_idx
                        } else {
                            event = new VEvent(false,  //isLunar,
                                    (byte) 4,    //isVersion
                                    (byte) (Current.HOLIDAYS4_ARRAY_SIZE),  //index
                                    name,   //name
                                    y,
                                    (byte) (m + 1), // spinner positions are 0-based
                                    (byte) (d + 1), // spinner positions are 0-based
                                    desc,
                                    0,
                                    -1);  //geo_idx
                        }

                        // Duration, offset and fraction stay undefined; only the repeat period
                        // comes from the form.
                        event.setExtendedProperties(VEvent.DURATION_UNDEFINED,
                                VEvent.OFFSET_UNDEFINED,
                                VEvent.FRACTION_UNDEFINED,
                                r);

                        // The count was raised above, so count - 1 is the slot for the new event.
                        Single.e4Array_[(Current.HOLIDAYS4_ARRAY_SIZE) - 1] = event;

                        // Saving comes before the visibility check, so the event is stored even
                        // when it is not shown in the current year.
                        EventsJsonStore.saveEvents(context);

                        //Refresh
                        if (Single.e4Array_[Current.HOLIDAYS4_ARRAY_SIZE - 1].calculateVisibilityInGaurabda(Current.chandravarsha.yearNumber)) {

                            // Runs only when calculateVisibilityInGaurabda accepts the current
                            // Gaurabda year. It adds the event to the visible data first and then
                            // fills its date array.
                            Single.e4Array_[Current.HOLIDAYS4_ARRAY_SIZE - 1].addLunarToVisible2dArray();

                            Single.e4Array_[Current.HOLIDAYS4_ARRAY_SIZE - 1].fillLocalDateArrayForMyEvents();

                        }

                    }
                }
            }
        }


        // event stays null on every early exit, so a key is returned only for an event that was
        // built and saved.
        return (event == null ? 0 : event.getKey());
    }

    /*-----------------------------------------------------------------------------------
     * Just return the rootView
     *-----------------------------------------------------------------------------------*/


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;  // Instance of the fragment root

        Log.e(logTag, "------------------ onCreateView()");

        // the layout is not attached to the container,
        // the root view is returned to the caller instead
        v = inflater.inflate(R.layout.fragment_my_events_add_from_main, container, false);

        // onViewCreated reads this field to fill the form and publish it to the static fields.
        rootView = v;

        return v;
    }


    /*-----------------------------------------------------------------------------------
     * Running Fragment
     *-----------------------------------------------------------------------------------*/

    //Use this for update to change selections
    @Override
    public final void onResume() {
        Log.e(logTag, "------------------0 onResume Fragment=" + sectionNumber);

        //Before we can make the any update
        super.onResume();


        // Skips fragments created without a section number.
        if (sectionNumber > 0) {


            View rootView2;  // Fragment view

            // Reads the static view for this section, which belongs to the most recently created
            // fragment of that section.
            if (sectionNumber == 2) {
                //Lunar UI components
                rootView2 = rootViewLunar;
            } else {
                //Solar UI components
                rootView2 = rootViewSolar;
            }

            // Null until onViewCreated has run for this section.
            if (rootView2 != null) {

                Log.e(logTag, "------------------      requestFocus  Fragment=" + sectionNumber);


                EditText editText0 = rootView2.findViewById(R.id.idViewName);
                Editable eventName1 = editText0.getText();
                String typedName = null;
                if (eventName1 != null) {
                    typedName = eventName1.toString();
                }


                Log.e(logTag, "------------------       setText  Fragment=" + sectionNumber);
                // A resume puts the default name into an empty field and keeps any typed text.
                // Select-all on focus lets new typing overwrite the default.
                editText0.setText(typedName == null || typedName.isEmpty() ? this.eventName : typedName);
                editText0.setSelectAllOnFocus(true);
                editText0.requestFocus();

            } //end of if null
        }
    }


    /*-----------------------------------------------------------------------------------
     * Lifecycle logs
     *-----------------------------------------------------------------------------------*/

    // the onStart() method is called once the fragment gets visible.
    @Override
    public final void onStart() {
        super.onStart();
        Log.e(logTag, "------------------1 onStart Fragment=" + sectionNumber);
    }

    @Override
    public final void onPause() {
        // Logs before calling super, while onStart, onStop and onDestroy log after it.
        Log.e(logTag, "------------------0 onPause Fragment=" + sectionNumber);

        super.onPause();
    }

    // the onStop() method will be called when the fragment no longer shown.
    @Override
    public final void onStop() {
        super.onStop();
        Log.e(logTag, "------------------1 onStop Fragment=" + sectionNumber);
    }

    // the onDestroy() method is called to perform final cleanup of the fragment's state.
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.e(logTag, "------------------1 onDestroy Fragment=" + sectionNumber);
    }


}

/*
 * Runs one tab of an export screen chosen by the section_number argument: 2 exports into a local
 * calendar from localAdapter, 1 into a calendar from otherAdapter and shows sync buttons, and any
 * other value builds CSV text for the clipboard. Each export click snapshots the UI into
 * ExportSettings through buildExportSettings, then exportEvents picks the target CalendarInfo and
 * starts an ExportTask. The task's createEvents collects events in the chosen date range and
 * inserts them with reminders and a marker extended property. The clean button deletes in-range
 * events bearing that marker. State is shared through public fields and the static adapters of
 * CalendarExporter.
 */
package calendar.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.CommonUtils;

import calendar.export.CalendarExporter.CalendarInfo;
import calendar.export.CalendarExporter.CsvExporter;
import calendar.export.CalendarExporter.DateRange;

import com.teltavio.calendar.MainActivity;
import com.teltavio.calendar.R;
import com.teltavio.calendar.Util;
import com.teltavio.calendar.export.ExportActivity;
import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.LocationUtils.StyledSpinnerAdapter;

import androidx.core.content.ContextCompat;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class CalendarExportFragment extends Fragment {

    /**
     * Interval spinner position used on first show; position 0 is the interval that
     * formatDateRange renders as the whole month of the date selected in MainActivity.
     */
    public static final int DEFAULT_INTERVAL = 0;

    /**
     * Log tag; onCreate appends the section number, so section 2 logs under PlaceholderFragment_2.
     */
    public String tag = "PlaceholderFragment";
    /**
     * Tab selector read from the section_number argument in onCreate; -1 remains when no arguments
     * are given, and onViewCreated then takes its default clipboard branch.
     */
    public int section = -1;
    /**
     * Interval spinner position last acted on; listeners compare a new position to it so only real
     * changes reload the calendar adapters, and createEvents and the clean button build their
     * DateRange from it.
     */
    public int selectedInterval = DEFAULT_INTERVAL;
    /**
     * Calendar spinner position, -1 until a calendar list is known; section 2 sets it to 0 when
     * localAdapter exists, and refreshCalendarAdapter reapplies it after reloading.
     */
    public int selectedCalendarIndex = -1;
    /**
     * Target of export, clean and sync; filled from the spinner, replaced by a new CalendarInfo
     * for a typed local name, or for section 3 by one built from Current.appName.
     */
    public CalendarInfo selectedCalendar;
    /**
     * Snapshot rebuilt by buildExportSettings before each export and on every interval selection.
     */
    public ExportSettings exportSettings;

    public View rootView;
    public LinearLayout exportNameLayout;
    public EditText exportNameEdit;
    public Button exportButton;
    public Button cleanButton;
    public Spinner calendarSpinner;
    public Spinner intervalSpinner;
    public TextView intervalDetails;

    /**
     * Holiday choice dialog built once in onViewCreated and shown each time notifyText is tapped.
     */
    public AlertDialog dialog = null;
    public TextView timeText = null;
    public TextView notifyText = null;
    /**
     * Reminder fire time from preferences or the time picker; copied into ExportSettings on each
     * build.
     */
    public int hour;
    public int minute;
    /**
     * Checked state per holiday title, in the same order as holidayTitles; the dialog writes into
     * this array directly, so toggles take effect before Accept is pressed.
     */
    public boolean[] holidayFlags = null;
    public String[] holidayTitles = null;
    /**
     * Text passed to formatBullets together with the titles and flags when the chosen holidays are
     * rendered.
     */
    public String disabledText = null;

    /**
     * Empty public constructor lets the framework recreate the fragment; the section is then read
     * back from its arguments in onCreate.
     */
    public CalendarExportFragment() {
    }


    /**
     * Reads the alarm method and notify spinners by position and the two moon-phase checkboxes,
     * then builds an inner ExportSettings bound to frg. The constructor maps the alarm position to
     * a reminder method and copies holidayFlags, so dialog changes made afterward reach an export
     * only through a new build.
     */
    public static void buildExportSettings(CalendarExportFragment frg) {
        int alarmMethod = ((Spinner) frg.rootView.findViewById(R.id.idExpAlarmMethod)).getSelectedItemPosition();
        int reminderDays = ((Spinner) frg.rootView.findViewById(R.id.idExpNotify)).getSelectedItemPosition();
        Boolean withPurnima = (Boolean)CalendarUtils.getViewValue(frg.rootView, R.id.idExpWithPurnima);
        Boolean withAmavasya = (Boolean)CalendarUtils.getViewValue(frg.rootView, R.id.idExpWithAmavasya);

        frg.exportSettings = frg.new ExportSettings(alarmMethod, reminderDays, withPurnima, withAmavasya,
                frg.hour, frg.minute, frg.holidayFlags);
    }


    /**
     * Reloads calendars from the provider for the current interval and rebinds the spinner:
     * section 1 uses otherAdapter and section 2 localAdapter, while other sections do nothing. The
     * shared adapter is cleared first, initAdapters is given the freshly loaded sets, and the
     * stored index is selected again.
     */
    public static void refreshCalendarAdapter(CalendarExportFragment frg) {

        switch (frg.section) {
            case 1:
            {
                if (CalendarExporter.otherAdapter != null) {
                    CalendarExporter.otherAdapter.clear();
                }
                CalendarExporter.CalendarSets calendarSet =
                        CalendarExporter.loadCalendars(frg.getContext().getApplicationContext(), frg.selectedInterval);
                CalendarExporter.initAdapters(frg.getContext().getApplicationContext(), calendarSet);
                frg.calendarSpinner.setAdapter(CalendarExporter.otherAdapter);
                frg.calendarSpinner.setSelection(frg.selectedCalendarIndex);
                break;
            }
            case 2:
            {
                if (CalendarExporter.localAdapter != null) {
                    CalendarExporter.localAdapter.clear();
                }
                CalendarExporter.CalendarSets calendarSet =
                        CalendarExporter.loadCalendars(frg.getContext().getApplicationContext(), frg.selectedInterval);
                CalendarExporter.initAdapters(frg.getContext().getApplicationContext(), calendarSet);
                frg.calendarSpinner.setAdapter(CalendarExporter.localAdapter);
                frg.calendarSpinner.setSelection(frg.selectedCalendarIndex);
                break;
            }
        }
    }

    /**
     * Returns the text start - end using the formatter chosen by Current.dtfmt_index. Interval 0
     * spans the month of the date selected in MainActivity; any other interval takes its bounds
     * from CalendarExporter.buildDateRange.
     */
    static public String formatDateRange(CalendarExportFragment frg, int selectedInterval) {

        String detailsText = "";

        if (selectedInterval == 0) {

            // Only the month and year of this date matter, because both ends are moved to the
            // first and last day of its month.
            LocalDate nowDatePeriod = MainActivity.getSelectedDate();
            int month = nowDatePeriod.getMonthValue();
            int year = nowDatePeriod.getYear();

            // lengthOfMonth yields 28 to 31, so endDate is the last day of the month in every
            // case; a selected day in a 30-day month gives day 1 to day 30.
            LocalDate startDate = nowDatePeriod.withDayOfMonth(1);
            LocalDate endDate = nowDatePeriod.withDayOfMonth(nowDatePeriod.lengthOfMonth());

            String startDateString = startDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]);
            String endDateString = endDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]);

            detailsText = startDateString + " - " + endDateString;
        } else {
            DateRange dateRange = CalendarExporter.buildDateRange(selectedInterval);

            // Calendar.MONTH is zero-based while LocalDate.of expects 1 to 12, hence the +1; a
            // Calendar month of 0 becomes 1.
            LocalDate startDate = LocalDate.of(dateRange.startDate.get(Calendar.YEAR),
                    dateRange.startDate.get(Calendar.MONTH) + 1, dateRange.startDate.get(Calendar.DAY_OF_MONTH));
            LocalDate endDate = LocalDate.of(dateRange.endDate.get(Calendar.YEAR),
                    dateRange.endDate.get(Calendar.MONTH) + 1, dateRange.endDate.get(Calendar.DAY_OF_MONTH));

            String startDateString = startDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]);
            String endDateString = endDate.format(CalendarStyles.dateFormatters[Current.dtfmt_index]);

            detailsText = startDateString + " - " + endDateString;
        }

        return detailsText;
    }


    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(tag, ">    onCreate()");

        // The tab number is read here, before any view exists, because onViewCreated branches on
        // section.
        if (getArguments() != null) {
            section = getArguments().getInt("section_number");
            tag = "PlaceholderFragment" + "_" + section;
            Log.e(tag, ">    onCreate() tabNumber = " + section);
        }
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        Log.e(tag, ">    onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // rootView is kept for the findViewById lookups done later, including in the static
        // helpers.
        rootView = inflater.inflate(R.layout.fragment_export_calendar, container, false);
        return rootView;
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }


    /**
     * Fills the shared controls first (spinners, time, holiday dialog, moon-phase rows), then the
     * switch on section shows or hides layouts and attaches the listeners for that tab. timeText
     * and notifyText are assigned here before any of their click handlers or the dialog's Accept
     * handler can run.
     */
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.e(tag, ">    onViewCreated()");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Set default values on the UI elements
        int reminderDays = 1;
        // Stored as a string preference; a non-numeric value leaves reminderDays at 1, and the
        // value also serves as the notify spinner position.
        try {
            String reminderDaysString = prefs.getString("notifications_calendar_days_before", String.valueOf(1));
            reminderDays = Integer.parseInt(reminderDaysString);
        } catch (Exception e) {
            Log.e(tag, "Error in parsing: " + e.toString());
        }
        // Expected form is HH:MM; it is split on the colon further down.
        String timeString = prefs.getString("notifications_calendar_alarm_fire_time", "01:10");

        TextView tvExportDescription = (TextView) rootView.findViewById(R.id.tvExportDescription);
        intervalDetails = (TextView) rootView.findViewById(R.id.idExpInTimeIntervalDetails);
        LinearLayout layoutDevicesCalendars = (LinearLayout) rootView.findViewById(R.id.llDevicesCalendars);
        exportNameLayout = (LinearLayout) rootView.findViewById(R.id.llExportName);
        exportNameEdit = (EditText) rootView.findViewById(R.id.etExportName);
        exportButton = (Button) rootView.findViewById(R.id.btnExport);
        cleanButton = (Button) rootView.findViewById(R.id.btnClean);
        calendarSpinner = (Spinner) rootView.findViewById(R.id.spnDevicesCalendars);
        intervalSpinner = (Spinner) rootView.findViewById(R.id.idExpInTimeInterval);

        String[] intervals = getResources().getStringArray(R.array.exportTimeInterval);
        StyledSpinnerAdapter intervalAdapter = new StyledSpinnerAdapter(getContext(), Arrays.asList(intervals));
        intervalSpinner.setAdapter(intervalAdapter);

        String[] alarmMethods = getResources().getStringArray(R.array.exportAlarmMethod);
        Spinner alarmMethod = (Spinner) rootView.findViewById(R.id.idExpAlarmMethod);
        StyledSpinnerAdapter alarmAdapter = new StyledSpinnerAdapter(getContext(), Arrays.asList(alarmMethods));
        alarmMethod.setAdapter(alarmAdapter);

        String[] notifyList = getResources().getStringArray(R.array.notifications_calendar_list_titles);
        Spinner notifySpinner = (Spinner) rootView.findViewById(R.id.idExpNotify);
        StyledSpinnerAdapter notifyAdapter = new StyledSpinnerAdapter(getContext(), Arrays.asList(notifyList));
        notifySpinner.setAdapter(notifyAdapter);
        // false turns off the selection animation; the position equals the stored days count, so a
        // stored 3 selects the fourth entry.
        notifySpinner.setSelection(reminderDays, false); // Set appropriate position

        //
        // Holidays. Notify list box
        //
        holidayTitles = new String[] {
                getResources().getString(R.string.title_holiday_ekadashi),
                getResources().getString(R.string.title_holiday_type1),
                getResources().getString(R.string.title_holiday_type2),
                getResources().getString(R.string.title_holiday_type3),
                getResources().getString(R.string.title_holiday_type4)
        };
        // The first flag is always true; the other four come from holiday display preferences,
        // each defaulting to true when unset.
        holidayFlags = new boolean[] {
            true,
            prefs.getBoolean("holidays_show_first", true),
            prefs.getBoolean("holidays_show_second", true),
            prefs.getBoolean("holidays_show_third", true),
            prefs.getBoolean("holidays_show_fourth", true)
        }; // Set enabled title selected

        disabledText = getResources().getString(R.string.pref_description_ekadashi_notifications_DISABLED);
        // finalSelectedItems is the same array object as holidayFlags, so the dialog's checked
        // state and the field stay in step.
        final String[] finalTitles = holidayTitles;
        final boolean[] finalSelectedItems = holidayFlags;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogTheme);
        builder.setTitle(R.string.pref_top_notifications);
        builder.setCancelable(false);
        // Cancel only closes the dialog; flags already toggled stay in holidayFlags while
        // notifyText keeps its old text until the next Accept.
        builder.setNegativeButton(R.string.dict_cancel_, new CancelListener());
        builder.setPositiveButton(R.string.dict_accept_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Redraws the summary from the flags as they stand after the toggles.
                notifyText.setText(ExportActivity.formatBullets(holidayTitles, holidayFlags, disabledText));
            }
        });
        builder.setMultiChoiceItems(finalTitles, finalSelectedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which is the row index, matching the order of holidayTitles and holidayFlags.
                holidayFlags[which] = isChecked;
            }
        });

        dialog = builder.create();

        timeText = (TextView) rootView.findViewById(R.id.idExpSetTime);
        timeText.setGravity(Gravity.CENTER_VERTICAL);

        String[] hourSplit = timeString.split(":");

        // Time settings - hour and minutes
        try {
            // Without a colon the hour is parsed but hourSplit[1] throws, so minute keeps its
            // earlier field value, 0 on first use.
            hour = Integer.parseInt(hourSplit[0]);
            minute = Integer.parseInt(hourSplit[1]);
        } catch (Exception e) {
            Log.e(tag, "Error in parsing: " + e.toString());
        }

        // Out-of-range values fall back to 01:10, the same time as the preference default.
        if (hour < 0 || minute < 0 || hour > 24 || minute > 60) {
            hour = 1;
            minute = 10;
        }

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity theme is switched before the picker dialog is created.
                getActivity().setTheme(R.style.myTimePickerDialogTheme);
                // Opens at the current hour and minute and follows the device's 12 or 24 hour
                // setting; TimeListener writes the picked time back.
                new TimePickerDialog(getContext(), new TimeListener(), hour, minute,
                        DateFormat.is24HourFormat(getActivity())).show();
            }
        });

        TextView idExpSetTimeTitle = (TextView) rootView.findViewById(R.id.idExpSetTimeTitle);
        String title = getResources().getString(R.string.help_screen_set_time);
        // Capitalizes only the first letter: a title SET TIME becomes Set time, a single letter is
        // uppercased, and an empty title stays empty.
        title = (title.length() == 0) ? "" : (title.length() == 1) ? title.toUpperCase()
                : (title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase());
        String timeLabel = title + " (" + getResources().getString(R.string.hours)
                + " : " + getResources().getString(R.string.minutes) + ")  ";
        idExpSetTimeTitle.setText(timeLabel);

        // Shows the preference string as stored; only a picker change rewrites it through
        // TimeListener.
        timeText.setText(timeString);

        notifyText = (TextView) rootView.findViewById(R.id.idExpNotifyEvents);
        notifyText.setGravity(Gravity.CENTER_VERTICAL);

        notifyText.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View view) {
                                 dialog.show();
                             }
        });

        // Initial summary built from the preference-based flags.
        notifyText.setText(ExportActivity.formatBullets(holidayTitles, holidayFlags, disabledText));

        CheckBox withFullmoon = (CheckBox) rootView.findViewById(R.id.idExpWithPurnima);
        CheckBox withNewmoon = (CheckBox) rootView.findViewById(R.id.idExpWithAmavasya);
        int colorMainText = getResources().getColor(R.color.main_text_edit_color);
        withFullmoon.setButtonTintList(ColorStateList.valueOf(colorMainText));
        withNewmoon.setButtonTintList(ColorStateList.valueOf(colorMainText));

        TextView idExpWithPurnimaLocation = (TextView) rootView.findViewById(R.id.idExpWithPurnimaLocation);
        TextView idExpWithAmavasyaLocation = (TextView) rootView.findViewById(R.id.idExpWithAmavasyaLocation);
        // Both moon-phase rows show the current location name.
        idExpWithPurnimaLocation.setText(Current.location);
        idExpWithAmavasyaLocation.setText(Current.location);

        TextView tvExportPurnimaDesc = (TextView) rootView.findViewById(R.id.idExpWithPurnimaDesc);
        TextView tvExportAmavasyaDesc = (TextView) rootView.findViewById(R.id.idExpWithAmavasyaDesc);
        String bulletPoint = " \u2022 ";
        tvExportPurnimaDesc.setText(bulletPoint + getResources().getString(R.string.dict_purnima_));
        tvExportAmavasyaDesc.setText(bulletPoint + getResources().getString(R.string.dict_amavasya_));


        // Case 2 is the local calendar tab, case 1 the tab with sync buttons, and every other
        // section, including -1 and 3, becomes the clipboard CSV tab.
        switch (section) {
            case 2:
            {

                tvExportDescription.setText(R.string.calendar_export_local);   // Info
                exportNameLayout.setVisibility(View.VISIBLE);
                layoutDevicesCalendars.setVisibility(View.VISIBLE);

                // Spinner listeners also fire once for the initial selection; position then equals
                // selectedInterval, so that first call only fills intervalDetails and
                // exportSettings.
                intervalSpinner.setSelection(selectedInterval);
                intervalSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        // Set details
                        intervalDetails.setText(formatDateRange(CalendarExportFragment.this, position));
                        buildExportSettings(CalendarExportFragment.this);
                        if (position != selectedInterval) {
                            selectedInterval = position;

                            // loadCalendars takes the interval as input, so the list and clean
                            // button are rebuilt for the new range, but only once a calendar index
                            // is known.
                            if (selectedCalendarIndex != -1) {
                                refreshCalendarAdapter(CalendarExportFragment.this);
                                updateCleanButton(true);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // Selects the first local calendar when the list exists; otherwise the index stays
                // -1.
                if (CalendarExporter.localAdapter != null) {
                    Log.e(tag, "dataAdapterLocal != null");
                    // Select first is default
                    selectedCalendarIndex = 0;
                }
                calendarSpinner.setAdapter(CalendarExporter.localAdapter);
                calendarSpinner.setSelection(selectedCalendarIndex);
                // true reads the calendar from the spinner, so selectedCalendar matches the
                // initial selection before any listener call.
                updateCleanButton(true);
                calendarSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Any selection, even the same one, enables export; only a changed
                        // position replaces selectedCalendar and refreshes the clean button from
                        // it.
                        exportButton.setEnabled(true);

                        if (position != selectedCalendarIndex) {
                            selectedCalendarIndex = position;
                            selectedCalendar = (CalendarInfo) parent.getAdapter().getItem(position);
                            // false because selectedCalendar was just set from the adapter, so
                            // updateCleanButton need not read the spinner.
                            updateCleanButton(false);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // Settings are rebuilt at click time so the latest checkbox, spinner, time and
                // holiday values are exported.
                exportButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        buildExportSettings(CalendarExportFragment.this);
                        exportEvents(exportSettings);
                    }
                });
                break;
            }   //  ::  ************************* Local *************************
            case 1:
            {

                tvExportDescription.setText(R.string.calendar_export_cloud);    // Info
                exportNameLayout.setVisibility(View.GONE);
                layoutDevicesCalendars.setVisibility(View.VISIBLE);

                intervalSpinner.setSelection(selectedInterval);
                intervalSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        // Set details
                        intervalDetails.setText(formatDateRange(CalendarExportFragment.this, position));
                        buildExportSettings(CalendarExportFragment.this);
                        if (position != selectedInterval) {
                            selectedInterval = position;
                            // Unlike the local tab, this reloads on every interval change, even
                            // when no calendar has been chosen yet.
                            refreshCalendarAdapter(CalendarExportFragment.this);
                            updateCleanButton(true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // Update calendar list spinner
                ((LinearLayout) rootView.findViewById(R.id.llMain)).post(new Runnable() {
                         @Override
                         public void run() {
                             // Runs on the UI thread after the work already queued there, once the
                             // spinner is attached.
                             calendarSpinner.requestLayout();
                         }
                });

                // Without a calendar list export stays disabled, and the return also skips the
                // spinner listener, the export click handler and both sync buttons.
                if (CalendarExporter.otherAdapter == null) {
                    exportButton.setEnabled(false);
                    return;
                }

                calendarSpinner.setAdapter(CalendarExporter.otherAdapter);
                // selectedCalendarIndex may still be -1 here when no earlier selection was made.
                calendarSpinner.setSelection(selectedCalendarIndex);
                updateCleanButton(true);

                // Add an onItemSelectedListener to maintain current account/calendar
                calendarSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        exportButton.setEnabled(true);

                        if (position != selectedCalendarIndex) {
                            selectedCalendarIndex = position;
                            selectedCalendar = (CalendarInfo) parent.getAdapter().getItem(position);
                            updateCleanButton(false);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                exportButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Section 1 reaches the non-local branch of exportEvents, which exports
                        // into selectedCalendar as it stands.
                        buildExportSettings(CalendarExportFragment.this);
                        exportEvents(exportSettings);
                    }
                });

                // Additional cloud services - only Google
                LinearLayout syncCloudLayout = (LinearLayout) rootView.findViewById(R.id.llSynchronizeWithCloud);
                // Sync controls are made visible only on this tab.
                syncCloudLayout.setVisibility(View.VISIBLE);

                Button syncCloudAuto = (Button) rootView.findViewById(R.id.btnSynchronizeWithCloudAuto);
                syncCloudAuto.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View view) {
                        // Sync is requested at once and SyncRunnable runs on this fragment 100 ms
                        // later; the toast appears immediately without waiting for either.
                        requestCalendarSync();
                        new Handler().postDelayed(new SyncRunnable(CalendarExportFragment.this), 100L);
                        String message = getResources().getString(R.string.dict_done_);
                        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });

                Button btnSynchronizeWithCloudManual = (Button) rootView.findViewById(R.id.btnSynchronizeWithCloudManual);
                btnSynchronizeWithCloudManual.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Opens the system sync settings screen for a manual sync.
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_SYNC_SETTINGS);
                        getContext().startActivity(i);
                    }
                });
                break;
            }   //  ::  ************************* Google Calendars *************************
            default:
            {

                // Clipboard tab: no calendar chooser, name field or alarm method, as the output
                // goes to the clipboard as text.
                tvExportDescription.setText(R.string.calendar_export_clipboard);    // Info
                exportNameLayout.setVisibility(View.GONE);
                layoutDevicesCalendars.setVisibility(View.GONE);
                LinearLayout alarmMethodLayout = (LinearLayout) rootView.findViewById(R.id.llExportAlarmMethod);
                alarmMethodLayout.setVisibility(View.GONE);

                // Set listener
                exportButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        buildExportSettings(CalendarExportFragment.this);
                        exportEvents(exportSettings);
                    }
                });
                intervalSpinner.setSelection(selectedInterval);
                intervalSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        // Set details
                        intervalDetails.setText(formatDateRange(CalendarExportFragment.this, position));
                        buildExportSettings(CalendarExportFragment.this);
                        // Only stores the position; no calendar list is tied to this tab.
                        if (position != selectedInterval) {
                            selectedInterval = position;
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                break;
            }   //  ::  ************************* CSV *************************
        }
    }

    //
    // Refresh clean calendar button according current list
    // Pass here calendar from spinner OR update it from the current list
    //
    public final void updateCleanButton(boolean isCalendarSpinner) {
        // Shows the clean button only when the target calendar reports a propertyCount above 0,
        // and its click deletes the marked events in range. With true the calendar is read from
        // the spinner first; with false the current selectedCalendar is used. Section 3 leaves the
        // button as it is.
        if (section == 3) {
            return;
        }

        if (isCalendarSpinner) {
            selectedCalendar = (CalendarInfo) calendarSpinner.getSelectedItem();
        }

        // A null selection or a count of 0 or less hides the button and drops its listener, so no
        // earlier calendar can be cleaned through it.
        if (selectedCalendar == null || selectedCalendar.propertyCount <= 0) {
            cleanButton.setEnabled(false);
            cleanButton.setVisibility(View.GONE);
            cleanButton.setOnClickListener(null);
        } else {
            cleanButton.setEnabled(true);
            cleanButton.setVisibility(View.VISIBLE);

            cleanButton.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View view) {
                    // selectedCalendar is read at click time, so the deletion acts on whichever
                    // calendar is selected then.
                    Context ctx = getContext().getApplicationContext();
                    long calendarId = selectedCalendar.calendarId;

                    // Nothing in this handler turns the button back on; a later updateCleanButton
                    // call does.
                    cleanButton.setEnabled(false);

                    int eventCount = 0;

                    // Uses the interval chosen at click time, so only events inside the displayed
                    // range are candidates.
                    DateRange dtRange = CalendarExporter.buildDateRange(selectedInterval);

                    // The selection matches events of this calendar that start at or after the
                    // range start, end no later than one day (86400000 ms) past the range end, and
                    // are not marked deleted.
                    String[] eventProj = new String[] { CalendarContract.Events._ID };
                    // Day offsets are converted to milliseconds (86400000 ms per day)
                    String eventSelection = (new StringBuilder())
                            .append(CalendarContract.Events.CALENDAR_ID).append("=")
                                .append(Long.toString(calendarId))
                            .append(" AND (")
                                .append(CalendarContract.Events.DTSTART).append(">=")
                                .append(Long.toString(dtRange.startDate.getTimeInMillis()
                                        - (long)(dtRange.startJd * 8.64E07))).append(")")
                            .append(" AND (")
                                .append(CalendarContract.Events.DTEND).append("<=")
                                .append(Long.toString(dtRange.endDate.getTimeInMillis()
                                        - (long)(dtRange.endJd * 8.64E07) + 86400000L)).append(")")
                            .append(" AND (")
                                .append(CalendarContract.Events.DELETED).append("=0)")
                            .toString();
                    String[] eventSelectionArgs = null;

                    // No selection arguments are passed; the calendar id and bounds are embedded
                    // in the selection text.
                    Cursor cursorE = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI, eventProj,
                            eventSelection, eventSelectionArgs, null);

                    // A null or empty cursor skips deletion, and the toast then reports 0 events.
                    if (cursorE != null && cursorE.getCount() > 0) {

                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                        // These three strings form the marker that createEvents writes on every
                        // exported event; only events carrying it are removed.
                        String extendedProperties_type = getResources().getString(R.string.extended_properties_type);
                        String extendedProperties_name = getResources().getString(R.string.extended_properties_name);
                        String value = getResources().getString(R.string.acd_email_short);

                        cursorE.moveToFirst();
                        long eventId;
                        do {
                            eventId = cursorE.getLong(0);
                            String strEvent = CalendarContract.ExtendedProperties.EVENT_ID + "=" + eventId + " AND "
                                    + CalendarContract.ExtendedProperties.NAME + "='" + extendedProperties_type + ":" + extendedProperties_name + "' AND "
                                    + CalendarContract.ExtendedProperties.VALUE + "='" + value + "'";

                            Cursor cursorEP = ctx.getApplicationContext().getContentResolver().query(
                                    CalendarContract.ExtendedProperties.CONTENT_URI, CalendarExporter.extendedPropertiesProjection, strEvent, null, null);
                            if (cursorEP != null && cursorEP.getCount() > 0) {
                                // Exactly one marker row is required; zero or several rows leave
                                // the event in place and only log.
                                if (cursorEP.getCount() == 1) {
                                    eventCount++;
                                    // The event and its reminders are queued together and removed
                                    // in one batch after the scan.
                                    ops.add(ContentProviderOperation.newDelete(CalendarContract.Events.CONTENT_URI)
                                            .withSelection(CalendarContract.Events._ID + " =? ", new String[] {String.valueOf(eventId)}).build());
                                    ops.add(ContentProviderOperation.newDelete(CalendarContract.Reminders.CONTENT_URI)
                                            .withSelection(CalendarContract.Reminders.EVENT_ID + " =? ", new String[] {String.valueOf(eventId)}).build());
                                } else {
                                    Log.e(tag, "Error! Got " + cursorEP.getCount() + " results, expected 1.");
                                }
                            } else {
                                Log.e(tag, "Error! 'cursorEP' is empty!");
                            }

                            if(cursorEP != null && !cursorEP.isClosed() ) {
                                cursorEP.close();
                            }

                        } while(cursorE.moveToNext());

                        // applyBatch runs only when at least one event matched; failures are
                        // logged, and the toast below still reports eventCount as counted during
                        // the scan.
                        if (eventCount > 0 ) {
                            try {
                                ContentProviderResult[] results =
                                        ctx.getApplicationContext().getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
                                // results[0].count is the row count of the first queued delete
                                // only.
                                if (results != null && results.length != 0) {
                                    Log.e(tag, " ++++++++ ContentProviderResult COUNT=" + results[0].count);
                                } else {
                                    Log.e(tag, " ++++++++ ContentProviderResult COUNT IS NULL!!!");
                                }
                            } catch (RemoteException e) {
                                Log.e(tag, " ++++++++ ContentProviderResult RemoteException=" + e.toString());
                            } catch (OperationApplicationException e) {
                                Log.e(tag, " ++++++++ ContentProviderResult OperationApplicationException=" + e.toString());
                            }
                        }
                    }

                    if(cursorE != null && !cursorE.isClosed() ) {
                        cursorE.close();
                    }

                    String messagetoast = getResources().getString(R.string.dict_clean_) + " " + Integer.toString(eventCount)
                            + " " + getResources().getString(R.string.dict_events_) + ": " + getResources().getString(R.string.dict_okey_);
                    Toast toast = Toast.makeText(getContext(), messagetoast, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Same sync sequence as the auto-sync button, so the deletions are pushed to
                    // the account.
                    requestCalendarSync();
                    new Handler().postDelayed(new SyncRunnable(CalendarExportFragment.this), 100L);

                }   //  ** Clean Button Listener Method *
            });

        }
    }

    /**
     * Receives the picked time and writes it to hour, minute and timeText in HH:MM form.
     */
    public final class TimeListener implements TimePickerDialog.OnTimeSetListener {

        @Override
        public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {

            // The tag marks a picker whose time was already applied; a repeat call for the same
            // picker returns early.
            Object tag = timePicker.getTag();
            if (tag != null) {
                return;
            }

            timePicker.setTag("TAGGED");
            hour = hourOfDay;
            minute = minuteOfHour;
            timeText.setText(CommonUtils.padTwoDigits(hour) + ":" + CommonUtils.padTwoDigits(minute));
        }
    }


    /*
     ****************************** Exports **********************************************
    */
    public final void exportEvents(ExportSettings settings) {

        //Enter data to export
        if (section == 2) {
            // For section 2 a null text skips export; an empty name exports into the selected
            // calendar, and a new name becomes a CalendarInfo for a new local calendar unless a
            // calendar of that name owned by Current.appName is listed.
            if (exportNameEdit.getText() != null) {
                String nameLocalCalendar = exportNameEdit.getText().toString();
                if (nameLocalCalendar == null || nameLocalCalendar.isEmpty()) {
                    if (selectedCalendar == null) {
                        return;
                    } // else - will use last selected (field is disabled and empty now)
                } else {
                    boolean foundCalendar = false;
                    if (CalendarExporter.localAdapter != null) {
                        for (int i = 0, max = CalendarExporter.localAdapter.getCount(); i < max; i++) {
                            CalendarInfo localItem = CalendarExporter.localAdapter.getItem(i);
                            if (localItem.displayName.equals(nameLocalCalendar)) {
                                // A name counts as taken only when it belongs to a calendar whose
                                // owner account equals Current.appName, as set for new calendars below.
                                if (Current.appName.equals(localItem.ownerAccount)) {
                                    foundCalendar = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (foundCalendar) {
                        String message = getResources().getString(R.string.dict_calendar_)
                                + " '" + nameLocalCalendar + "' " + getResources().getString(R.string.dict_exists_);
                        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    // The new calendar takes the device's default time zone.
                    String timeZoneID = TimeZone.getDefault().getID();

                    ContentValues values = new ContentValues();
                    values.put(Calendars.NAME, nameLocalCalendar);
                    values.put(Calendars.CALENDAR_DISPLAY_NAME, nameLocalCalendar);
                    values.put(Calendars.OWNER_ACCOUNT, Current.appName);
                    values.put(Calendars.ACCOUNT_NAME, "Local Calendar");
                    // ACCOUNT_TYPE_LOCAL marks a calendar that is not tied to a synced account,
                    // and requestCalendarSync skips calendars of this type.
                    values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
                    values.put(CalendarContract.Calendars.VISIBLE, 1);
                    values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                    values.put(Calendars.CALENDAR_TIME_ZONE, timeZoneID);
                    values.put(Calendars.CALENDAR_ACCESS_LEVEL,
                            CalendarContract.CalendarEntity.CAL_ACCESS_OWNER);
                    values.put(Calendars.CALENDAR_COLOR, 0xffe55a0e);

                    // Replaces the selection with the description of the new calendar, carrying
                    // its ContentValues.
                    selectedCalendar = new CalendarInfo(nameLocalCalendar, timeZoneID, values);
                } // else  last selected

                if (selectedCalendar == null) {
                    return;
                }
                ExportTask exportTask = new ExportTask(selectedCalendar, settings);
                exportTask.execute(new String[0]);
            }
        } else {
            // Section 3 always gets a fresh CalendarInfo built from Current.appName; other
            // non-local sections pass selectedCalendar as it stands.
            if (section == 3) {
                selectedCalendar = new CalendarInfo(Current.appName); // neither export nor clean; not NULL
            }
            ExportTask exportTask = new ExportTask(selectedCalendar, settings);
            exportTask.execute(new String[0]);
        }
    }

    /**
     * Runs one export: the constructor builds the progress dialog and a CalendarExporter,
     * onPreExecute shows the dialog and sets up a CsvExporter for an unsaved calendar,
     * doInBackground calls createEvents, and onPostExecute reports the count and fills the
     * clipboard for CSV. Raw AsyncTask types are used, so parameters, progress values and the
     * result are cast by hand.
     */
    public final class ExportTask extends AsyncTask {

        public final CalendarInfo calendar;
        public final ExportSettings settings;
        public final CalendarExporter exporter;
        public ProgressDialog progressDialog;
        /**
         * Set only for CSV output; createEvents routes rows to it instead of the provider when
         * present.
         */
        public CsvExporter listener = null;

        public ExportTask(CalendarInfo calendar, ExportSettings settings) {
            this.calendar = calendar;
            this.settings = settings;

            // Starts indeterminate at progress 0; onProgressUpdate switches to a fixed maximum on
            // the first published count.
            progressDialog = new ProgressDialog(getContext(), R.style.MyProgressDialogTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_dialog_horizontal));
            progressDialog.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_dialog_horizontal));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);

            exporter = new CalendarExporter(calendar, settings, getContext().getApplicationContext());
        }


        @Override
        public final void onPreExecute() {
            Resources res = CalendarExportFragment.this.getResources();

            exportButton.setEnabled(false);

            // isSaved splits the two modes: a saved calendar gets its full details in the dialog,
            // any other calendar is exported as CSV through listener.
            if (calendar.isSaved()) {
                progressDialog.setMessage("Name = " + calendar.displayName
                        + "\nAccount = " + calendar.accountName
                        + "\nType = " + calendar.accountType
                        + "\nOwner = " + calendar.ownerAccount
                        + "\nTZ = " + calendar.calendarTimezone
                        + "\nID = " + calendar.calendarId);
            } else {
                progressDialog.setMessage("Name = " + calendar.displayName
                        + "\nAccount = " + calendar.accountName);
                listener = new CsvExporter(calendar);
            }

            progressDialog.setTitle(getResources().getString(R.string.dict_export_)
                    + " " + res.getString(R.string.dict_events_));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        public final Object doInBackground(Object[] params) {
            int eventCount = 0;
            try {
                eventCount = createEvents(exporter);
            } catch (Exception e) {
                Log.e(tag, "Exception in doInBackground " + e.toString());
                // -1 tells onPostExecute the export failed; for a saved calendar the toast then
                // shows -1 with the error text.
                eventCount = -1;
            }
            return eventCount;
        }


        @Override
        public final void onProgressUpdate(Object[] message) {
            // createEvents always publishes a single-element array holding the total count.
            Integer[] values = (Integer[]) message;
            super.onProgressUpdate(values);
            int value = values[0];
            // Progress still at 0 marks the first update: the bar becomes determinate with its
            // maximum set to the total. createEvents publishes once before its loop and once per
            // inserted event, so with 3 events this method runs 4 times.
            if (progressDialog.getProgress() == 0) {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(value);
            }
            if (progressDialog.getProgress() <= progressDialog.getMax()) {
                progressDialog.incrementProgressBy(1);
            }
        }


        @Override
        public final void onPostExecute(Object result) {

            // Result is the boxed int from doInBackground: the event count, or -1 on failure.
            int value = (int)result;
            try {
                if (calendar.isSaved()) {

                    // Reloads the calendar list after the inserts so the spinner shows the current
                    // provider state.
                    refreshCalendarAdapter(CalendarExportFragment.this);

                    //Update dropdown if calendar was changed
                    // Entered new name
                    if (exportNameEdit.getText() != null) {
                        // After a new local name was used, the field is cleared and hidden and the
                        // spinner jumps to the entry with the same calendarId, so later exports
                        // reuse that calendar.
                        if (section == 2) {

                            String nameLocalCalendar = exportNameEdit.getText().toString();
                            if (nameLocalCalendar != null && !nameLocalCalendar.isEmpty()) {
                                // Clear and disable field
                                exportNameEdit.setText("");
                                exportNameLayout.setVisibility(View.GONE);

                                //Select calendar in spinner
                                for (int i = 0, max = calendarSpinner.getCount(); i < max; i++) {
                                    CalendarInfo spinnerItem = (CalendarInfo) calendarSpinner.getItemAtPosition(i);
                                    if (spinnerItem.calendarId == calendar.calendarId) {
                                        calendarSpinner.setSelection( i);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Reads the spinner so the clean button reflects the reloaded entry.
                    updateCleanButton(true);
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                exportButton.setEnabled(true);
                // Cleared after dismissal; each export creates a new ExportTask with its own
                // dialog.
                progressDialog = null;

                String message;
                // For a saved calendar a count above 0 adds the OK word and 0 or -1 the error
                // word; CSV output always uses the success text.
                if (calendar.isSaved()) {
                    message = getResources().getString(R.string.dict_export_) + " " + Integer.toString(value) + " "
                            + getResources().getString(R.string.dict_events_) + (value > 0 ? (": " + getResources().getString(R.string.dict_okey_))
                            : (": " + getResources().getString(R.string.dict_error_)));
                } else {
                    message = getResources().getString(R.string.message_export_success1) + " " + Integer.toString(value) + " "
                            + getResources().getString(R.string.message_export_success2);
                }

                Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();


                // CSV text is copied only here, after all rows were added in the background.
                if (!calendar.isSaved()) {
                    ClipboardManager clipboard = (ClipboardManager)getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    String clipData = listener.toCsv();
                    ClipData clip = ClipData.newPlainText(Current.packageName + "_clip_label", clipData);
                    clipboard.setPrimaryClip(clip);
                }
            } catch (Exception e){
                Log.e(tag, "Exception in " + e.toString());
            }
        }

        /**
         * Collects candidate items per kind (fast days, the two moon-phase sets and four holiday
         * groups), each filtered to the DateRange of selectedInterval, then builds ContentValues
         * through the exporter. For a saved calendar without a CSV listener the events are
         * inserted one by one with reminders and a marker property, publishing progress as they
         * go.
         */
        public final int createEvents(CalendarExporter exporter) {
            int eventCount = 0;

            // Both ends are converted to LocalDate once, and the range checks for fast days and
            // groups 1 to 3 use them.
            DateRange dtRange = CalendarExporter.buildDateRange(selectedInterval);
            LocalDate exportDateBegin = CalendarUtils.calendarToLocalDate(dtRange.startDate);
            LocalDate exportDateEnd = CalendarUtils.calendarToLocalDate(dtRange.endDate);

            Set<Integer> ekadashiDays = new HashSet<>(); // Ekadashi
            Set<Integer> purnimaDays = new HashSet<>(); // Purnima
            Set<Integer> amavasyaDays = new HashSet<>(); // Amavasya

            // Settings for Ekadashi
            if (settings.isHolidaySelected(0)) {
                // Intervals 0 to 2 keep only fast days whose sunrise date falls in range; interval
                // 3 takes every index for the lunar year; any other interval leaves the set empty.
                switch (selectedInterval) {
                    case 0:
                    case 1:
                    case 2: {
                        ekadashiDays = new HashSet<>();
                        if (Current.fastEkadashiArray_ != null) {
                            // Two slots are scanned per masa in masaCount. Empty slots are
                            // skipped, and stored indices are 1-based, i + 1.
                            int ekadashisCount = Current.chandravarsha.masaCount * 2;
                            for (int i = 0; i < ekadashisCount; i++) {
                                if (Current.fastEkadashiArray_[i] != null) {
                                    int ekadashiIndex = i + 1;
                                    double jdSunrise = Current.fastEkadashiArray_[i].startArc.jdMidnight + Current.fastEkadashiArray_[i].startArc.riseSun;
                                    // The sunrise Julian day is shifted by adjustForDst with
                                    // the time-zone correction before it is converted to a
                                    // calendar date.
                                    double jdCorr = jdSunrise + com.teltavio.calendar.corelib.LunarCalendar.adjustForDst(Current.jdCorrectionTZ, jdSunrise);
                                    LocalDate eflDate = CalendarUtils.jdToLocalDate(jdCorr);
                                    if (CalendarUtils.isDateInRange(eflDate, exportDateBegin, exportDateEnd)) {
                                        ekadashiDays.add(ekadashiIndex);
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 3: {
                        ekadashiDays = new HashSet<>();
                        // This adds indices 1 through masaCount*2 inclusive. For example, 12
                        // months give 24 entries and 13 months give 26.
                        for (int i = 1,
                             s = Current.chandravarsha.masaCount * 2;
                             i <= s; i++) {
                            ekadashiDays.add(i);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            boolean purnima = settings.withPurnima;
            boolean amavasya = settings.withAmavasya;

            // Settings for Purnima and Amavasya
            if (purnima) {
                // The flag given here matches the one later passed to buildMasaEvent: true for the
                // Purnima set and false for the Amavasya set.
                purnimaDays = CalendarUtils.getMonthsInRange(true, exportDateBegin, exportDateEnd);
            }
            if (amavasya) {
                amavasyaDays = CalendarUtils.getMonthsInRange(false, exportDateBegin, exportDateEnd);
            }


            // Holidays selection
            ArrayList<Integer> e1Days = new ArrayList<>();
            ArrayList<Integer> e2Days = new ArrayList<>();
            ArrayList<Integer> e3Days = new ArrayList<>();
            ArrayList<Integer> e4Days = new ArrayList<>();

            // Bounds 14, 92 and 43 are the slots scanned in e1Array_, e2Array_ and e3Array_;
            // indices are stored 1-based as i + 1 and read back as [m - 1] below.
            if (settings.isHolidaySelected(1) && Single.e1Array_ != null) {
                for (int i = 0; i<14; i++) {
                    AbstractEvent holiday = Single.e1Array_[i];
                    // check if empty
                    if (holiday != null) {
                        // Null entries and null dates are skipped, so gaps in the array never
                        // reach the export lists.
                        LocalDate holidayDate = holiday.getSolarDate();
                        if (holidayDate != null) {
                            // Add only if it's in the export interval
                            if (CalendarUtils.isDateInRange(holidayDate, exportDateBegin, exportDateEnd)) {
                                e1Days.add(i + 1);
                            }
                        }
                    }
                }
            }
            if (settings.isHolidaySelected(2) && Single.e2Array_ != null) {
                for (int i = 0; i<92; i++) {
                    AbstractEvent holiday = Single.e2Array_[i];
                    // check if empty
                    if (holiday != null) {
                        LocalDate holidayDate = holiday.getSolarDate();
                        if (holidayDate != null) {
                            // Add only if it's in the export interval
                            if (CalendarUtils.isDateInRange(holidayDate, exportDateBegin, exportDateEnd)) {
                                e2Days.add(i + 1);
                            }
                        }
                    }
                }
            }
            if (settings.isHolidaySelected(3) && Single.e3Array_ != null) {
                for (int i = 0; i<43; i++) {
                    AbstractEvent holiday = Single.e3Array_[i];
                    // check if empty
                    if (holiday != null) {
                        LocalDate holidayDate = holiday.getSolarDate();
                        if (holidayDate != null) {
                            // Add only if it's in the export interval
                            if (CalendarUtils.isDateInRange(holidayDate, exportDateBegin, exportDateEnd)) {
                                e3Days.add(i + 1);
                            }
                        }
                    }
                }
            }
            // Initialize calendar for export
            ArrayList<ContentValues> contentValues = new ArrayList<>();
            // Fast days, moon phases and groups 1 to 3 use eventLocation; group 4 uses
            // eventLocationForMyEvents.
            String eventLocation = Util.getEventLocation(getContext().getApplicationContext());
            String eventLocationForMyEvents = Util.getEventLocationForMyEvents(getContext().getApplicationContext());

            //
            // Execute export
            //

            if (settings.isHolidaySelected(0) && !ekadashiDays.isEmpty()) {
                // Each fast index yields the fast event and, unless a CSV listener is set, a
                // second event built with true; 3 fast days give 6 events for a calendar and 3 CSV
                // rows.
                for (int day : ekadashiDays) {
                    ContentValues event;
                    // EKADASHI
                    event = exporter.buildFastEvent(false, eventLocation, day);
                    eventCount++;
                    // Routing used for every kind: with no listener the event is kept for
                    // insertion only when the calendar is saved, with a listener it becomes a CSV
                    // row; eventCount rises in both cases.
                    if (listener == null) {
                        if (calendar.isSaved()) {
                            contentValues.add(event);
                        }
                    } else {
                        listener.addRow(event);
                    }

                    // Also paran for export from Android SPINNER but NOT for clipboard
                    event = exporter.buildFastEvent(true, eventLocation, day);
                    if (listener == null) {
                        eventCount++;
                        if (calendar.isSaved()) {
                            contentValues.add(event);
                        } else {
                            listener.addRow(event);
                        }
                    }
                }
            }

            // Purnima
            if (purnima) {

                for (int day : purnimaDays) {

                    // A null result is neither counted nor exported.
                    ContentValues event = exporter.buildMasaEvent(day, true);
                    if (event != null) {
                        eventCount++;

                        if (listener == null) {
                            if (calendar.isSaved()) {
                                contentValues.add(event);
                            }
                        } else {
                            listener.addRow(event);
                        }
                    }

                }

            }

            // Amavasya
            if (amavasya) {

                for (int day : amavasyaDays) {

                    ContentValues event = exporter.buildMasaEvent(day, false);
                    if (event != null) {
                        eventCount++;

                        if (listener == null) {
                            if (calendar.isSaved()) {
                                contentValues.add(event);
                            }
                        } else {
                            listener.addRow(event);
                        }
                    }
                }

            }

            // Holidays e1

            if (settings.isHolidaySelected(1)) {
                int m;
                for (int i = 0; i<e1Days.size(); i++) {
                    m = e1Days.get(i);

                    // m was stored as i + 1, so m - 1 is the slot already checked for null above;
                    // its solar date is fetched again.
                    LocalDate holidayDate = Single.e1Array_[m - 1].getSolarDate();

                    if (holidayDate != null) {
                        ContentValues event = null;
                        // Group number 1 and the 1-based index m identify the holiday for the
                        // exporter.
                        event = exporter.buildHolidayEvent(holidayDate,m,1,eventLocation);
                        eventCount++;
                        if (listener == null) {
                            if (calendar.isSaved()) {
                                contentValues.add(event);
                            }
                        } else {
                            listener.addRow(event);
                        }
                    }
                }
            }

            // Holidays e2

            if (settings.isHolidaySelected(2)) {
                int m;
                for (int i = 0; i<e2Days.size(); i++) {
                    m = e2Days.get(i);

                    LocalDate holidayDate = Single.e2Array_[m - 1].getSolarDate();

                    if (holidayDate != null) {
                        ContentValues event = null;
                        event = exporter.buildHolidayEvent(holidayDate,m,2,eventLocation);
                        eventCount++;

                        if (listener == null) {
                            if (calendar.isSaved()) {
                                contentValues.add(event);
                            }
                        } else {
                            listener.addRow(event);
                        }
                    }
                }
            }

            // Holidays e3

            if (settings.isHolidaySelected(3)) {
                int m;
                for (int i = 0; i<e3Days.size(); i++) {
                    m = e3Days.get(i);

                    LocalDate holidayDate = Single.e3Array_[m - 1].getSolarDate();

                    if (holidayDate != null) {
                        ContentValues event = null;
                        event = exporter.buildHolidayEvent(holidayDate,m,3,eventLocation);
                        eventCount++;
                        if (listener == null) {
                            if (calendar.isSaved()) {
                                contentValues.add(event);
                            }
                        } else {
                            listener.addRow(event);
                        }
                    }
                }
            }

            // Holidays e4

            if (settings.isHolidaySelected(4) && Single.e4Array_ != null) {

                // Same range ends as exportDateBegin and exportDateEnd, converted again from
                // dtRange.
                LocalDate dateFrom = CalendarUtils.calendarToLocalDate(dtRange.startDate);
                LocalDate dateTo = CalendarUtils.calendarToLocalDate(dtRange.endDate);

                // Each visible row can hold several dates; every date in range becomes its own
                // event with index row + 1 and group 4.
                for (int row=0; row<Current.HOLIDAYS4_ARRAY_SIZE; row++) {

                    if (Single.e4Array_[row] != null && Single.e4Array_[row].isVisible()) {
                        for (LocalDate holidayDate : Single.e4Array_[row].getSolarDateArray()) {

                            if (holidayDate != null) {
                                // Check if it between date from and date to
                                if (CalendarUtils.isDateInRange(holidayDate, dateFrom, dateTo)) {
                                    ContentValues event = exporter.buildHolidayEvent(holidayDate,
                                            row + 1, 4, eventLocationForMyEvents);
                                    eventCount++;

                                    if (listener == null) {
                                        if (calendar.isSaved()) {
                                            contentValues.add(event);
                                        }
                                    } else {
                                        listener.addRow(event);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Create events in separate thread
            String extendedProperties_type = getResources().getString(R.string.extended_properties_type);
            // Marker written on each inserted event; the clean button deletes only events carrying
            // exactly one property with this name and value.
            String extendedProperties_name = getResources().getString(R.string.extended_properties_name);
            String value = getResources().getString(R.string.acd_email_short);

            // The insert path runs only for a saved calendar with no CSV listener and at least one
            // event; this first publishProgress sets the bar's maximum to the total.
            if (eventCount > 0 && listener == null && calendar.isSaved()) {
                // Publish
                publishProgress(new Integer[] {eventCount});

                for (ContentValues values : contentValues) {
                    Uri uri = getContext().getApplicationContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                    // The id is the last path segment of the returned event URI and ties the
                    // reminders and the marker to this event.
                    long eventID = Long.parseLong(uri.getLastPathSegment());

                    // -1 means the alarm spinner position had no mapping, so no reminders are
                    // written.
                    if (-1 != settings.alarmMethod) {
                        // Create alarm time and save to DB
                        for (int day = 0; day<=settings.reminderDays; day++) {
                            // The loop runs reminderDays + 1 times starting at 0 days:
                            // reminderDays 2 gives reminders 0, 1440 and 2880 minutes before the
                            // event.
                            ContentValues reminders = new ContentValues();
                            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
                            reminders.put(CalendarContract.Reminders.MINUTES, day*60*24);
                            reminders.put(CalendarContract.Reminders.METHOD, settings.alarmMethod); // 1 - CalendarContract.Reminders.METHOD_ALERT
                            getContext().getApplicationContext().getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminders);
                        }
                    }

                    // set hidden fields
                    ContentValues extPropValues = new ContentValues();
                    extPropValues.put(CalendarContract.ExtendedProperties.EVENT_ID, String.valueOf(eventID));
                    extPropValues.put(CalendarContract.ExtendedProperties.NAME,
                            extendedProperties_type + ":" + extendedProperties_name);
                    extPropValues.put(CalendarContract.ExtendedProperties.VALUE, value);

                    // The marker goes to the exporter's extendedPropertiesUri; the 200 ms pause
                    // follows every event, so 50 events take at least 10 seconds.
                    getContext().getApplicationContext().getContentResolver().insert(exporter.extendedPropertiesUri, extPropValues);
                    SystemClock.sleep(200);

                    ContentValues statusValues = new ContentValues();
                    statusValues.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
                    statusValues.put(CalendarContract.Events.SYNC_EVENTS, 1);
                    statusValues.put(CalendarContract.Events.DIRTY, 1);
                    getContext().getApplicationContext().getContentResolver().update(
                            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID),
                            values,
                            null,
                            null);

                    publishProgress(new Integer[] {eventCount});
                }

                // One sync request after all inserts.
                requestCalendarSync();
            } else {
                // With nothing inserted, the task still waits 400 ms before returning.
                SystemClock.sleep(400);
            }

            return eventCount;
        }

    }

    /*
     ****************************** Exports END **********************************************
    */

    public final void requestCalendarSync() {
        // Requests an expedited manual sync of the calendar authority for a Google-type account,
        // skipping local calendars. The account comes from selectedCalendar when its display name
        // equals its account name or the account name ends in a gmail address, otherwise the first
        // Google account on the device; with none, nothing is requested.
        Account account = null;

        if (selectedCalendar == null || !CalendarContract.ACCOUNT_TYPE_LOCAL.equals(selectedCalendar.accountType)) {

            if (selectedCalendar != null && !selectedCalendar.accountName.isEmpty()) {
                String displayName = selectedCalendar.displayName;
                String accountName = selectedCalendar.accountName;

                if (displayName.equals(accountName) || accountName.endsWith("@gmail.com")) {
                    account = new Account(accountName, "com.google");
                }
            }

            if (account == null) {
                AccountManager am = AccountManager.get(getActivity().getApplicationContext());
                Account[] accounts = am.getAccountsByType("com.google");

                if (accounts.length > 0) {
                    account = accounts[0];
                }
            }

            if (account != null) {
                Bundle args = new Bundle();
                args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

                ContentResolver.requestSync(account, CalendarContract.AUTHORITY, args);
            }
        }
    }


    /**
     * Immutable snapshot of export options taken by buildExportSettings; alarmMethod holds a
     * CalendarContract reminder method or -1, and reminderDays is the notify spinner position.
     */
    public final class ExportSettings {
        public final int alarmMethod;
        public final int reminderDays;
        public final boolean withPurnima;
        public final boolean withAmavasya;
        public final int hour;
        public final int minute;
        public final boolean[] holidayFlags;

        public ExportSettings(int alarmMethod, int reminderDays, boolean withPurnima, boolean withAmavasya,
                              int hour, int minute, boolean[] flags) {

            // Spinner positions 0, 1 and 2 map to default, alert and email reminders; any other
            // position, such as 3 or -1 from a spinner with no selection, becomes -1.
            switch(alarmMethod) {
                case 0: {
                    this.alarmMethod = CalendarContract.Reminders.METHOD_DEFAULT;
                    break;
                }
                case 1: {
                    this.alarmMethod = CalendarContract.Reminders.METHOD_ALERT;
                    break;
                }
                case 2: {
                    this.alarmMethod = CalendarContract.Reminders.METHOD_EMAIL;
                    break;
                }
                default :{
                    this.alarmMethod = -1;
                    break;
                }
            }

            this.reminderDays = reminderDays;
            this.withPurnima = withPurnima;
            this.withAmavasya = withAmavasya;
            this.hour = hour;
            this.minute = minute;

            // Copied so toggles in the holiday dialog after this point do not change settings
            // already handed to an ExportTask.
            this.holidayFlags = Arrays.copyOf(flags, flags.length);
        }

        /**
         * Out-of-range indices return false: with five flags, index 5 or -1 counts as unselected.
         */
        public final boolean isHolidaySelected(int idx) {

            if (idx >= 0 && idx < holidayFlags.length) {
                return holidayFlags[idx];
            } else {
                return false;
            }
        }
    }

}

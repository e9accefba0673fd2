/*
 * Checks the app's computed calendar against reference data stored as string-array resources, and
 * shows the mismatches on screen. Each of three buttons points the shared Current state at one
 * location and DST index. It then loops over gaurabda years 524 to 540, stores a new
 * CalendarPeriod in Current.chandravarsha, and calls buildTestReport. That method walks day by day
 * from the first pratipad and passes each day to checkDay, which compares sunrise, tithi name and
 * tithi start time. checkDay reads Current as global state, so the location and Current fields
 * must be set, and the period built, before any day is checked.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavio.calendar.gui.Panchanga;
import com.teltavio.corelib.Current;
import com.teltavio.corelib.MyLocationActivity;
import com.teltavio.corelib.CalendarPeriod;
import com.teltavio.corelib.SettingsHelper;
import com.mhuss.AstroLib.AstroDate;
import com.teltavio.calendar.corelib.CommonUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.util.Arrays;
import java.util.Locale;

public class TestActivity extends Activity {

    Button mayapurButton;
    Button melbourneButton;
    Button losAngelesButton;

    /**
     * Looks up an array resource by its name at run time, so the report can pick arrays by
     * location and year. getIdentifier returns 0 when no such array exists, and getStringArray
     * then throws Resources.NotFoundException.
     */
    private int getArrayId(String name) {
        return getResources().getIdentifier(name, "array", getPackageName());
    }

    /**
     * Static, so it is shared by every instance of the activity; onCreate assigns it each time the
     * activity is created.
     */
    static DateTimeFormatter dateFormatter;

    /**
     * Checks one civil day and returns "" when every check passes, or one newline-prefixed line
     * per failure. Sunrise and tithi times are "HH:mm" strings, read by fixed substrings 0-2 and
     * 3-5. The three tithi arrays must be parallel: one index gives the date, name and time of the
     * same entry. A name or time check that fails is also logged, and a date missing from the
     * reference list is only logged.
     */
    static String checkDay(String sunrise_reference, int Day, int Month, int Year, String[] calendar_tithi_dates, String[] calendar_tithi_names, String[] calendar_tithi_times, int location_dst_index)
    {
        String result = "";

        // Julian date of local midnight for the day, which the Panchanga is built from.
        double drise = AstroDate.jd(new AstroDate(Day, Month, Year, 0, 0, 0));
        Panchanga MyCalendar = new Panchanga(Year, Month, Day, drise, false, true);

        String sunrise = MyCalendar.getSunrise();
        // Exact text equality passes at once; only differing strings are parsed and compared with
        // a tolerance.
        if (!sunrise.equals(sunrise_reference)) {

            int hr_sunrise_reference = Integer.parseInt(sunrise_reference.substring(0, 2));
            int min_sunrise_reference = Integer.parseInt(sunrise_reference.substring(3, 5));
            // Both times are placed on the same fixed date with the same last argument, so their
            // Julian dates differ only by hour and minute.
            AstroDate dt_sunrise_reference = new AstroDate(1, 1, 2000, hr_sunrise_reference, min_sunrise_reference, 43200);

            int hr_sunrise_computed = Integer.parseInt(sunrise.substring(0, 2));
            int min_sunrise_computed = Integer.parseInt(sunrise.substring(3, 5));
            AstroDate dt_sunrise_computed = new AstroDate(1, 1, 2000, hr_sunrise_computed, min_sunrise_computed, 43200);

            double d1 = 0;
            double d2 = 0;
            // Subtracts the smaller from the larger, so diff is the absolute gap in days whichever
            // time is later.
            if (AstroDate.jd(dt_sunrise_computed) > AstroDate.jd(dt_sunrise_reference)) {
                d1 = AstroDate.jd(dt_sunrise_computed);
                d2 = AstroDate.jd(dt_sunrise_reference);
            } else {
                d1 = AstroDate.jd(dt_sunrise_reference);
                d2 = AstroDate.jd(dt_sunrise_computed);
            }

            double diff = d1 - d2;

            // 1/24/60 = 0.000694444444444444 = 1 min; allowed difference is 2 min 1 s
            if (diff > 0.0014004629629629627) {
                Log.e("TestActivity", ":::::::::::::::::::::::::::::::::::::::: sunrise FAILED for :  " + Day + "/" + Month + "/" + Year + "  - " + sunrise + " " + sunrise_reference);
                result = result + "\n sunrise FAILED: " + Day + "/" + Month + "/" + Year + "  - " + sunrise + " " + sunrise_reference;
            }
        }

        String Check_Date = "";
        // Formats as e.g. "5 Feb 2027" in English regardless of device locale, so it can match the
        // English dates in the reference arrays.
        Check_Date = LocalDate.of(Year, Month, Day).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
        int index = -1;
        // The length test plus the prefix test amount to exact equality. The first matching entry
        // wins, so a duplicate date later in the array is never checked.
        for (int l = 0; l < calendar_tithi_dates.length; l++) {
            if (
                    (calendar_tithi_dates[l].length() == Check_Date.length())
                            && (calendar_tithi_dates[l].substring(0, Check_Date.length()).equals(Check_Date))
            ) {
                index = l;
                break;
            }
        }

        if (index != -1) {
            String tithi_name_vaniquotes = calendar_tithi_names[index];
            String tithi_time_vaniquotes = calendar_tithi_times[index];

            boolean this_date_should_be_verbose = false;
            if ( Check_Date.equals("99 Feb 2027") ) {
                this_date_should_be_verbose = true;

                Log.e("TestActivity", "========================================= Current.chandravarsha.getChandraVarsha()=" + Current.chandravarsha.getChandraVarsha() );
                Log.e("TestActivity", "=========================================" );
                Log.e("TestActivity", "Local day = " + String.valueOf(Day) + ", mon = " + String.valueOf(Month) + ", year = " + String.valueOf(Year) );
                Log.e("TestActivity", "=========================================" );

                double d_fparyana;
                double d_fparyana_plus_one;

                if ( MyCalendar.gaurabda == Current.chandravarsha.getChandraVarsha() ) {

                    d_fparyana = Current.chandravarsha.getFirstPratipadForMasa(MyCalendar.getMasaNumber() + 0);
                    SettingsHelper.logJulianDate(d_fparyana, "Current.chandravarsha.getFirstPratipadForMasa+0  ");

                    d_fparyana_plus_one = Current.chandravarsha.getFirstPratipadForMasa(MyCalendar.getMasaNumber() + 1);
                    SettingsHelper.logJulianDate(d_fparyana_plus_one, "Current.chandravarsha.getFirstPratipadForMasa+1  ");

                }

                Log.e("TestActivity", "    TithiInt   = " + MyCalendar.getTithiInt() );
                Log.e("TestActivity", "    MasaNumber = " + MyCalendar.getMasaNumber() );
                Log.e("TestActivity", "    Gaurabda   = " + MyCalendar.getGaurabda() );

            }
            // A Panchanga whose gaurabda differs from the loaded period would be compared against
            // the wrong year's data. System.exit ends the whole app process with status 108, and
            // no report is shown.
            if ( MyCalendar.gaurabda != Current.chandravarsha.getChandraVarsha() ) {
                Log.e("TestActivity", "========================================================================================" );
                Log.e("TestActivity", "ERROR: panchanga.gaurabda != Current.chandravarsha.  EXIT." );
                Log.e("TestActivity", "========================================================================================" );

                System.exit(108);
            }
            String tithi_name_vcal = "";
            String tithi_time_vcal = "";

            // When a tithi starts on this day, name and time come straight from the Panchanga.
            // Otherwise the expected tithi and its masa are derived, and its start time is
            // computed from the period.
            if (MyCalendar.hasTithiStart(this_date_should_be_verbose, Current.chandravarsha, location_dst_index))
            {
                tithi_name_vcal = SettingsHelper.getTithiName(MyCalendar.getTithiInt());
                tithi_time_vcal = MyCalendar.getTithiStartTime(Current.chandravarsha);
            }
            else
            {
                // The masa from SettingsHelper falls back to the Panchanga's own masa when it lies
                // outside 1..getMasaCount().
                int tithi_index = SettingsHelper.getTithiIndex(MyCalendar.getTithiInt(), 1);
                int masa = SettingsHelper.getMasa(MyCalendar.getMasaNumber(), MyCalendar.getTithiInt(), tithi_index);
                if (masa < 1 || masa > Current.chandravarsha.getMasaCount())
                {
                    masa = MyCalendar.getMasaNumber();
                }

                // Extra Ekadashi in the last masa: the time is computed from the next period
                if ( MyCalendar.getTithiInt() == 29 && MyCalendar.getMasaNumber() == Current.chandravarsha.getMasaCount() ) {

                    // The last masa's extra tithi lies past the current period, so a period
                    // starting 2.5 days after CalendarPeriod.yearEndJd is built from the same
                    // Current settings. Its start plus the quarter-yama offset gives the time.
                    // This branch fills both strings, so the general computation below is skipped.
                    CalendarPeriod next_period = new CalendarPeriod(new AstroDate(CalendarPeriod.yearEndJd + 0.5 + 2), Current.tzCorrectionDays, Current.dstIndex, Current.prime_location_index);
                    double quarter_yama = next_period.getStartJd();
                    quarter_yama += CalendarPeriod.getQuarterYamaOffset(
                            Current.tzCorrectionDays,
                            quarter_yama,
                            location_dst_index,
                            next_period.getYear(),
                            this_date_should_be_verbose);
                    // The same half-day shift is applied at the general computation below before
                    // hour and minute are read.
                    quarter_yama += 0.5;

                    AstroDate d = new AstroDate(quarter_yama);

                    tithi_name_vcal = SettingsHelper.getTithiName(tithi_index);
                    tithi_time_vcal = CommonUtils.padTwoDigits(d.hour()) + ":" + CommonUtils.padTwoDigits(d.minute());

                } else if  (tithi_index == 0)
                {
                    // Midnight Julian date minus the time-zone correction; this goes the opposite
                    // way to the correction added below.
                    double sunrise_jd = (AstroDate.jd(new AstroDate(Day, Month, Year, 0, 0, 0)));
                    sunrise_jd -= CalendarPeriod.getTimeCorrection(Current.tzCorrectionDays, sunrise_jd);

                    // If the day falls before the first pratipad of the Panchanga's masa, that
                    // masa is kept instead of the one SettingsHelper derived.
                    if (sunrise_jd < Current.chandravarsha.getFirstPratipadForMasa(MyCalendar.getMasaNumber()))
                    {
                        masa = MyCalendar.getMasaNumber();
                    }
                }

                // Runs for every case except the last-masa branch, including the tithi_index == 0
                // case, whose masa may just have been replaced.
                if (tithi_name_vcal.isEmpty() || tithi_time_vcal.isEmpty())
                {
                    // otherwise compute the tithi start time from the masa and tithi index
                    double d = Current.chandravarsha.getTithiStartJd(masa, SettingsHelper.getTithiNumber(tithi_index));
                    d += CalendarPeriod.getTimeCorrection(Current.tzCorrectionDays, d);
                    d += 0.5;
                    AstroDate dtate_func = new AstroDate(d);
                    tithi_name_vcal = SettingsHelper.getTithiName(tithi_index);
                    tithi_time_vcal = CommonUtils.padTwoDigits(dtate_func.hour()) + ":" + CommonUtils.padTwoDigits(dtate_func.minute());
                }
            }

            // Names must match exactly; unlike the time, there is no tolerance.
            if (!tithi_name_vaniquotes.equals(tithi_name_vcal)) {
                Log.e("TestActivity", ":::::::::::::::::::::::::::::::::::::::: ERROR in Tithi name for " + Check_Date);
                Log.e("TestActivity", "::::::::::::::::::::::::::::::::::::::::  GCal says : " + tithi_name_vaniquotes + " starts at " + tithi_time_vaniquotes);
                Log.e("TestActivity", "::::::::::::::::::::::::::::::::::::::::  vCal says : " + tithi_name_vcal + " starts at " + tithi_time_vcal);
                result = result + "\n tithi name FAILED: " + Day + "/" + Month + "/" + Year + "  - " + tithi_name_vcal + " " + tithi_name_vaniquotes;
            }
            // Tithi start times use the same parse, order and 2 min 1 s tolerance as the sunrise
            // check.
            if (!tithi_time_vaniquotes.equals(tithi_time_vcal)) {

                int hr_sunrise_reference = Integer.parseInt(tithi_time_vaniquotes.substring(0, 2));
                int min_sunrise_reference = Integer.parseInt(tithi_time_vaniquotes.substring(3, 5));
                AstroDate dt_sunrise_reference = new AstroDate(1, 1, 2000, hr_sunrise_reference, min_sunrise_reference, 43200);

                int hr_sunrise_computed = Integer.parseInt(tithi_time_vcal.substring(0, 2));
                int min_sunrise_computed = Integer.parseInt(tithi_time_vcal.substring(3, 5));
                AstroDate dt_sunrise_computed = new AstroDate(1, 1, 2000, hr_sunrise_computed, min_sunrise_computed, 43200);

                double d1 = 0;
                double d2 = 0;
                if (AstroDate.jd(dt_sunrise_computed) > AstroDate.jd(dt_sunrise_reference)) {
                    d1 = AstroDate.jd(dt_sunrise_computed);
                    d2 = AstroDate.jd(dt_sunrise_reference);
                } else {
                    d1 = AstroDate.jd(dt_sunrise_reference);
                    d2 = AstroDate.jd(dt_sunrise_computed);
                }

                double diff = d1 - d2;

                // 1/24/60 = 0.000694444444444444 = 1 min; allowed difference is 2 min 1 s
                if (diff > 0.0014004629629629627) {

                    Log.e("TestActivity", ":::::::::::::::::::::::::::::::::::::::: time FAILED for :  " + Day + "/" + Month + "/" + Year + "  - " + tithi_time_vcal + " != " + tithi_time_vaniquotes);
                    result = result + "\n tithi time FAILED: " + Day + "/" + Month + "/" + Year + "  - " + tithi_time_vcal + " " + tithi_time_vaniquotes;
                    Log.e("TestActivity", ":::::::::::::::::::::::::::::::::::::::: ERROR in Tithi time for " + Check_Date);
                    Log.e("TestActivity", "::::::::::::::::::::::::::::::::::::::::  GCal says : " + tithi_name_vaniquotes + " starts at " + tithi_time_vaniquotes);
                    Log.e("TestActivity", "::::::::::::::::::::::::::::::::::::::::  vCal says : " + tithi_name_vcal + " starts at " + tithi_time_vcal);
                    Log.e("TestActivity", "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
                }
            }
        } else {
            // Only logged; a missing reference date adds nothing to the returned report.
            Log.e("TestActivity", ":::::::::::::::::::::::::::::::::::::::: NOT FOUND. Probably Kshaya tithi = " + Check_Date);
        }
        return result;
    }

    /**
     * Runs all seventeen years for Los Angeles with dstIndex 2, synchronously, then shows the
     * joined report. Current.dstIndex and prime_location_index are set before each CalendarPeriod
     * is built, since they are passed to its constructor.
     */
    private void runLosAngelesTest(Context context ) {

        TextView resultView = (TextView) findViewById(R.id.test_results);

        resultView.setText("");
        String report_str = "";

        MyLocationActivity.setLocationByName(context, "Los Angeles CA US");
        Current.dstIndex = 2;
        Current.prime_location_index = 0;
        Current.use_prime_location_for_my_events = false;
        Current.dtfmt_index = 5;
        Current.theme_index = 0;

        for (int gaurabda : Arrays.asList( 524, 525, 526, 527, 528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540 ) ) {

            // Start date from gaurabda + 1486; gaurabda 524 gives year 2010.
            AstroDate ad = new AstroDate(1, 9, gaurabda + 1486, 0);
            Current.chandravarsha = new CalendarPeriod(ad, Current.tzCorrectionDays, Current.dstIndex, Current.prime_location_index);
            Log.e("TestActivity", ":::::::::: Currently processed: Los Angeles CA US" + ",  " + Current.chandravarsha.getYear() + ",  Gaurabda=" + gaurabda + "" + "\n");
            // tzCorrectionDays is held in days; multiplying by 24 logs it in hours.
            Log.e("TestActivity", ":::::::::: Current.tzCorrectionDays = " + String.valueOf( Current.tzCorrectionDays * 24.0 ) );

            String sub_report_str = "";
            // The header is added even when the year has no failures, so the report always lists
            // every processed year.
            sub_report_str = "\n" + "======== Los Angeles CA US" + ",  " + Current.chandravarsha.getYear() + ",  Gaurabda=" + String.valueOf(gaurabda) + "" + "";
            sub_report_str = sub_report_str + buildTestReport(getResources(), "losangeles", Current.chandravarsha.getYear(), gaurabda, Current.dstIndex);
            report_str += sub_report_str;
        }

        resultView.setText(report_str);
    }

        /**
         * Same run as for Los Angeles, but for Mayapur with dstIndex 0 and resources under the
         * test id "mayapur".
         */
        private void runMayapurTest(Context context ) {

            TextView resultView = (TextView) findViewById(R.id.test_results);

            resultView.setText("");
            String report_str = "";

            MyLocationActivity.setLocationByName(context, "Mayapur IN");
            Current.dstIndex = 0;
            Current.prime_location_index = 0;
            Current.use_prime_location_for_my_events = false;
            Current.dtfmt_index = 5;
            Current.theme_index = 0;

            for (int gaurabda : Arrays.asList( 524, 525, 526, 527, 528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540 ) ) {

                AstroDate ad = new AstroDate(1, 9, gaurabda + 1486, 0);
                Current.chandravarsha = new CalendarPeriod(ad, Current.tzCorrectionDays, Current.dstIndex, Current.prime_location_index);
                Log.e("TestActivity", ":::::::::: Currently processed: Mayapur IN" + ",  " + Current.chandravarsha.getYear() + ",  Gaurabda=" + gaurabda + "" + "\n");
                Log.e("TestActivity", ":::::::::: Current.tzCorrectionDays = " + String.valueOf( Current.tzCorrectionDays * 24.0 ) );

                String sub_report_str = "";
                sub_report_str = "\n" + "======== Mayapur IN" + ",  " + Current.chandravarsha.getYear() + ",  Gaurabda=" + String.valueOf(gaurabda) + "" + "";
                sub_report_str = sub_report_str + buildTestReport(getResources(), "mayapur", Current.chandravarsha.getYear(), gaurabda, Current.dstIndex);
                report_str += sub_report_str;
            }

            resultView.setText(report_str);
    }

    /**
     * Same run for Melbourne with dstIndex 3 and test id "melburn". It also logs the start date's
     * Julian date for each year.
     */
    private void runMelbourneTest(Context context ) {

        TextView resultView = (TextView) findViewById(R.id.test_results);

        resultView.setText("");
        String report_str = "";

        MyLocationActivity.setLocationByName(context, "Melbourne V AU");
        Current.dstIndex = 3;
        Current.prime_location_index = 0;
        Current.use_prime_location_for_my_events = false;
        Current.dtfmt_index = 5;
        Current.theme_index = 0;

        for (int gaurabda : Arrays.asList( 524, 525, 526, 527, 528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540 ) ) {

            AstroDate ad = new AstroDate(1, 9, gaurabda + 1486, 0);
            SettingsHelper.logJulianDate(AstroDate.jd(ad), "ad: ");

            Current.chandravarsha = new CalendarPeriod(ad, Current.tzCorrectionDays, Current.dstIndex, Current.prime_location_index);
            Log.e("TestActivity", ":::::::::: Currently processed: Melbourne V AU" + ",  " + Current.chandravarsha.getYear() + ",  Gaurabda=" + gaurabda + "" + "\n");
            Log.e("TestActivity", ":::::::::: Current.tzCorrectionDays = " + String.valueOf( Current.tzCorrectionDays * 24.0 ) );

            String sub_report_str = "";
            sub_report_str = "\n" + "======== Melbourne V AU" + ",  " + Current.chandravarsha.getYear() + ",  Gaurabda=" + String.valueOf(gaurabda) + "" + "";
            // The test id must match the resource names exactly as spelled, or getArrayId returns
            // 0 and the lookup throws.
            sub_report_str = sub_report_str + buildTestReport(getResources(), "melburn", Current.chandravarsha.getYear(), gaurabda, Current.dstIndex);
            report_str += sub_report_str;
        }

        resultView.setText(report_str);
    }
    /**
     * Builds one year's report. It reads CalendarPeriod.firstPratipadJd after the caller has
     * stored the new period, and takes its first three values as year, month and day. It then
     * checks one day per entry of the sunrise array, so that array's length sets how many days are
     * checked. The tithi arrays are shared by all years of a location.
     */
    String buildTestReport (Resources resources, String testId, int year, int gaurabda, int dstIndex )
    {
        String Check_Date = "";
        double[] dExpectedVritaStart = SettingsHelper.julianToDateArray(CalendarPeriod.firstPratipadJd, 0, 0);
        LocalDate local_date_sunrise_first_pratipad = LocalDate.of((int) dExpectedVritaStart[0], (int) dExpectedVritaStart[1], (int) dExpectedVritaStart[2]);

        // Uses the device's default locale and only feeds the log line; checkDay does its own
        // English formatting for matching.
        DateTimeFormatter display_formatter = DateTimeFormatter.ofPattern("d MMM yyyy");
        Check_Date = local_date_sunrise_first_pratipad.format(display_formatter);
        Log.e("TestActivity", ":::::::::: Start time of the first pratipad = " + Check_Date );

        // With year 2010 and gaurabda 524 the key is "2010_524", giving the array
        // test_calendar_sunrise_mayapur_array_2010_524 for Mayapur.
        String key = String.valueOf(year) + "_" + String.valueOf(gaurabda);
        String[] parsed_print_sunrise_array = resources.getStringArray( getArrayId("test_calendar_sunrise_" + testId + "_array_" + key) );
        String[] parsed_vaniquotes_tithi_date_array = resources.getStringArray( getArrayId("test_calendar_tithi_" + testId + "_array_date") );
        String[] parsed_vaniquotes_tithi_name_array = resources.getStringArray( getArrayId("test_calendar_tithi_" + testId + "_array_name") );
        String[] parsed_vaniquotes_tithi_time_array = resources.getStringArray( getArrayId("test_calendar_tithi_" + testId + "_array_time") );

        String report_str = "";
        for (String reference_sunrise : parsed_print_sunrise_array) {
            report_str += checkDay(reference_sunrise, local_date_sunrise_first_pratipad.getDayOfMonth(), local_date_sunrise_first_pratipad.getMonthValue(), local_date_sunrise_first_pratipad.getYear(), parsed_vaniquotes_tithi_date_array, parsed_vaniquotes_tithi_name_array, parsed_vaniquotes_tithi_time_array, dstIndex);

            // Advances to the next civil day, so sunrise entry n is compared with the n-th day
            // after the first pratipad.
            local_date_sunrise_first_pratipad = local_date_sunrise_first_pratipad.plusDays(1);
        }

        return report_str;
    }

    /**
     * Must run after setContentView, because findViewById returns null before the layout is
     * inflated. The Melbourne run is bound to the view with id test_button_dnepr.
     */
    public void addListenerOnButton() {
        //Mayapur
        mayapurButton = (Button) findViewById(R.id.test_button_mayapur);
        mayapurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                runMayapurTest(getApplicationContext());
                // Shown only after the run returns, because the test runs synchronously inside the
                // click handler.
                showToast("Mayapur");
            }
        });
        //Dnepr
        melbourneButton = (Button) findViewById(R.id.test_button_dnepr);
        melbourneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                runMelbourneTest(getApplicationContext());
                showToast("Melbourne");
            }
        });
        //Los Angeles
        losAngelesButton = (Button) findViewById(R.id.test_button_losangeles);
        losAngelesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                runLosAngelesTest(getApplicationContext());
                showToast("Los Angeles");
            }
        });
    }

    /**
     * Short toast centred on screen, used to signal which location's run has finished.
     */
    void showToast(String text)
    {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the layout holding the buttons and test_results, which everything after this
        // line looks up.
        setContentView(R.layout.activity_test);

        addListenerOnButton();

        dateFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action, so the framework does no further
            // handling of it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logged at error level, like all messages here, so it shows under the default log filter.
        Log.e("TestActivity", "onDestroy ++++++++");
    }
}

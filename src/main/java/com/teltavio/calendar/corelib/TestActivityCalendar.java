/*
 * Checks the lunar calendar calculations against expected results held in string-array resources,
 * and shows the mismatches on screen. onStart shows a placeholder text, and onResume posts one
 * delayed job on a static Handler that does all the work. For each of three locations, the job
 * writes the location, a DST index and other settings into the shared Current state. It then
 * builds a LunarCalendar for each of 17 Gaurabda years and walks through its tithis in step with
 * the expected lines. A first pass compares computed tithi start and sunrise times, and a second
 * pass compares appointed tithi dates and a LunarDay panchanga result. Errors go to the log and
 * into one text that is set in the test_results view at the end; of the Current fields the job
 * changes, only CalculationsAlgorithmCelestial is restored.
 */
package com.teltavio.calendar.corelib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.R;
import com.mhuss.AstroLib.AstroDate;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test activity that compares the calculated tithi start times, sunrise times and appointed tithis
 * against reference data stored in string array resources.
 */
public class TestActivityCalendar extends Activity {

    /**
     * Loop counter of the location pass, running 0 to 2; because it is static, it keeps its last
     * value, 3, after the job ends.
     */
    public static int locationIndex;

    private static final long one_day_ms = Duration.ofDays(1L).toMillis();
    private final long one_day_ns = Duration.ofDays(1L).toNanos();

    /**
     * Static, so every instance shares one message queue, and onPause clears every pending post on
     * it, not just the ones from this instance.
     */
    public static final Handler handler = new Handler();

    /**
     * Appointed lines whose panchanga tithi-number mismatch is marked in the log as a known case.
     * The match is an exact comparison with the whole expected line, so each entry must have the
     * same text as the line in the resource. The mismatch is still added to the on-screen error
     * text.
     */
    public final List<String> documentedErrors = Arrays.asList(
            "22 Oct 2010 Purnima",    "11 Nov 2010 Sasti",
            "5 Aug 2022 Astami",      "21 Jan 2023 Caturdasi",
            "12 Mar 2010 Trayodasi",  "26 Jun 2021 Dvitiya",
            "18 Feb 2023 Trayodasi",  "28 Sep 2026 Tritiya",
            "19 Jul 2010 Navami",     "23 Sep 2015 Dasami",
            "29 Sep 2022 Caturthi"
    );

    /**
     * Position in the tithi start array. It is reset only per location, so the 17 years of one
     * location read a single array in order and each year starts where the previous one stopped.
     */
    public int tithiArrayIndex = 0;
    /**
     * Position in the appointed tithi array, reset per location in the same way, so the years
     * share one continuous array.
     */
    public int appointedArrayIndex = 0;


    /**
     * Only inflates the layout; onStart and the posted job both look up test_results in it, so the
     * layout must contain that view.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_calendar);

    }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        Log.e("TestActivityCalendar", "onDestroy ++++++++");
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public final void onPause() {
        super.onPause();
        Log.e("TestActivityCalendar", "onPause ++++++++");
        // A run that onResume posted and that has not started yet is dropped; the next onResume
        // posts it again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.e("TestActivityCalendar", "onPostCreate ++++++++");
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Log.e("TestActivityCalendar", "onRestart ++++++++");
    }

    /**
     * Every resume schedules a whole new run 500 ms later, so coming back to the activity repeats
     * the full comparison and replaces the shown text.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Log.e("TestActivityCalendar", "onResume ++++++++");

        // Lets the anonymous Runnable reach the index fields of this activity; it refers to the
        // same object as TestActivityCalendar.this.
        final TestActivityCalendar this_ = this;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Collects the whole report; each year adds a header line and then the error text
                // from both passes.
                String str1 = "";
                final Context context = getApplicationContext();
                TextView hello = findViewById(R.id.test_results);

                double[][] arrayTithiBegin = new double[3][6400];

                // With prime index 0, the sunrise code further down takes the location's own
                // latitude, longitude and jdCorrectionTZ, and it applies adjustForDst, because 0
                // is neither 1 nor 2 nor 3.
                Current.prime_location_index = 0;
                Current.use_prime_location_for_my_events = false;
                Current.dtfmt_index = 5;

                Current.theme_index = 0;

                // Keeps the computed sunrise as it is instead of replacing it with noon minus six
                // hours; the flag is read back from preferences when the job ends.
                Current.CalculationsAlgorithmCelestial = false;

                // Parallel arrays: index i gives the location name, its tithi start resource and
                // its appointed tithi resource.
                String[] locations    = { "Mayapur IN", "Los Angeles CA US", "Melbourne V AU" };
                String[] filenamesTithi = {
                        "test_calendar_tithi_start_mayapur_array_2010_2027",
                        "test_calendar_tithi_start_losangeles_array_2010_2027",
                        "test_calendar_tithi_start_melburn_array_2010_2027"
                };
                String[] filenamesAppointed = {
                        "test_calendar_appointed_tithi_mayapur_array_2010_2027",
                        "test_calendar_appointed_tithi_losangeles_array_2010_2027",
                        "test_calendar_appointed_tithi_melburn_array_2010_2027"
                };

                for (locationIndex = 0; locationIndex < 3; locationIndex++) {

                    // set location
                    MyLocationActivity.applyLocationByName(context, locations[locationIndex]);

                        // Each location gets its own DST index, which is passed to the
                        // LunarCalendar constructor below.
                        if (locationIndex == 0) {
                            Current.dstIndex = 0;
                        } else if (locationIndex == 1) {
                            Current.dstIndex = 2;
                        } else if (locationIndex == 2) {
                            Current.dstIndex = 3;
                        }

                    int resourceID;
                    String[] str_arr;
                    String[] str_arr_appointed;

                    // If no resource has this name, getIdentifier returns 0 and getStringArray
                    // then throws, which ends the whole job before any text is shown.
                    resourceID = getResources().getIdentifier(filenamesTithi[locationIndex], "array", getPackageName());
                    str_arr = getResources().getStringArray(resourceID);
                    // Reset per location, since each location has its own array.
                    this_.tithiArrayIndex = 0;

                    resourceID = getResources().getIdentifier(filenamesAppointed[locationIndex], "array", getPackageName());
                    str_arr_appointed = getResources().getStringArray(resourceID);
                    this_.appointedArrayIndex = 0;

                    str1 += "\n";

                    // Covers 17 years, Gaurabda 524 to 540 inclusive; adding 1486 gives the
                    // Gregorian year, so 524 gives 2010 and 540 gives 2026.
                    for (int Gaurabda = 524; Gaurabda <= 540; Gaurabda++) {

                        // The first arguments follow the same day, month, year order used for the
                        // parsed dates below.
                        AstroDate aDate = new AstroDate(1, 9, Gaurabda + 1486, 0);

                        // build calendar for a single year
                        Current.chandravarsha = new LunarCalendar(aDate, Current.jdCorrectionTZ, Current.dstIndex);

                        // Runs once for each year, after the calendar is built and before tithi
                        // names from the resource are turned into numbers.
                        CalendarUtils.loadLocalizedNames(context.getResources());
                        Log.e("TestActivityCalendar", ":::::::::: Currently processed: " + locations[locationIndex] + ",  " + Current.chandravarsha.getGregorianYear() + ",  Gaurabda=" + Gaurabda + "\n");
                        str1 += "\n======== " + locations[locationIndex] + ",  " + Current.chandravarsha.getGregorianYear() + ",  Gaurabda=" + String.valueOf(Gaurabda);

                        // A single-digit day is allowed, months are English abbreviations and the
                        // time uses the 24-hour clock; Locale.ENGLISH makes month parsing
                        // independent of the device language.
                        DateTimeFormatter dtFormatter = DateTimeFormatter.ofPattern("d MMM uuuu HH:mm", Locale.ENGLISH);
                        // The tithi start time is parsed against the date at the start of the
                        // line, the same date as the sunrise.
                        Pattern pattern = Pattern.compile("^(\\d+ \\w+ \\d+)\\s+(\\d+:\\d+) sunrise\\s+(\\d+:\\d+) (\\w+)");		// date, sunrise time, tithi start time, tithi name

                        // tithiNumber runs 1 to 30 across one masa; 1 to 15 go with KrishnaPaksha
                        // true and 16 to 30 with false.
                        int masaNumber, tithiNumber, tithiNumberArray = 0;
                        boolean KrishnaPaksha;

                        // initialize
                        int masaCount = Current.chandravarsha.masaCount;
                        // The walk starts at masa 1, tithi 1, with KrishnaPaksha true; from then
                        // on the flag flips exactly when tithiNumber becomes 16 or 1.
                        masaNumber = 1;
                        Masa masa = Current.chandravarsha.getMasa(masaNumber);
                        StringBuilder errorsText = new StringBuilder();
                        tithiNumber = 1;
                        KrishnaPaksha = true;

                        // tithi loop
                        do {

                            // fetch tithi details
                            String tithiLine;
                            // Reading past the end of the array throws
                            // ArrayIndexOutOfBoundsException, which is caught here and ends the
                            // tithi pass for this year. Since the index is not reset, the passes
                            // of any later years of this location also stop at once.
                            try {
                                tithiLine = str_arr[this_.tithiArrayIndex];
                            } catch (Exception ex)
                            {
                                Log.e("TestActivityCalendar", ":::::::::: Finished Processing ::::::::::::::::::::::::::::::::::::::::::::::::::::");
                                Log.e("TestActivityCalendar", ":::::::::: Exception = " + ex.toString());
                                Log.e("TestActivityCalendar", ":::::::::: Finished Processing ::::::::::::::::::::::::::::::::::::::::::::::::::::");
                                break;

                            }
                            String dateStr, sunriseTimeStr, tithiTimeStr, tithiStr;
                            // The result of find is not checked; a line that does not match makes
                            // group throw IllegalStateException, which nothing here catches.
                            Matcher m = pattern.matcher(tithiLine);
                            m.find();
                            dateStr         = m.group(1);
                            sunriseTimeStr  = m.group(2);
                            tithiTimeStr    = m.group(3);
                            tithiStr        = m.group(4);

                            // Sunrise from the expected data, as a Julian day in local time; it is
                            // compared with the computed local sunrise further down.
                            LocalDateTime dtGcalLocal = LocalDateTime.parse(dateStr + " " + sunriseTimeStr, dtFormatter);
                            AstroDate adGcalLT = new AstroDate(dtGcalLocal.getDayOfMonth(), dtGcalLocal.getMonthValue(), dtGcalLocal.getYear(), dtGcalLocal.getHour(), dtGcalLocal.getMinute(), dtGcalLocal.getSecond());
                            double jdSunrise = AstroDate.jd(adGcalLT);

                            LocalDateTime ldtTithiStartTimeLocal = LocalDateTime.parse(dateStr + " " + tithiTimeStr, dtFormatter);
                            AstroDate atTithiStartTimeLT = new AstroDate(ldtTithiStartTimeLocal.getDayOfMonth(), ldtTithiStartTimeLocal.getMonthValue(), ldtTithiStartTimeLocal.getYear(), ldtTithiStartTimeLocal.getHour(),
                                    ldtTithiStartTimeLocal.getMinute(), ldtTithiStartTimeLocal.getSecond());
                            // Expected tithi start as a Julian day in local time; it is compared
                            // with masa.getStartTimeOfTithiLT.
                            double jdTithiStartTimeLT = AstroDate.jd(atTithiStartTimeLT);

                            // The name gives a number within one paksha, which is raised by 15 in
                            // the second paksha; for example 3 becomes 18.
                            tithiNumberArray = CalendarUtils.tithiNameToNumber(tithiStr);

                            if (this_.tithiArrayIndex == -13) {
                                Log.e("TestActivityCalendar", "############################################################################################");
                                Log.e("TestActivityCalendar", ":::::::::: Info for array_tithi_524_540_index = " + this_.tithiArrayIndex);
                                Log.e("TestActivityCalendar", ":::::::::: <" + dateStr + "><" + tithiStr + "><" + tithiTimeStr + ">");
                                Log.e("TestActivityCalendar", ":::::::::::::::::::: " + ldtTithiStartTimeLocal.toString());
                                CalendarUtils.printDateTime("adLT", AstroDate.jd(atTithiStartTimeLT));
                                Log.e("TestActivityCalendar", "      adLT = " + AstroDate.jd(atTithiStartTimeLT));
                                Log.e("TestActivityCalendar", "julianDate = " + jdTithiStartTimeLT);
                                CalendarUtils.printDateTime("> Tithi Start Time julianDate =", jdTithiStartTimeLT);
                                Log.e("TestActivityCalendar", " masaNumber = " + masaNumber + " OLD tithiNumber = " + tithiNumber + " NEW tithiNumberArray = " + tithiNumberArray);
                            }

                            // calc tithiNumberArray
                            if (!KrishnaPaksha)
                                tithiNumberArray += 15;

                            // The expected data wins over the running counter, so a tithi that the
                            // expected data skips or repeats brings the counter back in step;
                            // masaNumber is changed only by adjustTithiMasa.
                            if (tithiNumber != tithiNumberArray)
                            tithiNumber = tithiNumberArray;

                            // update chandravarsha if needed
                            Current.chandravarsha.ensureTithi(masaNumber, tithiNumber);
                            // Fetched again after ensureTithi, because that call may update the
                            // calendar.
                            masa = Current.chandravarsha.getMasa(masaNumber);

                            // get JD of tithi start
                            int tithiIndex = tithiNumber - 1;
                            // getStartTimeOfTithiLT takes a zero-based index, so tithi 1 is index
                            // 0.
                            double jdTithiStart = masa.getStartTimeOfTithiLT(tithiIndex, false);
                            // This rounded value is the day base: the sunrise fractions are added
                            // to it, and it is the argument for computeSunData.
                            double jdTithiStartMidnight = CalendarUtils.roundToHalf(jdTithiStart);

                            // get sunrise LT
                            double jdSunriseMyLocalTime;

                            // This is 0 in this run because it is set at the start of the job, so
                            // the first branch below is taken.
                            int primeLocationIndex = Current.prime_location_index;
                            // This is 5.5 hours as a fraction of a day: 5.5 / 24 = 0.2291667. It
                            // keeps this value only when primeLocationIndex is 1, 2 or 3;
                            // otherwise adjustForDst replaces it below.
                            double jdCorrection = 5.5/24;
                            double latitude, longitude, tzCorrection;
                            if (primeLocationIndex != 1) {
                                // Double.parseDouble throws on text that is not a number, so the
                                // location applied above must leave numbers in these fields.
                                latitude = Double.parseDouble(Current.latitude);
                                longitude = Double.parseDouble(Current.longitude);
                                tzCorrection = Current.jdCorrectionTZ;
                            } else {
                                latitude = 23.424267;
                                longitude = 88.389694;
                                tzCorrection = 5.5/24;
                            }
                            // Built once for each tithi line and used for every sunrise and sunset
                            // attempt below.
                            astro.Coordinates coords = new astro.Coordinates(new astro.Angle(latitude), new astro.Angle(longitude));

                            // the rise time may be missing for the given day, try the days around it
                            astro.ArcBounds sunData = CalendarUtils.computeSunData(jdTithiStartMidnight, coords);
                            if (sunData.rise == -1.0) {
                                sunData = CalendarUtils.computeSunData(jdTithiStartMidnight + 1.0, coords);
                            }
                            if (sunData.rise == -1.0) {
                                sunData = CalendarUtils.computeSunData(jdTithiStartMidnight - 1.0, coords);
                            }
                            if (sunData.rise == -1.0) {
                                sunData = CalendarUtils.computeSunData(3.0 + jdTithiStartMidnight, coords);
                            }
                            if (sunData.rise == -1.0) {
                                sunData = CalendarUtils.computeSunData(jdTithiStartMidnight - 3.0, coords);
                            }
                            double sunrise = sunData.rise;
                            // Brings a rise past one day back into the range of a single day.
                            if (sunrise > 1.0) {
                                sunrise -= 1.0;
                            }
                            // If rise plus zone offset passes the end of the day, sunrise becomes
                            // sunrise minus one day. For example, 0.9 + 0.2291667 = 1.129 > 1, so
                            // sunrise becomes 0.9 - 1 = -0.1.
                            double sunriseShifted = sunrise + tzCorrection;
                            if (sunriseShifted > 1.0) {
                                sunrise = sunriseShifted - tzCorrection - 1.0;
                            }

                            // The fallback order matches the one for rise but is applied only to
                            // set. sunData may be replaced here; the rise value read earlier is
                            // already held in sunrise.
                            if (sunData.set == -1.0) {
                                sunData = CalendarUtils.computeSunData(jdTithiStartMidnight + 1.0, coords);
                                if (sunData.set == -1.0) {
                                    sunData = CalendarUtils.computeSunData(jdTithiStartMidnight - 1.0, coords);
                                    if (sunData.set == -1.0) {
                                        sunData = CalendarUtils.computeSunData(3.0 + jdTithiStartMidnight, coords);
                                        if (sunData.set == -1.0) {
                                            sunData = CalendarUtils.computeSunData(jdTithiStartMidnight - 3.0, coords);
                                        }
                                    }
                                }
                            }
                            // sunset is normalised in the same two steps as sunrise.
                            double sunset = sunData.set;
                            if (sunset > 1.0) {
                                sunset -= 1.0;
                            }
                            double sunsetShifted = sunset + tzCorrection;
                            if (sunsetShifted > 1.0) {
                                sunset = sunsetShifted - tzCorrection - 1.0;
                            }
                            // keep the second time after the first one
                            if (!(sunset > sunrise)) {
                                sunset += 1.0;
                            }

                            // midpoint of both times
                            double noon = (sunset + sunrise) / 2.0;
                            // In celestial mode sunrise is taken as a quarter day, six hours,
                            // before the midpoint; this run has it turned off.
                            if (Current.CalculationsAlgorithmCelestial) {
                                sunrise = noon - 0.25;
                            }

                            // With prime index 0 this branch is always taken here, and the fixed
                            // 5.5 hours are replaced by tzCorrection adjusted for DST at the
                            // moment of sunrise.
                            if (primeLocationIndex != 1 && primeLocationIndex != 2 && primeLocationIndex != 3) {
                                jdCorrection = LunarCalendar.adjustForDst(tzCorrection, jdTithiStartMidnight + sunrise);
                            }
                            // Local sunrise as a Julian day: day base, plus the sunrise fraction,
                            // plus the zone and DST correction.
                            jdSunriseMyLocalTime = jdTithiStartMidnight + sunrise + jdCorrection;

                            if (this_.tithiArrayIndex == -13) {
                                CalendarUtils.printDateTime("gCal julianDate LT", jdTithiStartTimeLT);
                                CalendarUtils.printDateTime("  julianDate My LT", jdTithiStart);
                                CalendarUtils.printDateTime("     sunrise My LT", jdSunriseMyLocalTime);
                                Log.e("TestActivityCalendar", "############################################################################################");
                            }

                            // compare results
                            double jdDiff = (jdTithiStart - jdTithiStartTimeLT);
                            // The difference is in days, and multiplying by 86400 gives the
                            // seconds that are logged. A positive value means the computed start
                            // is later than the expected one, and the tolerance is the same in
                            // both directions.
                            if (Math.abs(jdDiff) > 0.0020949074074074073)               // about 181 seconds
                            {
                                Log.e("TestActivityCalendar", "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: array_tithi_524_540_index = " + this_.tithiArrayIndex);
                                Log.e("TestActivityCalendar", "Error for tithiNumber = " + tithiNumber + ", masaNumber = " + masaNumber + "::::::::::::::::::::");
                                Log.e("TestActivityCalendar", " - '" + tithiLine + "', jdDiff in seconds = " + (jdDiff * 86400.0));

                                // Each tithi start mismatch adds exactly one line to the report.
                                errorsText.append("    - error for '").append(tithiLine).append("', jdDiff in seconds = ").append(jdDiff * 86400.0).append("\n");
                                String strGCalStart = CalendarUtils.printDateTime("*!*   TithiStart = ", jdTithiStartTimeLT);
                                String strMyStart = CalendarUtils.printDateTime("*!* TithiStartMy = ", jdTithiStart);
                                Log.e("TestActivityCalendar", "\t" + strGCalStart + " TithiStartStr \n");
                                Log.e("TestActivityCalendar", "\t" + strMyStart   + " TithiStartMyStr\n");
                                Log.e("TestActivityCalendar", "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: ");

                            }

                            double jdSunDiff = (jdSunriseMyLocalTime - jdSunrise);      // positive when the calculated sunrise is later
                            // The sunrise tolerance is tighter than the tithi start tolerance. A
                            // mismatch adds a header and four time lines, including both tithi
                            // starts for context.
                            if (Math.abs(jdSunDiff) > 0.0016782407407407406)            // about 145 seconds
                            {
                                Log.e("TestActivityCalendar", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                                Log.e("TestActivityCalendar", ":::::::::::::::::::::::::::::::::::::::::::::::::::::: array_tithi_524_540_index = " + this_.tithiArrayIndex);
                                String strGCalSunrise = CalendarUtils.printDateTime("\t  julianDateSunrise", jdSunrise);
                                String strMySunrise = CalendarUtils.printDateTime("\tjulianDateSunriseMy", jdSunriseMyLocalTime);
                                Log.e("TestActivityCalendar", "\tSunrise: Error for tithiNumber = " + tithiNumber + ", masaNumber = " + masaNumber + "::::::::::::::::::::");
                                Log.e("TestActivityCalendar", "\t = '" + tithiLine + "', jdDiff in seconds = " + (jdSunDiff * 86400.0));

                                String strGCalStart = CalendarUtils.printDateTime("*!*   TithiStart = ", jdTithiStartTimeLT);
                                String strMyStart = CalendarUtils.printDateTime("*!* TithiStartMy = ", jdTithiStart);

                                Log.e("TestActivityCalendar", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                                errorsText.append("\n" + "Sunrise time error for " + "'" + tithiLine + "':\n");
                                errorsText.append("\t" + strGCalSunrise + " SunriseStr\n");
                                errorsText.append("\t" + strMySunrise   + " SunriseMyStr\n");

                                errorsText.append("\t" + strGCalStart + " TithiStartStr \n");
                                errorsText.append("\t" + strMyStart   + " TithiStartMyStr\n");
                            }

                            // advance tithi
                            tithiNumber++;
                            // Wraps after the last tithi of a masa, so 30 + 1 = 31 becomes 1.
                            if (tithiNumber > 30)
                                tithiNumber -= 30;
                            if (tithiNumber < 1)
                                tithiNumber += 30;

                            // switch paksha
                            if (tithiNumber == 16 || tithiNumber == 1)
                                KrishnaPaksha = !KrishnaPaksha;

                            // adjust masa
                            masaNumber = CalendarUtils.adjustTithiMasa(masaNumber, tithiIndex, tithiNumber - 1);

                            // Advanced once for each line read, whether the line matched or not,
                            // so this index counts the lines used across all years.
                            this_.tithiArrayIndex++;

                            // Leaving the last masa ends this year; the index already points at
                            // the next line, and the next year's calendar starts from there.
                            if (masaNumber > masaCount)
                                break;
                            Current.chandravarsha.getMasa(masaNumber);

                        } while (true);

                        // Tithi pass errors come before the appointed pass errors in the report.
                        str1 += errorsText;

                        // appointed tithis
                        errorsText = new StringBuilder();

                        DateTimeFormatter dtFormatter2 = DateTimeFormatter.ofPattern("d MMM uuuu HH:mm", Locale.ENGLISH);
                        // An appointed line has only a date and a tithi name; " 00:00" is added
                        // below so the same date-time pattern can parse it as local midnight.
                        pattern = Pattern.compile("^(\\d+ \\w+ \\d+)\\s+(\\w+)");		// date, tithi name

                        // The second pass walks the same calendar again from masa 1, tithi 1, in
                        // the first paksha.
                        masaCount = Current.chandravarsha.masaCount;
                        KrishnaPaksha = true;
                        masaNumber = 1;
                        masa = Current.chandravarsha.getMasa(masaNumber);
                        tithiNumber = 1;

                        // tithi loop
                        do {

                            // fetch tithi details
                            String appointedTithiLine;
                            // The same end-of-array handling as in the tithi pass.
                            try {
                                appointedTithiLine = str_arr_appointed[this_.appointedArrayIndex];
                            } catch (Exception ex)
                            {
                                Log.e("TestActivityCalendar", ":::::::::: Finished Processing ::::::::::::::::::::::::::::::::::::::::::::::::::::");
                                Log.e("TestActivityCalendar", ":::::::::: Exception = " + ex.toString());
                                Log.e("TestActivityCalendar", ":::::::::: Finished Processing ::::::::::::::::::::::::::::::::::::::::::::::::::::");
                                break;

                            }
                            String dateGcalStr, tithiGcalStr;
                            Matcher m = pattern.matcher(appointedTithiLine);
                            m.find();
                            dateGcalStr  = m.group(1) + " 00:00";
                            tithiGcalStr = m.group(2);

                            LocalDateTime dtDateGcalStr = LocalDateTime.parse(dateGcalStr, dtFormatter2);
                            AstroDate adGcalLT = new AstroDate(dtDateGcalStr.getDayOfMonth(), dtDateGcalStr.getMonthValue(), dtDateGcalStr.getYear(),
                                    dtDateGcalStr.getHour(), dtDateGcalStr.getMinute(), dtDateGcalStr.getSecond());
                            // Local midnight of the expected appointed date, as a Julian day.
                            double jdGcalLT = AstroDate.jd(adGcalLT);

                            // calc tithiNumberGcal
                            int tithiNumberGcal = CalendarUtils.tithiNameToNumber(tithiGcalStr);

                            if (this_.appointedArrayIndex >= 994736 && this_.appointedArrayIndex <= 4738) {
                                Log.e("TestActivityCalendar", "############################################################################################");
                                Log.e("TestActivityCalendar", ":::::::::: Info for array_appointed_tithi_524_540_index = " + this_.appointedArrayIndex);
                                Log.e("TestActivityCalendar", ":::::::::: <" + dateGcalStr + "><" + tithiGcalStr + ">");
                                CalendarUtils.printDateTime("adGcalLT", AstroDate.jd(adGcalLT));
                                Log.e("TestActivityCalendar", "        adGcalLT = " + AstroDate.jd(adGcalLT));
                                Log.e("TestActivityCalendar", "KrishnaPaksha=" + KrishnaPaksha + " masaNumber = " + masaNumber + " OLD tithiNumber = " + tithiNumber
                                        + " NEW tithiNumberArray = " + tithiNumberGcal);
                            }

                            // Brings the counter and the expected number in line when the expected
                            // data crosses a paksha or masa border. In the second paksha: expected
                            // 15 at counter 16 steps back to 15; expected 1 at counter 30 moves on
                            // to the next masa; otherwise the number is raised by 15, so counter
                            // 20 with expected 5 gives 20.
                            if (!KrishnaPaksha) {
                                if ((tithiNumber == 16) && (tithiNumberGcal == 15)) {
                                    // adjust to the previous one
                                    tithiNumber = 15;
                                    tithiNumberGcal = 15;
                                    KrishnaPaksha = true;
                                } else if ((tithiNumber == 30) && (tithiNumberGcal == 1)) {
                                    // move on to the next masa
                                    tithiNumber = 1;
                                    tithiNumberGcal = 1;
                                    KrishnaPaksha = true;

                                    masaNumber++;
                                    // Ends this year's appointed pass without checking the line;
                                    // the index is not advanced, so the next year reads the same
                                    // line again.
                                    if (masaNumber > masaCount)
                                        break;
                                    masa = Current.chandravarsha.getMasa(masaNumber);
                                } else {
                                    // increase by 15
                                    tithiNumberGcal += 15;
                                }
                            } else {
                                // In the first paksha, expected 15 at counter 1 is read as tithi
                                // 30 of the previous masa, and expected 1 at counter 15 is read as
                                // tithi 16; other values are used as they are.
                                if ((tithiNumber == 1) && (tithiNumberGcal == 15)) {
                                    // go back to the previous masa
                                    masaNumber--;
                                    masa = Current.chandravarsha.getMasa(masaNumber);
                                    tithiNumber = 30;
                                    tithiNumberGcal = 30;
                                    KrishnaPaksha = false;
                                } else if ((tithiNumber == 15) && (tithiNumberGcal == 1)) {
                                    tithiNumber = 16;
                                    tithiNumberGcal = 16;
                                    KrishnaPaksha = false;
                                }
                            }

                            // As in the first pass, the expected number replaces the counter.
                            if (tithiNumber != tithiNumberGcal)
                                tithiNumber = tithiNumberGcal;

                            // get JD date of appointed tithi sunrise
                            int tithiIndex = tithiNumber - 1;
                            // The result is a time; it is rounded to a day base below so that it
                            // can be compared with the expected midnight.
                            double jdAppointedTithiSunrise = masa.getAppointedTithiSunriseLT(tithiIndex, false);
                            double jdMidnightAppointedTithiLT = CalendarUtils.roundToHalf(jdAppointedTithiSunrise);

                            if (this_.appointedArrayIndex >= 994736 && this_.appointedArrayIndex <= 4738) {
                                CalendarUtils.printDateTime("          jdGcalMidnightLT", jdGcalLT);
                                CalendarUtils.printDateTime("jdMidnightAppointedTithiLT", jdMidnightAppointedTithiLT);
                                CalendarUtils.printDateTime("        jdAppointedTithiLT", jdAppointedTithiSunrise);
                                Log.e("TestActivityCalendar", "          jdGcalMidnightLT = " + jdGcalLT);
                                Log.e("TestActivityCalendar", "jdMidnightAppointedTithiLT = " + jdMidnightAppointedTithiLT);
                                Log.e("TestActivityCalendar", "        jdAppointedTithiLT = " + jdAppointedTithiSunrise);
                            }

                            // compare results
                            double jdDiff = (jdGcalLT - jdMidnightAppointedTithiLT);
                            short tithiError = 0;
                            // tithiError is 0 when the days match, 1 for a mismatch, and 2 for a
                            // type 2 tithi that matches neither its own day nor the next day. A
                            // type 2 tithi whose expected date is exactly one day later counts as
                            // a match.
                            if (Math.abs(jdDiff) > 0.0020949074074074073) {
                                tithiError = 1;
                                Masa masaAppointed = masa;
                                int vriddhiDid = masaAppointed.getTypeOfGivenTithiInt(tithiIndex, false);
                                if (vriddhiDid == 2) {
                                    // a vriddhi tithi may also be appointed on the next day
                                    double jdDiffAltTithi = Math.abs(jdGcalLT - (jdMidnightAppointedTithiLT + 1.0));
                                    if (jdDiffAltTithi > 0.0020949074074074073) {
                                        tithiError = 2;
                                    } else {
                                        tithiError = 0;
                                    }
                                }
                            }

                            if (tithiError > 0) {
                                Log.e("TestActivityCalendar", "Appointed Tithi Error for tithiNumber = " + tithiNumber + ", masaNumber = " + masaNumber + " KrishnaPaksha=" + KrishnaPaksha + " array_appointed_tithi_524_540_index="
                                        + this_.appointedArrayIndex + " ::::::::::::::::::::");
                                if (tithiError == 2)
                                    Log.e("TestActivityCalendar", "Appointed Tithi Error with Vriddhi tithi.");
                                Log.e("TestActivityCalendar", " - '" + appointedTithiLine + "', jdDiff in seconds = " + (jdDiff * 86400.0));

                                // Codes 1 and 2 add the same line to the report; only the log
                                // tells them apart.
                                errorsText.append("    - error for '").append(appointedTithiLine).append("', jdDiff in seconds = ").append(jdDiff * 86400.0).append("\n");
                                CalendarUtils.printDateTime("          jdGcalMidnightLT", jdGcalLT);
                                CalendarUtils.printDateTime("jdMidnightAppointedTithiLT", jdMidnightAppointedTithiLT);
                                Log.e("TestActivityCalendar", ".");
                            }

                            if (this_.appointedArrayIndex >= 994736 && this_.appointedArrayIndex <= 4738)
                                Log.e("TestActivityCalendar", "############################################################################################");

                            // compare panchanga results
                            if (this_.appointedArrayIndex != -18) {
                                // The panchanga for the expected date is compared on paksha, on
                                // zero-based tithi index against tithiIndex, and on masa. Each
                                // mismatch adds its own report line.
                                LunarDay pan = new LunarDay(dtDateGcalStr.getYear(), dtDateGcalStr.getMonthValue(), true, dtDateGcalStr.getDayOfMonth());
                                if (pan.isKrishnaPaksha != KrishnaPaksha) {
                                    Log.e("TestActivityCalendar", "Panchanga KrishnaPaksha Error for tithiNumber = " + tithiNumber + ", masaNumber = " + masaNumber + " KrishnaPaksha=" + KrishnaPaksha + " array_appointed_tithi_524_540_index="
                                            + this_.appointedArrayIndex + " ::::::::::::::::::::");
                                    Log.e("TestActivityCalendar", " - '" + appointedTithiLine + "'");
                                    errorsText.append("Panchanga KrishnaPaksha for '").append(appointedTithiLine).append("'\n");
                                }
                                if (pan.tithiIndex != tithiIndex) {            // Panchanga tithi starts with 0
                                    Log.e("TestActivityCalendar", "Panchanga tithiNumber Error for tithiNumber = " + tithiNumber + ", masaNumber = " + masaNumber + " KrishnaPaksha=" + KrishnaPaksha + " array_appointed_tithi_524_540_index="
                                            + this_.appointedArrayIndex + " ::::::::::::::::::::");
                                    Log.e("TestActivityCalendar", " - '" + appointedTithiLine + "'" + ", Panchanga tithiNumber = " + (pan.tithiIndex + 1));

                                    errorsText.append("Panchanga tithiNumber Error for '").append(appointedTithiLine).append("'\n");

                                    // This only adds a log marker; the report line above has
                                    // already been added.
                                    if (this_.documentedErrors.contains(appointedTithiLine))
                                        Log.e("TestActivityCalendar", "************************!!!!!!!!!!!!!!!!!!!!!!!!!!! THIS IS DOCUMENTED ERROR !!!!!!!!!!!!!!!!!!!!!!!!!!!************************");

                                }
                                if (pan.masaNumber != masaNumber) {
                                    Log.e("TestActivityCalendar", "Panchanga masaNumber Error for tithiNumber = " + tithiNumber + ", masaNumber = " + masaNumber + " KrishnaPaksha=" + KrishnaPaksha + " array_appointed_tithi_524_540_index="
                                            + this_.appointedArrayIndex + " ::::::::::::::::::::");
                                    Log.e("TestActivityCalendar", " - '" + appointedTithiLine + "'");
                                    errorsText.append("Panchanga masaNumber Error for '").append(appointedTithiLine).append("'\n");
                                }

                                // advance tithi
                                tithiNumber++;
                                if (tithiNumber > 30)
                                    tithiNumber -= 30;
                                if (tithiNumber < 1)
                                    tithiNumber += 30;

                                // switch paksha
                                if (tithiNumber == 16 || tithiNumber == 1)
                                    KrishnaPaksha = !KrishnaPaksha;

                                // The new masa number depends on the old and the new zero-based
                                // tithi index, so it must be computed after the counter has moved
                                // on.
                                masaNumber = CalendarUtils.adjustTithiMasa(masaNumber, tithiIndex, tithiNumber - 1);

                                // Advanced before the masa check, so after the year's last masa
                                // the next year starts at the following line.
                                this_.appointedArrayIndex++;

                                // The walk goes on only while masaNumber stays within this year's
                                // masas; otherwise control falls through to the break below.
                                if (masaNumber <= masaCount) {
                                    masa = Current.chandravarsha.getMasa(masaNumber);
                                    continue;
                                }
                            }
                            break;

                        } while (true);

                        // Added once per year, after that year's tithi pass errors.
                        str1 += errorsText;

                    }

                }

                // Only this flag is restored. Prime location, date format, theme, DST index and
                // the applied location keep the values the job set.
                Current.CalculationsAlgorithmCelestial = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calculations_algorithm_horizon_celestial", false);

                // This single setText replaces the placeholder text from onStart once all three
                // locations are done.
                hello.setText(str1);

            }
        }, 500);
    }


    /**
     * Runs before onResume, so the placeholder is visible until the delayed job finishes.
     */
    @Override
    public final void onStart(){
        super.onStart();
        Log.e("TestActivityCalendar", "onStart ++++++++");

        TextView hello = findViewById(R.id.test_results);
        hello.setText("Tests started...");

        return;
    }

}

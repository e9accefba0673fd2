/*
 * Runs a regression check of the Ekadashi calculations inside an Android activity and shows the
 * mismatches as text. onResume queues one runnable that walks three locations and the years 2010
 * to 2026. For each year it builds the lunar year twice, once with prime_location_index 1 and once
 * with 0, writing into the shared static Current fields before each call to buildReport.
 * buildReport picks three string-array resources by year, location and that flag, and compares
 * each entry with the date, sunrise and parana window of the matching EkadashiFast. Date
 * differences and times outside the tolerance are collected, and the joined report replaces the
 * TextView text when the run ends.
 */
package com.teltavio.calendar.corelib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.R;
import com.mhuss.AstroLib.AstroDate;

import java.time.format.DateTimeFormatter;

/**
 *  Compares the calculated Ekadashi dates, sunrise and parana times
 *  against reference arrays for several locations and years.
 */

public class TestActivityEkadashi extends Activity
{
    /**
     * Static, so every instance of the activity shares it; removeCallbacksAndMessages(null) in
     * onPause clears everything queued on it, not only the runnable this instance posted.
     */
    public static final Handler handler = new Handler();

    /**
     * Looks up a string-array resource id by name in this app's package. getIdentifier returns 0
     * when no array of that name exists, and getStringArray then throws
     * Resources.NotFoundException, so a missing year or location array makes buildReport throw
     * instead of reporting.
     */
    public final int getArrayResourceId(String stringArrayResourceName)
    {
        String packageName     = this.getPackageName();
        Resources resources    = this.getResources();
        return resources.getIdentifier(stringArrayResourceName, "array", packageName);
    }


    /**
     * Returns the failure lines for one location, flag and year, or an empty string when every
     * entry matches; an unknown location name yields a fixed message instead. It reads the lunar
     * year, the names and the date format from Current, so the caller must set
     * Current.chandravarsha and the related fields for the same year and flag first.
     */
    public final String buildReport(Resources resources, String location_name, Boolean gurudev, int year)
    {
        String result = "";

        String year_string = String.valueOf(year);
        // The second number in each array name: year 2020 gives 534, so names look like
        // test_ekadashi_2020_534_mayapur_follow_date_array.
        int yuga_year = year - 1486;
        String yuga_year_string = String.valueOf(yuga_year);


        String arrayName_Ekadashi_date;
        String arrayName_Ekadashi_sunrize;
        String arrayName_Ekadashi_parana;

        switch( location_name )
        {
            case "Mayapur IN":
                // gurudev true selects the follow arrays and false the altern arrays; within a
                // location the three names differ only in date, sunrize or parana.
                arrayName_Ekadashi_date   = (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_mayapur_follow_date_array"     : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_mayapur_altern_date_array";
                arrayName_Ekadashi_sunrize= (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_mayapur_follow_sunrize_array"  : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_mayapur_altern_sunrize_array";
                arrayName_Ekadashi_parana = (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_mayapur_follow_parana_array"   : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_mayapur_altern_parana_array";
                break;

            case "Dnepropetrovsk UK":
                arrayName_Ekadashi_date   = (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_dnepr_follow_date_array"       : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_dnepr_altern_date_array";
                arrayName_Ekadashi_sunrize= (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_dnepr_follow_sunrize_array"    : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_dnepr_altern_sunrize_array";
                arrayName_Ekadashi_parana = (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_dnepr_follow_parana_array"     : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_dnepr_altern_parana_array";
                break;

            case "Los Angeles CA US":
                arrayName_Ekadashi_date   = (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_losangeles_follow_date_array"    : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_losangeles_altern_date_array";
                arrayName_Ekadashi_sunrize= (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_losangeles_follow_sunrize_array" : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_losangeles_altern_sunrize_array";
                arrayName_Ekadashi_parana = (gurudev) ? "test_ekadashi_"+year_string+"_"+yuga_year_string+"_losangeles_follow_parana_array"  : "test_ekadashi_"+year_string+"_"+yuga_year_string+"_losangeles_altern_parana_array";
                break;

            default:
                return "Wrong location. Exit.";
        } // switch( location_name )


        // The three arrays are read in parallel, so entry k of each must belong to the same fast.
        String [] ekadashi_date    = resources.getStringArray(getArrayResourceId(arrayName_Ekadashi_date));
        String [] ekadashi_sunrize = resources.getStringArray(getArrayResourceId(arrayName_Ekadashi_sunrize));
        String [] ekadashi_parana  = resources.getStringArray(getArrayResourceId(arrayName_Ekadashi_parana));

        // The loop runs two entries per lunar month. Each reference array must hold at least 2 *
        // masaCount items, or the ii-1 index throws.
        for (int ii=1; ii <= 2*Current.chandravarsha.masaCount; ii++)
        {
            String day = "";
            String Ekadashi_date_fromCal;
            String Ekadashi_sunrize_fromCal;
            String Ekadashi_parana_fromCal;

            Ekadashi_date_fromCal = ekadashi_date[ii-1];
            Ekadashi_sunrize_fromCal = ekadashi_sunrize[ii-1];
            Ekadashi_parana_fromCal = ekadashi_parana[ii-1];

            // Fast ii (1-based) comes from the factory, and updateWindow runs before date,
            // startArc, lowerBound and endTime are read below.
            EkadashiFast fast = EkadashiFastFactory.create(ii);
            fast.updateWindow();

            String currentName = Current.nameEkadashiArray_[ii-1];
            // The calculated date is formatted with the formatter chosen by Current.dtfmt_index so
            // it can be compared as text with the reference entry.
            DateTimeFormatter dfmt = CalendarStyles.dateFormatters[Current.dtfmt_index];
            String day_VirtualCalendar = fast.date.format(dfmt);
            String day_GoogleCalendar = Ekadashi_date_fromCal;

            // Strips one leading zero from each side, so a value starting "05" becomes "5" and
            // both forms match; replaceFirst removes the first '0', which here is the first
            // character. An empty entry makes charAt throw.
            if(day_VirtualCalendar.charAt(0) == '0') day_VirtualCalendar = day_VirtualCalendar.replaceFirst("0","");
            if(day_GoogleCalendar.charAt(0)   == '0') day_GoogleCalendar   = day_GoogleCalendar.replaceFirst("0","");

            // Dates must match exactly, with no tolerance, unlike the three times below.
            if(!day_VirtualCalendar.equals(day_GoogleCalendar))
            {
                day += "\n    date FAILED:";
                day += "\n      gCal='"+day_GoogleCalendar+"'";
                day += "\n      vCal='"+day_VirtualCalendar+"'";

                Log.e("TestActivityEkadashi", ":::::::::::::::::::::::::::::::::::::::: date FAILED, Current.follow_gurudev=" + (Current.prime_location_index == 1));
                Log.e("TestActivityEkadashi", "::::::::::::::::::::::::::::::::::::::::   GCal says : " + day_GoogleCalendar);
                Log.e("TestActivityEkadashi", "::::::::::::::::::::::::::::::::::::::::   vCal says : " + day_VirtualCalendar);
            }

            // The calculated sunrise is startArc's short sunrise fraction, formatted as a time
            // string for comparison.
            SolarDay euro_time_SolarDay = fast.startArc;
            String euro_sunrise_fromVCalendar = CommonUtils.formatTimeOfDay(euro_time_SolarDay.shortSunriseFraction());
            // A reference time with a one-digit hour such as "5:31" is padded to "05:31", so the
            // fixed substrings below always take characters 0-1 and 3-4.
            if(Ekadashi_sunrize_fromCal.charAt(1) == ':') Ekadashi_sunrize_fromCal = "0"+Ekadashi_sunrize_fromCal;
            if(!Ekadashi_sunrize_fromCal.equals(euro_sunrise_fromVCalendar))
            {
                // Only the two parsed fields differ between h1 and h2, so their jd difference is
                // the gap between the times in days: "05:31" against "05:34" gives about 0.00208,
                // over the tolerance, while a one-minute gap of about 0.00069 passes.
                AstroDate h1 = new AstroDate(1, 1, 2000, Integer.parseInt(Ekadashi_sunrize_fromCal.substring(0,2)), Integer.parseInt(Ekadashi_sunrize_fromCal.substring(3,5)), 43200);
                AstroDate h2 = new AstroDate(1, 1, 2000, Integer.parseInt(euro_sunrise_fromVCalendar.substring(0,2)), Integer.parseInt(euro_sunrise_fromVCalendar.substring(3,5)), 43200);
                double delta;
                // The branch takes the absolute difference, so it does not matter which time is
                // later.
                if(AstroDate.jd(h2)>AstroDate.jd(h1))
                {
                    delta = AstroDate.jd(h2)-AstroDate.jd(h1);
                }
                else
                {
                    delta = AstroDate.jd(h1)-AstroDate.jd(h2);
                }
                // tolerance of about two minutes, in days
                if(delta>0.0014004629629629627)
                {
                    day += "\n sunrise time FAILED for " + day_GoogleCalendar+" : "+Ekadashi_sunrize_fromCal + " != " + euro_sunrise_fromVCalendar;
                    Log.e("TestActivityEkadashi", ":::::::::::::::::::::::::::::::::::::::: sunrise time FAILED for " + day_GoogleCalendar);
                    Log.e("TestActivityEkadashi", "::::::::::::::::::::::::::::::::::::::::  GCal says : " + Ekadashi_sunrize_fromCal);
                    Log.e("TestActivityEkadashi", "::::::::::::::::::::::::::::::::::::::::  vCal says : " + euro_sunrise_fromVCalendar);
                    // On a sunrise failure the start arc also logs its own details.
                    euro_time_SolarDay.logDetails();
                }
            }

            // The calculated parana window runs from fast.lowerBound to fast.endTime, both
            // formatted the same way as the sunrise.
            String euro_parana_fromVCalendar = CommonUtils.formatTimeOfDay(fast.lowerBound);
            String euro_parana_end_fromVCalendar = CommonUtils.formatTimeOfDay(fast.endTime);

            // Each reference parana entry must be two times joined by " - ", such as "6:12 -
            // 10:05"; without the separator, index 1 throws.
            String [] euro_parana_GCal = Ekadashi_parana_fromCal.split(" - ");
            String euro_parana_from_GCal = euro_parana_GCal[0];
            String euro_parana_to_GCal = euro_parana_GCal[1];

            if(euro_parana_from_GCal.charAt(1) == ':') euro_parana_from_GCal = "0"+euro_parana_from_GCal;
            if(euro_parana_to_GCal.charAt(1) == ':') euro_parana_to_GCal = "0"+euro_parana_to_GCal;

            // Same tolerance test as for sunrise, applied to the parana start; this branch logs no
            // arc details.
            if(!euro_parana_from_GCal.equals(euro_parana_fromVCalendar))
            {
                AstroDate h1 = new AstroDate(1, 1, 2000, Integer.parseInt(euro_parana_from_GCal.substring(0,2)), Integer.parseInt(euro_parana_from_GCal.substring(3,5)), 43200);
                AstroDate h2 = new AstroDate(1, 1, 2000, Integer.parseInt(euro_parana_fromVCalendar.substring(0,2)), Integer.parseInt(euro_parana_fromVCalendar.substring(3,5)), 43200);
                double delta;
                if(AstroDate.jd(h2)>AstroDate.jd(h1))
                {
                    delta = AstroDate.jd(h2)-AstroDate.jd(h1);
                }
                else
                {
                    delta = AstroDate.jd(h1)-AstroDate.jd(h2);
                }
                if(delta>0.0014004629629629627)
                {
                    day += "\n paranaFrom time FAILED for "+day_GoogleCalendar+" : "+euro_parana_from_GCal + " != " + euro_parana_fromVCalendar;
                    Log.e("TestActivityEkadashi", ":::::::::::::::::::::::::::::::::::::::: paranaFrom time FAILED for "+day_GoogleCalendar);
                    Log.e("TestActivityEkadashi", "::::::::::::::::::::::::::::::::::::::::  GCal says : " + euro_parana_from_GCal);
                    Log.e("TestActivityEkadashi", "::::::::::::::::::::::::::::::::::::::::  vCal says : " + euro_parana_fromVCalendar);
                }
            }

            // The parana end uses the same test and, on failure, logs the details of fast.endArc.
            if(!euro_parana_to_GCal.equals(euro_parana_end_fromVCalendar))
            {
                AstroDate h1 = new AstroDate(1, 1, 2000, Integer.parseInt(euro_parana_to_GCal.substring(0,2)), Integer.parseInt(euro_parana_to_GCal.substring(3,5)), 43200);
                AstroDate h2 = new AstroDate(1, 1, 2000, Integer.parseInt(euro_parana_end_fromVCalendar.substring(0,2)), Integer.parseInt(euro_parana_end_fromVCalendar.substring(3,5)), 43200);
                double delta;
                if(AstroDate.jd(h2)>AstroDate.jd(h1))
                {
                    delta = AstroDate.jd(h2)-AstroDate.jd(h1);
                }
                else
                {
                    delta = AstroDate.jd(h1)-AstroDate.jd(h2);
                }
                if(delta>0.0014004629629629627)
                {
                    day += "\n paranaTo time FAILED for " + day_GoogleCalendar+" : "+euro_parana_to_GCal + " != " + euro_parana_end_fromVCalendar;
                    Log.e("TestActivityEkadashi", ":::::::::::::::::::::::::::::::::::::::: paranaTo time FAILED for "+day_GoogleCalendar);
                    Log.e("TestActivityEkadashi", "::::::::::::::::::::::::::::::::::::::::  GCal says : " + euro_parana_to_GCal);
                    Log.e("TestActivityEkadashi", "::::::::::::::::::::::::::::::::::::::::  vCal says : " + euro_parana_end_fromVCalendar);
                    fast.endArc.logDetails();
                }
            }

            // The text for this fast is appended even when empty, so matching fasts add nothing to
            // the report.
            result += day;
        }// for

        return result;
    }



    @Override
    public final void onCreate(Bundle sis)
    {
        super.onCreate(sis);
        // The layout must contain the test_results TextView that onStart and the runnable look up;
        // otherwise findViewById returns null and setText throws.
        setContentView(R.layout.activity_test_ekadashi);
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        Log.e("TestActivityEkadashi", "onStart ++++++++");
        TextView resultsTextView = this.findViewById(R.id.test_results);
        // This placeholder stays visible until the delayed runnable clears it.
        resultsTextView.setText("Tests started...");
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Log.e("TestActivityEkadashi", "onResume ++++++++");

        // The whole suite runs on the handler's thread after 500 ms and blocks it until finished.
        // Every onResume queues a full run; onPause removes one that has not started yet.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The application context serves the location lookup, the name loading and the
                // preferences read below.
                Context context = getApplicationContext();

                String result = "";

                TextView resultsTextView = TestActivityEkadashi.this.findViewById(R.id.test_results);
                // Clears the placeholder. The view is not set again until every location and year
                // is done, because the run holds the thread.
                resultsTextView.setText(result);

                String [] locations = {"Mayapur IN", "Los Angeles CA US", "Dnepropetrovsk UK"};
                for (int locationIndex = 0; locationIndex < 3; locationIndex++)
                {
                    String locationName = locations[locationIndex];
                    // Each location is applied by name and paired with a fixed dstIndex, which is
                    // passed to every LunarCalendar built for it. The loop bound of 3 matches the
                    // array length, so both must change together.
                    MyLocationActivity.applyLocationByName(context, locationName);
                    if(locationIndex == 0)      Current.dstIndex = 0;
                    else if(locationIndex == 1) Current.dstIndex = 2;
                    else if(locationIndex == 2) Current.dstIndex = 1;
                    // Format, theme and algorithm are pinned here regardless of user settings;
                    // buildReport formats its dates with dtfmt_index.
                    Current.dtfmt_index = 5;
                    Current.theme_index = 0;
                    Current.CalculationsAlgorithmCelestial = false;


                    // 17 years per location, each checked twice, so one run calls buildReport 102
                    // times.
                    for (int year = 2010; year <= 2026; year++)
                    {
                        Log.e("TestActivityEkadashi", "Year = "+ year + ", Location = " + locationName + " (follow_gurudev=TRUE)");
                        // prime_location_index acts as the flag: 1 reaches buildReport as gurudev
                        // true, and 0 as false.
                        Current.prime_location_index = 1;      // CONFIG : follow_gurudev
                        // After each flag change the lunar year is rebuilt from
                        // AstroDate(1,9,year,0) and the names are reloaded, in that order, before
                        // buildReport reads Current.
                        AstroDate dd_yuga = new AstroDate(1,9,year,0);
                        Current.chandravarsha = new LunarCalendar(dd_yuga, Current.jdCorrectionTZ, Current.dstIndex);  // CONFIG : dstIndex for timezone
                        CalendarUtils.loadLocalizedNames(context.getResources());
                        result += "\n============================= " + year + "\n";
                        result += locationName + " (follow_gurudev=TRUE)" + "\n" +buildReport(TestActivityEkadashi.this.getResources(), locationName, (Current.prime_location_index == 1), year);

                        Log.e("TestActivityEkadashi", "Year = "+ year + ", Location = " + locationName + " (follow_gurudev=FALSE)");
                        // Repeats the rebuild with flag 0 instead of reusing the calendar built
                        // for flag 1.
                        Current.prime_location_index = 0;      // CONFIG : follow_gurudev
                        AstroDate dd_yug = new AstroDate(1,9,year,0);
                        Current.chandravarsha = new LunarCalendar(dd_yug, Current.jdCorrectionTZ, Current.dstIndex);  // CONFIG : dstIndex for timezone
                        CalendarUtils.loadLocalizedNames(context.getResources());
                        result += locationName + " (follow_gurudev=FALSE)" + "\n" +buildReport(TestActivityEkadashi.this.getResources(), locationName, (Current.prime_location_index == 1), year);
                    }
                } // for(int locationIndex = 0; locationIndex < 3; locationIndex++)

                // The full report replaces the text in one step.
                resultsTextView.setText(result);

                // Only CalculationsAlgorithmCelestial is restored, from this preference key with
                // default false; dstIndex, dtfmt_index, theme_index and prime_location_index keep
                // the values set by the last pass.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                Current.CalculationsAlgorithmCelestial = settings.getBoolean("calculations_algorithm_horizon_celestial", false);
            }
        }, 500);
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        Log.e("TestActivityEkadashi", "onPause ++++++++");
        // Removes a run still waiting out its 500 ms delay; a run that has already started is not
        // interrupted.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onRestart()
    {
        // Only logs; onStart and onResume follow it, which reset the text and queue a fresh run.
        super.onRestart();
        Log.e("TestActivityEkadashi", "onRestart ++++++++");
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Log.e("TestActivityEkadashi", "onPostCreate ++++++++");
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        Log.e("TestActivityEkadashi", "onDestroy ++++++++");
    }



    @Override
    public final boolean onOptionsItemSelected(final MenuItem item)
    {
        // There is no menu handling here; every item goes to the default Activity behaviour.
        return super.onOptionsItemSelected(item);
    }

}

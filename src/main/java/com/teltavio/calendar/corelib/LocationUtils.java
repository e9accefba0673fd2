/*
 * Reads the saved-locations list, kept as JSON in default shared preferences under one key, and
 * styles the spinner that shows it. readMyLocations finds which of three stored layouts the text
 * uses by searching for marker strings and parses it with Gson. It turns the older layouts into
 * MyLocations2 and writes the upgraded JSON back before returning it. nextFreeGeoIndex uses that
 * reader to pick a negative geo index no entry has. StyledSpinnerAdapter and styleTextView both
 * take their typefaces from CalendarStyles.
 */
package com.teltavio.calendar.corelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.R;
import com.google.gson.Gson;

import java.util.List;

public final class LocationUtils {
    public static boolean[] flags;

    /**
     * One location with coordinates kept as text; only the time zone text and dstIndex can change
     * after construction.
     */
    public static final class LocationRecord {
        public final String latitudeText;
        public final String longitudeText;
        public final String name;
        public String timeZoneText;
        public int dstIndex;
        public final int geoIndex;

        public LocationRecord(String name, String latitude, String longitude, String timeZoneText, int dstIndex, int geoIndex) {
            this.name = name;
            this.latitudeText = latitude;
            this.longitudeText = longitude;
            this.timeZoneText = timeZoneText;
            this.dstIndex = dstIndex;
            this.geoIndex = geoIndex;
        }
    }

    /**
     * Builds on the platform simple_spinner_item layout, whose root is a TextView, which is what
     * lets both view methods cast the inflated view.
     */
    public static final class StyledSpinnerAdapter
            extends ArrayAdapter<String>
    {
        public StyledSpinnerAdapter(Context context, List<String> locationNames) {
            super(context, android.R.layout.simple_spinner_item, locationNames);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows get bold text, the edit text color and activity_padding on all four
            // sides; the closed view below goes through styleTextView, with the regular typeface
            // and an edit-box background instead.
            final TextView v = (TextView) super.getDropDownView(position, convertView, parent);

            v.setTypeface(CalendarStyles.boldTypeface);
            v.setTextColor(parent.getResources().getColor(R.color.main_text_edit_color));
            final int padding = (int) parent.getResources().getDimension(R.dimen.activity_padding);
            v.setPadding(padding, padding, padding, padding);
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView v = (TextView) super.getView(position, convertView, parent);

            v.setGravity(Gravity.CENTER_VERTICAL);
            styleTextView(v, false, R.color.main_text_edit_color, getContext().getResources());
            return v;
        }
    }

    /**
     * Returns the largest negative number, counting down from -1, that no saved entry uses as its
     * geo index, or -1 when nothing is saved. Each match lowers the candidate by one and restarts
     * the scan, so the loop ends only after a full pass without a match. Example: geo_idx {-1, 0,
     * -2} rejects -1 at entry 0, then -2 at entry 2, then passes every entry with -3, which is
     * returned.
     */
    public static int nextFreeGeoIndex (Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MyLocations2 myLocations = readMyLocations(prefs);
        if (myLocations == null || myLocations.size < 1) return -1;
        int geo_idx = -1;
        int count = 0;
        while (count < myLocations.size ) {
            if (myLocations.geo_idx[count] == geo_idx) {
                geo_idx--;
                count = 0; // reset count whenever a match is found
            } else {
                count++;
            }
        }
        return geo_idx;
    }


    public static MyLocations2 readMyLocations(SharedPreferences prefs_){
        Gson gson = new Gson();
        // A missing key gives the empty default, which is handled like a blank value and returns
        // null.
        String codeGsonSaved = prefs_.getString("locations_list_gson", "");
        Log.e("UtilsCalendar", "################################################################################################## readMyLocationsGSON: json='"+codeGsonSaved+"'");
        if (codeGsonSaved == null || codeGsonSaved.isEmpty()) {
            // Saved preferences does not exist or blank / empty
            return null;
        }
        // Markers are checked in the order version 2, version 1, ProGuard layout, and each later
        // check runs only when the earlier ones failed, so at most one flag ends up true. Text
        // with none of the markers returns null without being parsed.
        boolean parseToLocation2 = codeGsonSaved.contains(Current.GSON_FORMAT_LOCATION_VERSION_2);
        boolean parseToLocation = false;
        boolean parseToLocationProGuard = false;
        if (!parseToLocation2){
            parseToLocation = codeGsonSaved.contains(Current.GSON_FORMAT_LOCATION_VERSION_1);
        }
        if ( !parseToLocation2  && !parseToLocation){
            parseToLocationProGuard = codeGsonSaved.contains(Current.GSON_FORMAT_VERSION_LOCATION_PROGUARD);
        }

        if ( !parseToLocation2 && !parseToLocation && !parseToLocationProGuard){
            return null;
        }
        MyLocations myLocations = null;
        MyLocationsProGuard myLocationsProGuard = null;
        MyLocations2 myLocations2 = null;
        try {
            // A com.google.gson.JsonSyntaxException during parsing returns null, and the stored text is
            // left unchanged.
            if (parseToLocation2) myLocations2 = gson.fromJson(codeGsonSaved, MyLocations2.class);
            else if (!parseToLocation && parseToLocationProGuard) myLocationsProGuard = gson.fromJson(codeGsonSaved, MyLocationsProGuard.class);
            else myLocations = gson.fromJson(codeGsonSaved, MyLocations.class);
        } catch (com.google.gson.JsonSyntaxException re_) {
            System.out.println( "MulticastParticipant: Parse exception, ignoring data." );
            re_.printStackTrace();
            return null;
        }
        // Gson can return null without throwing, so a missing result is also reported as null.
        if (myLocations2 == null && myLocations == null && myLocationsProGuard == null){
            return null;
        }
        if (parseToLocation2){
            return myLocations2;
        }
        // The ProGuard layout is first copied into a MyLocations built from its size, numsaved and
        // current values, taking only the first numsaved entries, so both older layouts then share
        // the conversion below.
        if (parseToLocationProGuard){
            myLocations = new MyLocations(myLocationsProGuard.size, myLocationsProGuard.numsaved, myLocationsProGuard.current);
            for (int i = 0; i < myLocationsProGuard.numsaved; ++i){
                myLocations.location[i]     = myLocationsProGuard.locationnames[i];
                myLocations.latitude[i]     = myLocationsProGuard.latitudes[i];
                myLocations.longitude[i]    = myLocationsProGuard.longitudes[i];
                myLocations.timeZone[i]     = myLocationsProGuard.timeZones[i];
                myLocations.dst[i]          = myLocationsProGuard.dst[i];
            }
        }
        // Older layouts carry no geo index, so every converted entry gets geo_idx 0, and the list
        // is stamped with the current format version.
        myLocations2 = new MyLocations2(Current.GSON_FORMAT_VERSION_LOCATION_CURRENT, myLocations.size, myLocations.indexCurrentLocation);
        for (int i = 0; i < myLocations.size; ++i){
            myLocations2.location[i] = myLocations.location[i];
            myLocations2.latitude[i] = myLocations.latitude[i];
            myLocations2.longitude[i] = myLocations.longitude[i];
            myLocations2.timeZone[i] = myLocations.timeZone[i];
            myLocations2.dst[i] = myLocations.dst[i];
            myLocations2.geo_idx[i] = 0;
        }
        // commit() saves synchronously, so the stored text is already replaced by the upgraded
        // JSON when this method returns.
        String json = new Gson().toJson(myLocations2);
        SharedPreferences.Editor editor = prefs_.edit();
        editor.putString("locations_list_gson", json);
        editor.commit();
        Log.e("UtilsCalendar", "################################################################################################## !!!!!!!!!!!!!!!!! readMyLocationsGSON: jsonStringNormal='" + json + "'");
        return myLocations2;
    }

    /**
     * The adapter's getView passes false; true picks the bold typeface. colorId is a color
     * resource id resolved through resources.
     */
    public static void styleTextView(TextView textView, boolean invokedFromDropDown, int colorId, Resources resources) {
        textView.setTypeface(invokedFromDropDown ? CalendarStyles.boldTypeface : CalendarStyles.regularTypeface);
        textView.setBackgroundResource(android.R.drawable.editbox_background_normal);
        textView.setTextColor(resources.getColor(colorId));
    }
}

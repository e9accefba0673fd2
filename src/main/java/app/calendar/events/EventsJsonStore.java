/*
 * Serializes the personal events in Single.e4Array_, together with the stored locations, into one
 * JSON string with Gson, and saves it in the default SharedPreferences under
 * "holidays_fourth_gson". buildEventsJson reads the locations from those same preferences. It
 * copies them with the location data blanked for non-negative indexes, then writes one row per
 * non-null event in array order. saveEvents builds that string and commits it, so every call
 * rewrites the whole event list.
 */
package app.calendar.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.myevents.MyEventsContainer3;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocations2;
import com.google.gson.Gson;

public final class EventsJsonStore {

    public static String buildEventsJson(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MyLocations2 locations = LocationUtils.readMyLocations(prefs);
        MyLocations2 locationsCopy = null;

        // With no locations read, or a size of zero, the container gets null locations.
        if (locations != null && locations.size > 0) {
            locationsCopy = new MyLocations2(
                    Current.GSON_FORMAT_VERSION_LOCATION_CURRENT,
                    locations.size,
                    locations.indexCurrentLocation);

            for (int i = 0; i < locations.size; i++) {
                if (locations.geo_idx[i] < 0) {
                    locationsCopy.location[i] = locations.location[i];
                    locationsCopy.latitude[i] = locations.latitude[i];
                    locationsCopy.longitude[i] = locations.longitude[i];
                    locationsCopy.timeZone[i] = locations.timeZone[i];
                    locationsCopy.dst[i] = locations.dst[i];
                    locationsCopy.geo_idx[i] = locations.geo_idx[i];
                    continue;
                }

                // Only own (negative index) locations keep their data
                locationsCopy.location[i] = "";
                locationsCopy.latitude[i] = "";
                locationsCopy.longitude[i] = "";
                locationsCopy.timeZone[i] = "";
                // dst and geo_idx are copied for every entry, whether blanked or not.
                locationsCopy.dst[i] = locations.dst[i];
                locationsCopy.geo_idx[i] = locations.geo_idx[i];
            }
        }

        // Entries rejected on load or import leave null slots in e4Array_; only the events are
        // counted and written.
        int eventCount = 0;
        // eventCount can be lower than the array length when slots are null.
        if (Single.e4Array_ != null) {
            for (AbstractEvent event : Single.e4Array_) {
                if (event != null) eventCount++;
            }
        }

        MyEventsContainer3 container = new MyEventsContainer3(
                Current.GSON_FORMAT_VERSION_EVENTS_CURRENT,
                eventCount,
                locationsCopy);

        Log.e("MyEvents.Utils", "prepareGSON 0        Current.HOLIDAYS4_ARRAY_SIZE=" + Current.HOLIDAYS4_ARRAY_SIZE);

        if (Single.e4Array_ != null && Single.e4Array_.length > 0) {
            // rowNumber only advances after an event is written, so rows are packed: [A, null, B]
            // puts A in row 0 and B in row 1, matching eventCount 2.
            int rowNumber = 0;
            for (AbstractEvent event : Single.e4Array_) {
                if (event == null) continue;
                // The lunar flag is stored as 1 or 0.
                container.lunar[rowNumber] = event.lunar() ? 1 : 0;
                container.name[rowNumber] = event.getName();
                container.desc[rowNumber] = event.getDesc();
                container.y[rowNumber] = event.getY();
                container.m[rowNumber] = event.getM();
                container.d[rowNumber] = event.getD();
                container.duration[rowNumber] = event.getDuration();
                container.offset[rowNumber] = event.getOffset();
                container.fraction[rowNumber] = event.getFraction();
                container.period[rowNumber] = event.getPeriod();
                container.geo_idx[rowNumber] = event.getGeo_idx();
                container.geo_dst[rowNumber] = event.getGeo_dst();
                rowNumber += 1;
            }
        }

        return new Gson().toJson(container);
    }

    public static void saveEvents(Context context) {
        String eventsJson = buildEventsJson(context);

        Log.e("MyEvents.Utils", "saveToGSON jsonString=" + eventsJson);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("holidays_fourth_gson", eventsJson);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }
}

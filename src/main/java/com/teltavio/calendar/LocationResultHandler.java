/*
 * Applies the location picked in the location screen. On RESULT_OK with an indexCurrentLocation
 * extra from 0 to MyLocationActivity.MAX_LOCATIONS - 1, it sets Current.indexCurrentLocation and
 * stores it as location_index in the default shared preferences. Any other result leaves both
 * unchanged.
 */
package com.teltavio.calendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.MyLocationActivity;

public final class LocationResultHandler implements ActivityResultCallback<ActivityResult> {

    private final MainActivity activity;

    public LocationResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // The editor is opened before the result is known and stays unused on paths that write
        // nothing.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.e("MainActivity", "< onActivityResult RESULT_OK");

            if (result.getData() != null) {
                if (result.getData().hasExtra("indexCurrentLocation")) {
                    int indexCurrentLocation;

                    indexCurrentLocation = result.getData().getIntExtra("indexCurrentLocation", -1);

                    // The bounds are checked before the assignment. An index equal to
                    // MAX_LOCATIONS, or a negative one, returns early and
                    // Current.indexCurrentLocation keeps its value.
                    if (indexCurrentLocation < 0 || indexCurrentLocation >= MyLocationActivity.MAX_LOCATIONS) {
                        Log.e("MainActivity", "locationActivityResultLauncher: no changes in Current.indexCurrentLocation=" + Current.indexCurrentLocation);
                        return;
                    }
                    Current.indexCurrentLocation = indexCurrentLocation;

                    // Committed synchronously, so the stored index is on disk when the method
                    // returns.
                    editor.putInt("location_index", Current.indexCurrentLocation).commit();
                    editor.commit();
                }
            }

        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            Log.e("MainActivity", "< onActivityResult RESULT_CANCELED");
        }
    }
}

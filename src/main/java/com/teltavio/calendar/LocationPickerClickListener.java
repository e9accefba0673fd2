/*
 * Builds and shows the location picker. Saved locations are read from default shared preferences,
 * their names fill a single-choice list with the current index checked, and a
 * LocationChoiceListener handles the pick. The created dialog is stored in activity.locationDialog
 * so that listener can dismiss it.
 */
package com.teltavio.calendar;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocations2;

import java.util.ArrayList;
import java.util.List;

public final class LocationPickerClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public LocationPickerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);

        // With no saved locations (null or size 0), this empty array is used and the dialog opens
        // with no items.
        CharSequence[] locationNames = new CharSequence[0];

        MyLocations2 myLocations = LocationUtils.readMyLocations(PreferenceManager.getDefaultSharedPreferences(activity));

        if (myLocations != null && myLocations.size >= 1) {
            final List<CharSequence> list = new ArrayList<>();
            // Only the first size entries of location[] are copied. For example, size 2 gives
            // exactly two names, however long the array is.
            for (int i = 0; i < myLocations.size; i++) {
                list.add(myLocations.location[i]);
            }
            locationNames = list.toArray(new CharSequence[list.size()]);
        }

        int indexCurrentLocation = Current.indexCurrentLocation;
        LocationChoiceListener listener = new LocationChoiceListener(activity);
        builder.setSingleChoiceItems(locationNames, indexCurrentLocation, listener);
        activity.locationDialog = builder.create();
        activity.locationDialog.show();
    }
}

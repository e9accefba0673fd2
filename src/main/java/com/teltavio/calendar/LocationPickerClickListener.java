package com.teltavio.calendar;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocations2;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a single-choice dialog of the saved locations with the current index checked. A pick is
 * handled by LocationChoiceListener.
 */
public final class LocationPickerClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public LocationPickerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String[] CALENDAR_PERMISSIONS = MainActivity.CALENDAR_PERMISSIONS;

        final MainActivity that = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(that, R.style.MyAlertDialogTheme);

        // With no saved locations (null or size 0) this stays empty, and the dialog shows no
        // items.
        CharSequence[] locationNames = new CharSequence[0];

        MyLocations2 myLocations = LocationUtils.readMyLocations(PreferenceManager.getDefaultSharedPreferences(that));

        if (myLocations != null && myLocations.size >= 1) {
            final List<CharSequence> list = new ArrayList<>();
            // Only the first size entries are copied. For example, a size of 2 copies indices 0
            // and 1 even if the array is longer.
            for (int i = 0; i < myLocations.size; i++) {
                list.add(myLocations.location[i]);
            }
            locationNames = list.toArray(new CharSequence[list.size()]);
        }

        int indexCurrentLocation = Current.indexCurrentLocation;
        LocationChoiceListener listener = new LocationChoiceListener(that);
        builder.setSingleChoiceItems(locationNames, indexCurrentLocation, listener);
        // Kept on the activity so LocationChoiceListener can dismiss it and clear the field.
        that.locationDialog = builder.create();
        that.locationDialog.show();
    }
}

/*
 * Applies the location picked in the single-choice dialog. When the picked index differs from
 * Current.indexCurrentLocation, it saves the choice through MyLocationActivity, stores it under
 * "location_index", and restarts MainActivity with the day, month and year of the current
 * selection. In either case the dialog is then dismissed and the activity's reference to it
 * cleared.
 */
package com.teltavio.calendar;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.MyLocationActivity;

import java.time.LocalDate;

public final class LocationChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public LocationChoiceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int indexCurrentLocation) {
        // Picking the location that is already active skips saving and restarting, and only closes
        // the dialog.
        if (Current.indexCurrentLocation != indexCurrentLocation) {
            MyLocationActivity.saveCurrentLocation(activity.getApplicationContext(), indexCurrentLocation);
            Current.indexCurrentLocation = indexCurrentLocation;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("location_index", Current.indexCurrentLocation);
            editor.commit();
            LocalDate selected = MainActivity.getSelectedDate();
            MainActivity.setSelectedDateAndRestart(activity, selected.getDayOfMonth(), selected.getMonthValue(), selected.getYear());
        }
        // close this dialog
        activity.locationDialog.dismiss();
        // The field is cleared so the activity does not keep the dismissed dialog.
        activity.locationDialog = null;
    }
}

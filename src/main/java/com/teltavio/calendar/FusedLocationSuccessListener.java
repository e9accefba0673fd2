/*
 * Handles a fetched place: logs its fields, stores its UTC offset in hours as the fused-location
 * time zone, marks the fused location as resolved, and redraws the activity's location step. That
 * step then shows the place text and the button that copies the fused values into Current.
 */
package com.teltavio.calendar;

import android.util.Log;

import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;

import com.google.android.gms.tasks.OnSuccessListener;

public final class FusedLocationSuccessListener implements OnSuccessListener<FetchPlaceResponse> {

    public final InstallActivity activity;

    public FusedLocationSuccessListener(InstallActivity installActivity) {
        activity = installActivity;
    }

    @Override
    public final void onSuccess(FetchPlaceResponse response) {
        Log.e("InstallActivity", "-------------------- placesClient_getFusedLocationDetails() 4");
        Place place = response.getPlace();
        Log.e("InstallActivity", "!!!!!!!!!!! response=" + place.toString());
        Log.e("InstallActivity", "!!!!!!!!!!! getAddress=" + place.getAddress());
        Log.e("InstallActivity", "!!!!!!!!!!! getName=" + place.getName());
        Log.e("InstallActivity", "!!!!!!!!!!! getId=" + place.getId());
        Log.e("InstallActivity", "!!!!!!!!!!! utcOffsetMinutes=" + place.getUtcOffsetMinutes());
        Log.e("InstallActivity", "!!!!!!!!!!! !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The offset arrives in minutes, and dividing by 60.0 keeps the fraction. Example: 330
        // gives 5.5, and -210 gives -3.5; 20 minutes gives 0.3333..., rounded to 0.333.
        Current.timeZoneFusedLocation = CalendarUtils.roundToThreeDecimals(place.getUtcOffsetMinutes() / 60.0);
        // Only the time zone is written here, so the location step shows this zone next to
        // whatever Current.nameFusedLocation already holds. The flag must be set before
        // showLocationStep, which reads it.
        this.activity.fusedLocationResolved = true;
        this.activity.showLocationStep();
    }
}

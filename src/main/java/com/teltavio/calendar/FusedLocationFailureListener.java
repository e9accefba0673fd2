/*
 * Handles a failed place request: for an ApiException it logs the message, resets the shared
 * fused-location name and time zone to the values onPostCreate starts with, and shows the
 * activity's location step.
 */
package com.teltavio.calendar;

import android.util.Log;

import com.teltavio.calendar.corelib.Current;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

public final class FusedLocationFailureListener implements OnFailureListener {
    public final InstallActivity activity;

    public FusedLocationFailureListener(InstallActivity installActivity) {
        activity = installActivity;
    }

    @Override
    public final void onFailure(Exception exception) {
        // Only ApiException is handled; other exceptions leave the screen as it is.
        if (exception instanceof ApiException) {
            Log.e("InstallActivity", "Place not found: " + exception.getMessage());
            Current.nameFusedLocation = "";
            Current.timeZoneFusedLocation = 13d;
            // fusedLocationResolved is not changed here, so the place button appears only if an
            // earlier success already set it.
            this.activity.showLocationStep();
        }
    }
}

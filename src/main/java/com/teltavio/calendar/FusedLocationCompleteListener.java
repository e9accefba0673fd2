/*
 * Handles the result of a fused location request during installation: it checks the coordinates,
 * stores them in Current, and tries to turn them into a locality name with Geocoder. A failed
 * task, a null location, out-of-range coordinates, no internet, a geocoder exception caught here
 * or an empty geocoder result each end in activity.showLocationStep(), the first three after
 * showLocationNotAvailable. On API 33 and later the name is delivered asynchronously to
 * InstallGeocodeListener. Below API 33 the blocking getFromLocation runs here, and a found address
 * leads to fetchFusedLocationDetails.
 */
package com.teltavio.calendar;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.teltavio.calendar.corelib.Current;

import java.io.IOException;
import java.util.List;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class FusedLocationCompleteListener implements OnCompleteListener<Location> {
    private static final String TAG = "InstallActivity";

    public final InstallActivity activity;

    public FusedLocationCompleteListener(InstallActivity activity) {
        this.activity = activity;
    }

    // FusedLocation onComplete
    @Override
    public final void onComplete(@NonNull Task<Location> task) {
        Log.e(TAG, "fusedLocationClient onComplete");

        if (task.isSuccessful()) {
            final Location location = task.getResult();
            if (location != null) {

                // Valid latitude lies in [-90, 90] and valid longitude in [-180, 180]. For
                // example, a latitude of 91.0 is rejected here, and the user is sent back to the
                // location step with a not-available message.
                if (location.getLatitude() < -90.0d || location.getLatitude() > 90.0d
                        || location.getLongitude() < -180.0d || location.getLongitude() > 180.0d) {
                    Log.e(TAG, "fusedLocationClient isSuccessful() failed: wrong Latitude or Longitude.");
                    InstallActivity.showLocationNotAvailable(activity);
                    activity.showLocationStep();
                    return;
                }

                // The coordinates are stored in Current before geocoding, so they stay set even
                // when the name lookup fails later.
                Current.latitudeFused = location.getLatitude();
                Current.longitudeFused = location.getLongitude();

                Log.e(TAG, "Fused Latitude  = " + Current.latitudeFused);
                Log.e(TAG, "Fused Longitude = " + Current.longitudeFused);

                // Fused Latitude and Longitude are Ok
                activity.fusedLatLongAvailable = true;

                Log.e(TAG, "run Geocoder.getFromLocation() begin.");

                // Without internet the geocoder is not tried. fusedLatLongAvailable is already
                // true while fusedLocationResolved becomes false, meaning coordinates exist but no
                // name was found.
                if (!activity.internetAvailable) {
                    Log.e(TAG, "run Geocoder.getFromLocation() exit.");
                    activity.fusedLocationResolved = false;
                    activity.showLocationStep();
                    return;
                }

                //---------- Geocoder.getFromLocation() - geocodes a location (Latitude and Longitude) into a name of the location ----------
                Geocoder geocoder = new Geocoder(activity);

                // From API 33 (TIRAMISU) the listener overload delivers results to
                // InstallGeocodeListener. The return after the try runs on both success and
                // exception, so the pre-33 code below never runs on these versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    try {   // API >= 33
                        geocoder.getFromLocation(Current.latitudeFused, Current.longitudeFused, 1, new InstallGeocodeListener(activity));
                    } catch (Exception ignore) {
                        Log.e(TAG, "geocoder_getFusedLocationName Exception:");
                        activity.fusedLocationResolved = false;
                        ignore.printStackTrace();
                        activity.showLocationStep();
                    }
                    return;
                }

                try {   // API < 33
                    // At most one address is requested. A null or empty result leaves
                    // nameFusedLocation unchanged and opens the location step without a name.
                    List<Address> addresses = geocoder.getFromLocation(Current.latitudeFused, Current.longitudeFused, 1);
                    final Address address = (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
                    if (address != null) {
                        Current.nameFusedLocation = address.getLocality();
                        Log.e(TAG, "geocoder_getFusedLocationName Locality name =" + Current.nameFusedLocation);
                        // The details step continues only when an address was found. getLocality
                        // can itself return null, and that value is stored as is.
                        activity.fetchFusedLocationDetails();
                    } else {
                        activity.fusedLocationResolved = false;
                        activity.showLocationStep();
                    }

                } catch (IOException ignore) {
                    // A geocoder IOException, such as a network or service failure, clears
                    // fusedLocationResolved and sends the user back to the location step.
                    Log.e(TAG, "geocoder_getFusedLocationName Exception:");
                    activity.fusedLocationResolved = false;
                    Log.e(TAG, ignore.getMessage());
                    activity.showLocationStep();
                }
                //--------------------------------------------------------------------------

            } else {
                // A successful task can still carry a null result, and it is handled like a failed
                // task.
                Log.e(TAG, "fusedLocationClient isSuccessful() failed: location == null");   // Not Resolved
                InstallActivity.showLocationNotAvailable(activity);
                activity.showLocationStep();
                return;
            }
        } else {
            // A failed task carries its exception. It is logged, and the user sees the
            // not-available message before returning to the location step.
            Exception exception = task.getException();
            Log.e(TAG, "fusedLocationClient onComplete Exception = " + exception.toString());
            Log.e(TAG, "fusedLocationClient isSuccessful() failed 3");   // Not Resolved
            InstallActivity.showLocationNotAvailable(activity);
            activity.showLocationStep();
        }
    }
}

/*
 * Receives the reverse-geocoding result for the fused location during installation. With at least
 * one address, the first address's locality becomes Current.nameFusedLocation and the activity
 * goes on to fetch location details. An empty list or a geocoder error instead sets
 * fusedLocationResolved false and shows the location step.
 */
package com.teltavio.calendar;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.teltavio.calendar.corelib.Current;

import java.util.List;

    public final class InstallGeocodeListener implements Geocoder.GeocodeListener {

        private final InstallActivity installActivity;

        public InstallGeocodeListener(InstallActivity installActivity) {
            this.installActivity = installActivity;
        }

        @Override
        public void onGeocode(List<Address> addresses) {
            Address address = addresses.isEmpty() ? null : addresses.get(0);
            if (address != null) {
                // getLocality can be null when the address has no locality, and that null is
                // stored unchanged.
                Current.nameFusedLocation = address.getLocality();
                Log.e("InstallActivity", "geocoder_getFusedLocationName Locality name =" + Current.nameFusedLocation);
                installActivity.fetchFusedLocationDetails();
            } else {
                Log.e("InstallActivity", "geocoder_getFusedLocationName error");
                installActivity.fusedLocationResolved = false;
                installActivity.showLocationStep();
            }
        }

        @Override
        public void onError(String errorMessage) {
            Log.e("InstallActivity", "geocoder_getFusedLocationName error: " + errorMessage);
            installActivity.fusedLocationResolved = false;
            installActivity.showLocationStep();
        }
    }

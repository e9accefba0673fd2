/*
 * Click handler for the installation location step. It shows the progress indicator, sets
 * initialValuesSet, and then either launches a coarse location permission request or moves
 * straight on. When no request is launched, it loads the fused location if permission is recorded
 * as granted.
 */
package com.teltavio.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

public final class LocationPermissionClickListener implements View.OnClickListener {

        private final InstallActivity installActivity;

        public LocationPermissionClickListener(InstallActivity installActivity) {
            this.installActivity = installActivity;
        }

        @Override
        public void onClick(View v) {
            // The indicator is made visible on every click, and this listener does not hide it.
            installActivity.progressIndicator.setVisibility(View.VISIBLE);

            installActivity.initialValuesSet = true;

            boolean noRequestLaunched = false;

            Log.e("InstallActivity", "==============================  checkPermissionsLocation ==============================");
            // The permission is checked only when it is not yet recorded as granted and no request
            // is pending.
            if (!installActivity.locationPermissionGranted && !installActivity.locationRequestInProgress) {
                if (ContextCompat.checkSelfPermission(installActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // The answer arrives through locationPermissionLauncher, so noRequestLaunched
                    // stays false and nothing more happens on this click.
                    installActivity.locationPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
                    // Permission requested
                    installActivity.locationRequestInProgress = true;
                } else {
                    // Permission already granted
                    installActivity.locationPermissionGranted = true;

                    installActivity.locationRequestInProgress = false;
                    // noRequestLaunched is true whenever no request was launched.
                    noRequestLaunched = true;
                }
            } else {
                // For example, a second click while a request is pending lands here with
                // locationPermissionGranted still false, so nothing loads.
                noRequestLaunched = true;
            }

            if (noRequestLaunched) {
                Log.e("InstallActivity", "==============================  after go_step1_welcome 1");

                // Reached with permission granted, either from the checkSelfPermission branch on
                // this click or from a grant recorded earlier.
                if (installActivity.locationPermissionGranted) {
                    Log.e("InstallActivity", "==============================  after go_step1_welcome APPROVED location");
                    InstallActivity.loadFusedLocation(installActivity);
                }
            } else {
                Log.e("InstallActivity", "==============================  after go_step1_welcome 2");
            }
        }
    }

/*
 * Handles the autocomplete lookup for the fused location during installation. A successful result
 * with predictions leads to a place-details fetch by the first prediction's place ID, using the
 * placesClient given at construction. FusedLocationSuccessListener or FusedLocationFailureListener
 * receives the outcome of that fetch. Every other result logs any ApiException status, resets the
 * two fused location fields in Current and returns to the location step.
 */
package com.teltavio.calendar;

import android.util.Log;

import com.teltavio.calendar.corelib.Current;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Arrays;
import java.util.List;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Handles the autocomplete lookup for the fused location. Success fetches details for the first
 * prediction; failure or no prediction resets the fused location fields.
 */
public final class PlacesFetchCompleteListener implements OnCompleteListener<FindAutocompletePredictionsResponse> {

        private final InstallActivity installActivity;
        /**
         * Client used for the follow-up place-details request.
         */
        private final PlacesClient placesClient;

        public PlacesFetchCompleteListener(InstallActivity installActivity, PlacesClient placesClient) {
            this.installActivity = installActivity;
            this.placesClient = placesClient;
        }

        @Override
        public void onComplete(Task<FindAutocompletePredictionsResponse> task) {

            // The && calls task.getResult() only after isSuccessful() is true, since getResult on
            // a failed Task throws.
            if (task.isSuccessful() && !task.getResult().getAutocompletePredictions().isEmpty()) {

                Log.e("InstallActivity", "-------------------- placesClient_getFusedLocationDetails() 2");

                FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = task.getResult();

                // Needs at least one prediction. An empty list goes to the reset below.
                AutocompletePrediction prediction = findAutocompletePredictionsResponse.getAutocompletePredictions().get(0);

                Log.e("InstallActivity", "-------------------- placesClient_getFusedLocationDetails() 3");

                Log.e("InstallActivity", "Place found: " + prediction.getPlaceId());

                // The fetched Place carries only these five fields.
                final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.UTC_OFFSET);

                FetchPlaceRequest request = FetchPlaceRequest.builder(prediction.getPlaceId(), placeFields).build();

                // fetchPlace is asynchronous, so this method returns before the details arrive and
                // the listeners attached here run later.
                placesClient.fetchPlace(request)
                        .addOnSuccessListener(new FusedLocationSuccessListener(installActivity))
                        .addOnFailureListener(new FusedLocationFailureListener(installActivity));

            } else {
                Exception e = task.getException();
                // Only ApiException failures are logged. Any other failure, or a success without
                // predictions, goes straight to the same reset.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    Log.e("InstallActivity", "Place not found: " + apiException.getStatusCode());
                }

                // The same reset runs for a failed task and for an empty prediction list, so both
                // leave the fused location name empty before the location step is shown.
                Current.timeZoneFusedLocation = 13.0;
                Current.nameFusedLocation = "";
                installActivity.showLocationStep();
            }
        }
    }

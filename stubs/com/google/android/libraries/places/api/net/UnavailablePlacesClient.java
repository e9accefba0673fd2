/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The client Places.createClient hands out: each request fails at once with an ApiException whose
 * status is API_NOT_CONNECTED, the answer of a service that cannot be reached.
 */
public final class UnavailablePlacesClient implements PlacesClient {

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return Tasks.forException(unavailable());
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        return Tasks.forException(unavailable());
    }

    private static ApiException unavailable() {
        // The SDK's client also reports failed requests as an ApiException in the task, carrying a
        // Status like this one.
        return new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Places service is not available"));
    }
}

/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.List;

public final class FindAutocompletePredictionsResponse {
    private final List<AutocompletePrediction> predictions;

    /**
     * Public constructor, whereas the SDK creates responses with newInstance(predictions).
     */
    public FindAutocompletePredictionsResponse(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public List<AutocompletePrediction> getAutocompletePredictions() {
        return predictions;
    }
}

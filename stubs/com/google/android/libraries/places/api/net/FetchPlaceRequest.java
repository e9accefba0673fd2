/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {
    public final String placeId;
    public final List<Place.Field> placeFields;

    private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
        this.placeId = placeId;
        this.placeFields = placeFields;
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(placeId, placeFields);
    }

    /**
     * Takes no tokens, whereas the SDK's builder also has setSessionToken and
     * setCancellationToken.
     */
    public static final class Builder {
        private final String placeId;
        private final List<Place.Field> placeFields;

        private Builder(String placeId, List<Place.Field> placeFields) {
            this.placeId = placeId;
            this.placeFields = placeFields;
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(placeId, placeFields);
        }
    }
}

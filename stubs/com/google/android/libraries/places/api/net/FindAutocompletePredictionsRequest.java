/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {
    /**
     * Public fields here, whereas the SDK reads the request through getters such as getQuery and
     * getLocationBias.
     */
    public final RectangularBounds locationBias;
    public final TypeFilter typeFilter;
    public final AutocompleteSessionToken sessionToken;
    public final String query;

    private FindAutocompletePredictionsRequest(Builder builder) {
        locationBias = builder.locationBias;
        typeFilter = builder.typeFilter;
        sessionToken = builder.sessionToken;
        query = builder.query;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only four setters, whereas the SDK's builder can also set countries, an origin and a
     * location restriction.
     */
    public static final class Builder {
        private RectangularBounds locationBias;
        private TypeFilter typeFilter;
        private AutocompleteSessionToken sessionToken;
        private String query;

        public Builder setLocationBias(RectangularBounds bounds) {
            locationBias = bounds;
            return this;
        }

        public Builder setTypeFilter(TypeFilter filter) {
            typeFilter = filter;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken token) {
            sessionToken = token;
            return this;
        }

        public Builder setQuery(String text) {
            query = text;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}

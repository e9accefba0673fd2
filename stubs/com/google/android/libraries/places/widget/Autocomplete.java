/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the intent of the place search screen and reads its answer.
 */
public final class Autocomplete {

    private Autocomplete() {
    }

    /**
     * AutocompleteActivity never returns RESULT_OK here, so no result intent carries a place.
     */
    public static Place getPlaceFromIntent(Intent intent) {
        // This stub always throws IllegalStateException, unlike the Places SDK, whose
        // getPlaceFromIntent returns the Place carried in a RESULT_OK result intent.
        throw new IllegalStateException("Places service is not available: no place in the result");
    }

    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> placeFields;
        private String hint = null;
        private List<String> typesFilter = new ArrayList<>();

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> placeFields) {
            this.mode = mode;
            this.placeFields = placeFields;
        }

        public IntentBuilder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public IntentBuilder setTypesFilter(List<String> typesFilter) {
            this.typesFilter = typesFilter;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putExtra("mode", mode.name());
            intent.putExtra("hint", hint);
            intent.putStringArrayListExtra("typesFilter", new ArrayList<>(typesFilter));
            ArrayList<String> fields = new ArrayList<>();
            for (Place.Field field : placeFields) {
                fields.add(field.name());
            }
            intent.putStringArrayListExtra("placeFields", fields);
            return intent;
        }
    }
}

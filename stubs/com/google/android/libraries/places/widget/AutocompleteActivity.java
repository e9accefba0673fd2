/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.os.Bundle;

/**
 * The place search screen that Autocomplete.IntentBuilder opens. The Places service cannot be
 * reached from here, so it closes at once with RESULT_CANCELED and the caller keeps its state, as
 * after a search the user gave up.
 */
public final class AutocompleteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Places SDK screen waits for the user and can return RESULT_OK with a place; this
        // stub never does.
        setResult(RESULT_CANCELED);
        finish();
    }
}

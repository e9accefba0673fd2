/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.UnavailablePlacesClient;

/**
 * Entry point: initialize with an API key, then create a client.
 */
public final class Places {
    private static String apiKey = null;

    private Places() {
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    /**
     * The service cannot be reached from here, so every client answers that it is unavailable.
     */
    public static PlacesClient createClient(Context context) {
        // Ignores whether initialize ran, whereas the SDK's createClient throws if Places was
        // never initialized.
        return new UnavailablePlacesClient();
    }
}

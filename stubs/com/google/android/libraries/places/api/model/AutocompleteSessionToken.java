/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/**
 * Groups the requests of one search session.
 */
public final class AutocompleteSessionToken {
    public final String id;

    private AutocompleteSessionToken(String id) {
        this.id = id;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }
}

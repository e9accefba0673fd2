/*
 * Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
 * registry here serves. Only the members the app calls; no lookup ever succeeds here.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place with the fields the app asks for; a field that was not requested is null.
 */
public final class Place {
    private final String id;
    private final String name;
    private final LatLng latLng;
    private final String address;
    private final Integer utcOffsetMinutes;

    /**
     * Public constructor here, whereas the SDK makes places through Place.builder().
     */
    public Place(String id, String name, LatLng latLng, String address, Integer utcOffsetMinutes) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
        this.address = address;
        this.utcOffsetMinutes = utcOffsetMinutes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getAddress() {
        return address;
    }

    public Integer getUtcOffsetMinutes() {
        return utcOffsetMinutes;
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", name=" + name + ", latLng=" + latLng + ", address=" + address
                + ", utcOffsetMinutes=" + utcOffsetMinutes + "}";
    }

    public enum Field {
        /**
         * Five fields only, whereas the SDK's Place.Field also lists others such as PHONE_NUMBER
         * and OPENING_HOURS.
         */
        ID, NAME, LAT_LNG, ADDRESS, UTC_OFFSET
    }
}

/*
 * A data holder for the stored location list. Its arrays have fixed length, so addAndSaveToGson
 * builds a new holder one entry longer and copies the entries over instead of growing this one.
 */
package com.teltavio.calendar.corelib;

/**
 * The saved locations in the current stored form (JSON under "locations_list_gson"). Parallel
 * arrays indexed 0 to size-1; the same index across them is one location. geo_idx >= 0 is the
 * location's position in locations_array, a negative geo_idx marks a location of the user's own.
 * The field names are the JSON format, and geo_idx is the marker readMyLocations looks for.
 */
public class MyLocations2
{
    public int version;
    public int size;
    /**
     * Index of the location in use. saveCurrentLocation rewrites it, and addAndSaveToGson keeps it
     * when appending.
     */
    public int indexCurrentLocation;
    public String[] location;
    public String[] latitude;
    public String[] longitude;
    public String[] timeZone;
    public int[] dst;
    public int[] geo_idx;

    /**
     * All arrays get length size; the strings stay null and the ints 0 until filled.
     */
    public MyLocations2(int version, int size, int indexCurrentLocation)
    {
        this.version = version;
        this.size = size;
        this.indexCurrentLocation = indexCurrentLocation;
        location = new String[size];
        latitude = new String[size];
        longitude = new String[size];
        timeZone = new String[size];
        dst = new int[size];
        geo_idx = new int[size];
    }
}

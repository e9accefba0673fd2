/*
 * A plain data holder that Gson maps field by field to and from JSON. The constructor sizes all
 * the parallel arrays to size, with null strings and zero dst values until they are filled.
 */
package com.teltavio.calendar.corelib;

/**
 * The saved locations in the first stored form, without geo_idx. It is only read and converted to
 * MyLocations2 by LocationUtils.readMyLocations (and written by the legacy migration in
 * MainActivity). The field names are the JSON format.
 */
public class MyLocations
{
    /**
     * The stored format version number.
     */
    public int version;
    public int size;
    /**
     * Index into the arrays of the location in use.
     */
    public int indexCurrentLocation;
    public String[] location;
    public String[] latitude;
    public String[] longitude;
    public String[] timeZone;
    public int[] dst;

    public MyLocations(int version, int size, int indexCurrentLocation)
    {
        this.version = version;
        this.size = size;
        this.indexCurrentLocation = indexCurrentLocation;
        location = new String[size];
        latitude = new String[size];
        longitude = new String[size];
        timeZone = new String[size];
        dst = new int[size];
    }
}

/*
 * Has no constructor and no logic: Gson fills the fields from JSON, and any field missing from the
 * text keeps its default of 0 or null.
 */
package com.teltavio.calendar.corelib;

/**
 * The saved locations as an older build stored them. Only read: LocationUtils.readMyLocations
 * parses it and copies the first numsaved entries into MyLocations. The field names are the JSON
 * format.
 */
public class MyLocationsProGuard
{
    public int size;
    public int numsaved;
    public int current;
    public String[] locationnames;
    public String[] latitudes;
    public String[] longitudes;
    public String[] timeZones;
    public int[] dst;
}

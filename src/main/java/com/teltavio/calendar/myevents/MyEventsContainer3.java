/*
 * Groups event entries as parallel arrays of length size, with index i giving one entry's values
 * across all arrays. The container holds a single MyLocations2 reference shared by all entries,
 * and geo_idx and geo_dst hold a per-entry int each.
 */
package com.teltavio.calendar.myevents;

import com.teltavio.calendar.corelib.MyLocations2;

public class MyEventsContainer3
{
    public int version_event;
    public int size;
    public MyLocations2 geo;
    public int[] geo_idx;
    public int[] geo_dst;
    public String[] name;
    public String[] desc;
    public int[] lunar;
    public int[] d;
    public int[] m;
    public int[] y;
    public int[] duration;
    public int[] offset;
    public int[] fraction;
    public int[] period;

    /**
     * Size must not be negative, since every array is allocated to that length. Geo is stored as
     * given, not copied. The arrays start with null strings and zero ints.
     */
    public MyEventsContainer3(int version_event, int size, MyLocations2 geo)
    {
        this.version_event = version_event;
        this.size = size;
        this.geo = geo;
        geo_idx = new int[size];
        geo_dst = new int[size];
        name = new String[size];
        desc = new String[size];
        lunar = new int[size];
        d = new int[size];
        m = new int[size];
        y = new int[size];
        duration = new int[size];
        offset = new int[size];
        fraction = new int[size];
        period = new int[size];
    }
}

/*
 * Stores event entries as parallel arrays of length size, so each index refers to one entry in
 * every array. The version number is kept alongside the entries.
 */
package com.teltavio.calendar.myevents;

public class MyEventsContainer2
{
    public int version;
    public int size;
    public String[] name;
    public int[] lunar;
    public int[] m;
    public int[] d;
    public String[] desc;
    public int[] extend;
    public int[] offset;
    
    /**
     * Allocates every array to length size, so strings start null and ints start at zero.
     */
    public MyEventsContainer2(int version, int size)
    {
        this.version = version;
        this.size = size;
        name = new String[size];
        lunar = new int[size];
        m = new int[size];
        d = new int[size];
        desc = new String[size];
        extend = new int[size];
        offset = new int[size];
    }
}

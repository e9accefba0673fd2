/*
 * Holds event entries as parallel arrays all allocated to length size, with index i describing one
 * entry across name, masa, tithi and description.
 */
package com.teltavio.calendar.myevents;

public class MyEventsContainer
{
    public int version;
    public int size;
    public String[] name;
    public int[] masa;
    public int[] tithi;
    public String[] description;

    /**
     * Array entries start as null strings and zero ints until the caller fills them; version is
     * only stored.
     */
    public MyEventsContainer(int version, int size)
    {
        this.version = version;
        this.size = size;
        name = new String[size];
        masa = new int[size];
        tithi = new int[size];
        description = new String[size];
    }
}

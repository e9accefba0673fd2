package com.mhuss.AstroLib;

/*
 * Stand-in for AstroDate of Mark Huss's AstroLib (com.mhuss.AstroLib), which no package registry serves.
 * Only the members the app calls: a Gregorian calendar date and time of day, converted to and from
 * a Julian day after Meeus, "Astronomical Algorithms", chapter 7.
 */
public class AstroDate {

    public int day;
    public int month;
    public int year;
    private int secondsOfDay;

    // Midnight of the given date.
    public AstroDate(int day, int month, int year) {
        this(day, month, year, 0);
    }

    public AstroDate(int day, int month, int year, int secondsOfDay) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.secondsOfDay = secondsOfDay;
    }

    public AstroDate(int day, int month, int year, int hour, int minute, int second) {
        this(day, month, year, hour * 3600 + minute * 60 + second);
    }

    // The argument is the Julian day plus 0.5, added by every caller, so that its whole part is the
    // civil day and its fraction the time from midnight (Meeus 7, inverse).
    public AstroDate(double jdPlusHalf) {
        long z = (long) Math.floor(jdPlusHalf);
        long seconds = Math.round((jdPlusHalf - z) * 86400.0);
        if (seconds >= 86400) {
            z++;
            seconds -= 86400;
        }
        long a = z;
        if (z >= 2299161) {
            long alpha = (long) Math.floor((z - 1867216.25) / 36524.25);
            a = z + 1 + alpha - (long) Math.floor(alpha / 4.0);
        }
        long b = a + 1524;
        long c = (long) Math.floor((b - 122.1) / 365.25);
        long d = (long) Math.floor(365.25 * c);
        long e = (long) Math.floor((b - d) / 30.6001);
        day = (int) (b - d - (long) Math.floor(30.6001 * e));
        month = (int) (e < 14 ? e - 1 : e - 13);
        year = (int) (month > 2 ? c - 4716 : c - 4715);
        secondsOfDay = (int) seconds;
    }

    // Julian day of the date and time (Meeus 7.1). Months are not normalised: month 13 of a year
    // gives January of the next year.
    public static double jd(AstroDate date) {
        int y = date.year;
        int m = date.month;
        if (m <= 2) {
            y -= 1;
            m += 12;
        }
        double b = 0;
        // Gregorian calendar from 15 October 1582
        if (date.year > 1582 || (date.year == 1582 && (date.month > 10 || (date.month == 10 && date.day >= 15)))) {
            int a = (int) Math.floor(y / 100.0);
            b = 2 - a + Math.floor(a / 4.0);
        }
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + date.day + b - 1524.5
                + date.secondsOfDay / 86400.0;
    }

    public int hour() {
        return secondsOfDay / 3600;
    }

    public int minute() {
        return secondsOfDay / 60 % 60;
    }

    public int second() {
        return secondsOfDay % 60;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                year, month, day, hour(), minute(), second());
    }
}

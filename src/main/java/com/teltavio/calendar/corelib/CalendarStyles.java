/*
 * Holds shared display settings as static fields: date formatters, per-month colours and names,
 * weekday names, two typefaces, three text sizes and two icons. The static initializer builds the
 * formatters and allocates the arrays, and leaves the typefaces null and the sizes at zero.
 */
package com.teltavio.calendar.corelib;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public final class CalendarStyles {

    public static final DateTimeFormatter dateTimeFormatter;
    public static final DateTimeFormatter[] dateFormatters;
    public static final int[] monthColors;
    public static String[] monthNames;
    public static final String[] weekdayNames;
    public static Typeface regularTypeface, boldTypeface;
    public static float textSizeSmall, textSizeMedium, textSizeLarge;
    public static Drawable iconLeft, iconRight;

    static {
// DateTimeFormatters
        dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm  dd MMMM yyyy");
        // The order is fixed. Index 0 is a day-month-year pattern with the weekday, 1 to 4 are the
        // localized styles from FULL to SHORT, 5 is numeric day/month/year and 6 is ISO.
        dateFormatters = new DateTimeFormatter[]{
                DateTimeFormatter.ofPattern("dd MMMM yyyy, EEEE"),
                DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL),
                DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG),
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM),
                DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT),
                DateTimeFormatter.ofPattern("dd/MM/yyyy"),
                DateTimeFormatter.ISO_DATE
        };

// MonthNames
        monthColors = new int[12];
        // The twelve month slots and seven weekday slots start empty. monthNames is not final, so
        // the whole array can be replaced.
        monthNames = new String[12];
        weekdayNames = new String[7];
        regularTypeface = null;
        boldTypeface = null;
        textSizeSmall = 0;
        textSizeMedium = 0;
        textSizeLarge = 0;
    }
}

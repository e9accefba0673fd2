/*
 * Static constants and helpers shared across the app: fixed asset addresses and dialog tags, plus
 * three pure number-formatting functions that keep no state and can be called in any order.
 */
package com.teltavio.calendar.corelib;

/**
 * Addresses and fragment tags used by the main screen's drawer, and the three static helpers of
 * app/util/CommonUtils.kt that the Java code calls (the .kt stays out of the build).
 */
public final class CommonUtils {

    /**
     * In-app pages shown by ViewActivity. Each address names a text file shipped in the app's
     * assets (src/main/assets).
     */
    public static final String APP_HELP_INAPP = "file:///android_asset/help.txt";
    public static final String APP_ABOUT_INAPP = "file:///android_asset/about_events.txt";
    public static final String CHANGELOG_INAPP = "file:///android_asset/changelog.txt";

    /**
     * Fragment manager tags of the two About dialogs.
     */
    public static final String ACKNOWLEDGMENTS_DIALOG = "AcknowledgmentsDialogFragment";
    public static final String APP_DIALOG = "AboutDialogFragment";

    /**
     * Placeholder: stands for the address of this app's page in the app store.
     */
    public static final String APP_GOOGLE_PLAY_LINK_ = "https://example.com/app-store-page-of-this-app";

    private CommonUtils() {
    }

    // Pads single digits only: 5 gives "05", 12 stays "12".
    public static String padTwoDigits(int n) {
        // String concatenation turns the int into text; only values above 9 skip the "0" prefix.
        return n > 9 ? "" + n : "0" + n;
    }

    // A fraction of a day as "hh:mm", rounded to the nearest minute; negative values and NaN print "--:--".
    public static String formatTimeOfDay(double value) {
        // The comparison is negated because every comparison with NaN is false, so NaN fails value
        // >= 0.0 and is caught together with the negatives.
        if (!(value >= 0.0)) return "--:--";
        // Adding 0.5 before the int cast rounds to the nearest minute: 0.2604 days is 374.976
        // minutes, plus 0.5 gives 375.476, which casts to 375 and prints "06:15". A value of 1.0
        // or more gives hours from 24 up, so 1.0 prints "24:00".
        int totalMinutes = (int) (value * 24.0 * 60.0 + 0.5);
        return padTwoDigits(totalMinutes / 60) + ":" + padTwoDigits(totalMinutes % 60);
    }

    // Maps any angle onto the 0 to 360 range: -30 gives 330 and 725 gives 5.
    public static double normalizeDegrees(double d) {
        // Floor division takes off whole turns in both directions: for -30, floor(-30/360) is -1,
        // so -30 + 360 = 330; for 725, floor is 2, so 725 - 720 = 5. The next line adds one turn
        // if the result still comes out below zero.
        double d3 = d - (Math.floor(d / 360.0) * 360.0);
        return d3 < 0.0 ? d3 + 360.0 : d3;
    }
}

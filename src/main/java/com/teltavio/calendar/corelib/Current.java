/*
 * Global mutable state held in static fields of a class that is never instantiated. Any code reads
 * and writes these fields directly. For example, MyLocationActivity.applyLocation copies a saved
 * location into the location fields, and Masa calls ensureTithi on chandravarsha, so each field
 * must be set before the code that reads it runs. Nothing here synchronises access.
 */
package com.teltavio.calendar.corelib;

import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The static state of the running app: settings loaded from the default preferences,
 * the saved location in use, the loaded lunar year and its derived arrays.
 */
public final class Current {

    // Markers that tell the stored JSON versions apart (fields that only that version writes)
    public static final String GSON_FORMAT_EVENT_VERSION_1 = "\"masa\":";
    public static final String GSON_FORMAT_EVENT_VERSION_2 = "\"extend\":";
    public static final String GSON_FORMAT_EVENT_VERSION_3 = "\"version_event\":";
    /**
     * The version number that events are written with; GSON_FORMAT_EVENT_VERSION_3 marks that
     * form.
     */
    public static final int GSON_FORMAT_VERSION_EVENTS_CURRENT = 3;
    /**
     * MyLocations2 also has a timeZone field, so this marker also appears in version 2 JSON. A
     * reader must test for geo_idx before it takes a text as version 1.
     */
    public static final String GSON_FORMAT_LOCATION_VERSION_1 = "\"timeZone\":";
    public static final String GSON_FORMAT_LOCATION_VERSION_2 = "\"geo_idx\":";
    /**
     * Marks the MyLocationsProGuard form, whose name array is called locationnames.
     */
    public static final String GSON_FORMAT_VERSION_LOCATION_PROGUARD = "\"locationnames\":";
    public static final int GSON_FORMAT_VERSION_LOCATION_CURRENT = 2;
    public static final String ACTION_SHOW_FOR_MONTH = "com.teltavio.calendar.ACTION_SHOW_FOR_MONTH";

    // Settings (default preferences)
    public static int prime_location_index;
    public static boolean use_prime_location_for_my_events;
    public static boolean calendar_compatibility_ramanavami = true;
    public static boolean calendar_compatibility_two_main_holidays = true;
    public static boolean fill_monthview = true;
    public static int dtfmt_index;
    public static int theme_index;
    public static boolean horizontalCalendarLayout = true;
    public static int firstDayOfWeek = java.util.Calendar.MONDAY;
    public static int TextDescriptionFontSize = 19;
    public static float CalculationsAlgorithmAyanamsha = 24.1F;
    public static boolean CalculationsAlgorithmCelestial;
    public static boolean notifications_calendar_enable;
    /**
     * -1 lies outside the 0..63 range of saved location indices.
     */
    public static int indexCurrentLocation = -1;
    public static String language = "en";
    public static String PACKAGE_VERSION_ = "";

    // The saved location in use
    public static String location = "";
    public static String latitude = "0";
    public static String longitude = "0";
    public static String timeZone = "0";
    /**
     * The location's time zone in days (hours / 24). applyLocation and applyLocationByName set it
     * together with timeZone, so any code that changes timeZone must update it too.
     */
    public static double jdCorrectionTZ;
    public static int dstIndex = -1;
    /**
     * Position in locations_array, or a negative value for a location of the user's own, as stored
     * in MyLocations2.geo_idx.
     */
    public static int geoIndex;

    // Runtime state
    public static LunarCalendar chandravarsha;
    public static EkadashiFast[] fastEkadashiArray_;
    public static SolarDay[] solarDayAmavasyaArray_, solarDayPurnimaArray_;
    public static ArrayList<LocalDate> dateAmavasyaArray_, datePurnimaArray_, dateEkadashiArray_;
    public static ArrayList<ArrayList<ArrayDeque<Byte>>> visibleLunar2dArray_key_, visibleLunar2dArray_type_;
    public static ArrayList<Integer> visibleSolarArray_key_, visibleSolarArray_type_;
    public static String[] nameMasaArray_, namePresidingDeityMasaArray_, nameEkadashiArray_, tithiMasaArray_;
    public static String[] fast1Array_, fast2Array_;
    public static int HOLIDAYS4_ARRAY_SIZE;
    public static int adapterMonthViewPosition;
    public static AstroDate adLocalSelectedGRAY;
    public static int numDaysBeforeFastForActionBar_, numPakshaForActionBar_;
    public static int isDeepLinkAppRun;
    public static boolean isFirstAppRun;
    public static boolean dontApplayMagicAction;
    public static String DialogFragmentFullScreenTextLanguage = "";
    public static String appName = "", appTitle = "";
    public static String packageName = "";
    public static Locale locale = Locale.getDefault();
    public static int colorEkadashi, colorEkadashi50;
    /**
     * Both start outside the ranges of real coordinates, which are latitude ±90 and longitude
     * ±180.
     */
    public static double latitudeFused = 100, longitudeFused = 200;
    public static double timeZoneFusedLocation = 13;
    public static String nameFusedLocation = "";
}

/*
 * Static helpers that build and query per-year holiday state kept in Current and Single: four
 * event arrays (e1Array_ to e4Array_, key k in slot k-1) and a visibility grid of 13 masa rows by
 * 30 tithi slots, where each cell is a pair of parallel deques of keys and types.
 * fillCalendarArraysForCurrentChandravarsha clears that state, fills the built-in groups from
 * string resources, loads user events from JSON in preferences, and enters each event visible in
 * chandravarsha's year into the grid. The filter and lookup methods then read the grid and turn a
 * (type, key) pair back into an event, name or fast text. Key and type deques of a cell must keep
 * the same length and order, because readers walk them with two iterators in lockstep. The
 * deep-link helpers write default preferences and seed saved locations.
 */
package com.teltavio.calendar;

import static com.teltavio.calendar.gui.Single.e1Array_;
import static com.teltavio.calendar.gui.Single.e2Array_;
import static com.teltavio.calendar.gui.Single.e3Array_;
import static com.teltavio.calendar.gui.Single.e4Array_;
import static com.teltavio.calendar.gui.VEvent.DURATION_UNDEFINED;
import static com.teltavio.calendar.gui.VEvent.FRACTION_UNDEFINED;
import static com.teltavio.calendar.gui.VEvent.OFFSET_UNDEFINED;
import static com.teltavio.calendar.gui.VEvent.PERIOD_INITIAL;
import static com.teltavio.calendar.gui.VEvent.UNDEFINED_Y;
import static com.teltavio.calendar.corelib.CalendarUtils.jdToLocalDate;
import static com.teltavio.calendar.corelib.CalendarUtils.loadLocalizedNames;
import static com.teltavio.calendar.corelib.Current.GSON_FORMAT_EVENT_VERSION_1;
import static com.teltavio.calendar.corelib.Current.GSON_FORMAT_EVENT_VERSION_2;
import static com.teltavio.calendar.corelib.Current.GSON_FORMAT_EVENT_VERSION_3;
import static com.teltavio.calendar.corelib.Current.PACKAGE_VERSION_;
import static com.teltavio.calendar.corelib.Current.calendar_compatibility_ramanavami;
import static com.teltavio.calendar.corelib.Current.calendar_compatibility_two_main_holidays;
import static com.teltavio.calendar.corelib.Current.chandravarsha;
import static com.teltavio.calendar.corelib.Current.dateAmavasyaArray_;
import static com.teltavio.calendar.corelib.Current.dateEkadashiArray_;
import static com.teltavio.calendar.corelib.Current.datePurnimaArray_;
import static com.teltavio.calendar.corelib.Current.dtfmt_index;
import static com.teltavio.calendar.corelib.Current.fastEkadashiArray_;
import static com.teltavio.calendar.corelib.Current.fast1Array_;
import static com.teltavio.calendar.corelib.Current.fast2Array_;
import static com.teltavio.calendar.corelib.Current.fill_monthview;
import static com.teltavio.calendar.corelib.Current.location;
import static com.teltavio.calendar.corelib.Current.notifications_calendar_enable;
import static com.teltavio.calendar.corelib.Current.packageName;
import static com.teltavio.calendar.corelib.Current.prime_location_index;
import static com.teltavio.calendar.corelib.Current.solarDayAmavasyaArray_;
import static com.teltavio.calendar.corelib.Current.solarDayPurnimaArray_;
import static com.teltavio.calendar.corelib.Current.theme_index;
import static com.teltavio.calendar.corelib.Current.use_prime_location_for_my_events;
import static com.teltavio.calendar.corelib.Current.visibleSolarArray_key_;
import static com.teltavio.calendar.corelib.Current.visibleSolarArray_type_;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.VEvent;
import com.teltavio.calendar.myevents.MyEventsContainer;
import com.teltavio.calendar.myevents.MyEventsContainer2;
import com.teltavio.calendar.myevents.MyEventsContainer3;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.EkadashiFast;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.LunarCalendar;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.corelib.MyLocations2;
import com.teltavio.calendar.corelib.SolarDay;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Util {
    /**
     * True when the key cell at row masa-1 and slot tithi holds at least one entry. A cell that
     * was never filled is null and counts as no events, the same as an empty deque. masa is
     * 1-based, but tithi indexes the 30-slot row directly, so it must be 0 to 29.
     */
    public static boolean checkEventsForTithi(int masa, int tithi) {
        if (Current.visibleLunar2dArray_key_.get(masa - 1).get(tithi) != null &&
                !Current.visibleLunar2dArray_key_.get(masa - 1).get(tithi).isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Appends to listOfKeys and listOfTypes every entry of cell (currentMonthInt-1, currTithiInt)
     * whose type group is switched on by its flag. The output deques are only added to and never
     * cleared, so a caller can collect several cells into them. flagInvisible blocks types 1 to 3
     * but not type 4, so user events still pass when it is set. Example: a cell with keys [5, 2]
     * and types [1, 4], flagFirst false and flagFourth true, yields key 2 with type 4 only.
     */
    public static void filterEventsForMasaTithiFromVISIBLE(
            ArrayDeque<Byte> listOfKeys, ArrayDeque<Byte> listOfTypes,
            int currentMonthInt, // Masa
            int currTithiInt,
            // Flags:
            boolean flagFirst, boolean flagSecond, boolean flagThird, boolean flagFourth,
            boolean flagInvisible
    ) {
        // test for type and key
        ArrayDeque<Byte> listOfKeysCurr = Current.visibleLunar2dArray_key_.get(currentMonthInt - 1).get(currTithiInt);
        // This log runs only when the cell has entries.
        if (listOfKeysCurr != null && !listOfKeysCurr.isEmpty()) {
            Log.e("Util", "filterEventsForMasaTithiFromVISIBLE() : listOfKeysCurr = " + listOfKeysCurr.toString() +
                    "  for currTithiInt=" + currTithiInt);
        }
        // A null or empty cell adds nothing to either output deque.
        if (listOfKeysCurr != null && !listOfKeysCurr.isEmpty()) {
            // actual filter code is here
            Iterator<Byte> typeIterator = Current.visibleLunar2dArray_type_.get(currentMonthInt - 1).get(currTithiInt).iterator();
            Iterator<Byte> keyIterator = listOfKeysCurr.iterator();
            while (keyIterator.hasNext()) {
                Byte myKey = keyIterator.next();
                // The n-th type belongs to the n-th key. Reading them in pairs keeps that pairing
                // intact.
                Byte myType = typeIterator.next();
                // Type 3 keys 41, 42 and 43 are never copied to the output; AlarmService lists
                // them through its own extended-properties pass.
                boolean isEkadashi = myType == 3 && (myKey == 41 || myKey == 42 || myKey == 43);
                if (isEkadashi) {
                    continue;
                }
                // Select entries that need to bee added
                boolean addToFilteredArray = false;
                // myType unboxes from Byte, so each case compares the numeric value.
                switch (myType) {
                    case 1: {
                        // passed from calender settings and type 1
                        if (flagFirst && !flagInvisible) {
                            addToFilteredArray = true;
                        }
                        break;
                    }
                    case 2: {
                        if (flagSecond && !flagInvisible) {
                            addToFilteredArray = true;
                        }
                        break;
                    }
                    case 3: {
                        if (flagThird && !flagInvisible) {
                            addToFilteredArray = true;
                        }
                        break;
                    }
                    case 4: {
                        // Type 4 ignores flagInvisible, unlike types 1 to 3.
                        if (flagFourth) {
                            addToFilteredArray = true;
                        }
                        break;
                    }
                    // An unknown type is logged and dropped, so a bad grid entry never reaches the
                    // output.
                    default: {
                        Log.e("Util", "Unknown type = " + myType);
                        addToFilteredArray = false;
                        break;
                    }
                }
                // Add to listOfKeys and listOfTypes
                if (addToFilteredArray) {
                    // Type and key are appended together, so they share the same position in the
                    // output pair and keep it aligned.
                    listOfTypes.add(myType);
                    listOfKeys.add(myKey);
                }
            }
        }
    }

    /**
     * For every loaded solar user event whose month and day match curr, appends type 4 and that
     * event's key. Lunar entries and null slots are skipped. The year is not compared, so a solar
     * event matches on the same month and day in any year. Nothing is added when the size counter
     * is below 1 or the array is absent or empty.
     */
    public static void filterSolarEvents(ArrayDeque<Byte> listOfKeys, ArrayDeque<Byte> listOfTypes,
                                         LocalDate curr) {
        if (Current.HOLIDAYS4_ARRAY_SIZE < 1 || e4Array_ == null || e4Array_.length < 1) {
            return;
        }
        Log.e("Util", "filterSolarEvents() for date = " + curr.toString());

        // search in E4 Array
        for (AbstractEvent absEvent : e4Array_) {
            // The loaders build every non-null slot as a VEvent, and the cast is needed to reach
            // lunar(), getM() and getD().
            VEvent event = (VEvent) absEvent;
            if (event == null || event.lunar()) continue;
            // Example: curr with month value 3 and day 15 matches an event whose getM() is 3 and
            // getD() is 15.
            if (curr.getMonthValue() == event.getM() && curr.getDayOfMonth() == event.getD()) {
                // add event
                Byte index = event.getKey();
                listOfTypes.add((byte) 4);
                listOfKeys.add(index);
            }
        }
    }

    /**
     * The list holds the same VEvent objects as e4Array_, so changes to them show through; null
     * slots are left out. It is empty when nothing is loaded.
     */
    public static ArrayList<VEvent> fillMyEventArrayFromE4Array() {
        // Capacity is only a sizing hint; the extra one keeps it positive when the counter is 0.
        ArrayList<VEvent> list = new ArrayList<VEvent>(Current.HOLIDAYS4_ARRAY_SIZE + 1);
        if (Current.HOLIDAYS4_ARRAY_SIZE < 1 || e4Array_ == null || e4Array_.length < 1) {
            return list;
        }

        for (AbstractEvent absEvent : e4Array_) {
            if (absEvent == null) continue;
            list.add((VEvent) absEvent);
        }
        return list;
    }

    /**
     * Counts non-null slots whose isVisible() is true. Unlike filterSolarEvents, it checks only
     * the array and not HOLIDAYS4_ARRAY_SIZE, so it returns 0 when no user events were loaded.
     */
    public static int getNumberOfVisibleMyEvents() {
        int count = 0;
        if (e4Array_ == null || e4Array_.length <= 0) {
            return 0;
        }

        for (AbstractEvent absEvent : e4Array_) {
            if (absEvent != null && absEvent.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Maps the Current.language code to a fixed position in the localized language option array,
     * so the resource order must match these positions and the array needs at least 12 entries.
     * Any other code falls back to entry 0.
     */
    public static String getCurrentLanguageName(final Resources res) {
        final String[] langOptions = res.getStringArray(R.array.pref_lang_opts_arr_calendar);
        if (Current.language.equals("en")) return langOptions[0]; // English
        if (Current.language.equals("bn")) return langOptions[1]; // Bengali
        if (Current.language.equals("hi")) return langOptions[2]; // Hindi
        if (Current.language.equals("uk")) return langOptions[3]; // Ukrainian
        if (Current.language.equals("pt")) return langOptions[4]; // Portuguese
        if (Current.language.equals("es")) return langOptions[5]; // Spanish
        if (Current.language.equals("it")) return langOptions[6]; // Italian
        if (Current.language.equals("fr")) return langOptions[7]; // French
        if (Current.language.equals("de")) return langOptions[8]; // German
        if (Current.language.equals("nl")) return langOptions[9]; // Dutch
        if (Current.language.equals("ru")) return langOptions[10]; // Russian
        if (Current.language.equals("hu")) return langOptions[11]; // Hungarian
        return langOptions[0]; // English
    }

    /**
     * Index 0 means no prime location is chosen, and the plain location string is returned.
     * Otherwise the prime name is appended after a slash. Example: location "X" with index 2 gives
     * "X/" followed by entry 2 of the prime option array.
     */
    public static String getEventLocation(Context context) {
        if (prime_location_index == 0) {
            return location;
        } else {
            return location + "/" + getPrimeName(context);
        }
    }

    /**
     * Same shape as getEventLocation, but driven by the user-event switch instead of the index.
     * With the switch on and prime_location_index at 0, getPrimeName returns location, which gives
     * "location/location".
     */
    public static String getEventLocationForMyEvents(Context context) {
        if (!use_prime_location_for_my_events) {
            return location;
        } else {
            return location + "/" + getPrimeName(context);
        }
    }

    /**
     * Entry 0 of the prime option array is never read here; index 0 returns location instead.
     */
    public static String getPrimeName(Context context) {
        if (prime_location_index != 0) {
            Resources mResources = context.getResources();
            String[] mPrimeNames = mResources.getStringArray(R.array.pref_prime_location_opts_arr);
            return mPrimeNames[prime_location_index];
        } else {
            return location;
        }
    }

    /**
     * Builds "masas/deities" for the current masa of a year with a leap month. A masa before the
     * leap month or after its regular partner is paired with the next name using "-". The leap
     * masa and its regular partner are joined with "+", each putting its own name first. Example
     * with adhikaMasaIndex 4 and adhikaMasaNext 5: masa 2 gives n2-n3, masa 4 gives n4+n5, masa 5
     * gives n5+n4, and masa 12 gives n12 alone. The name arrays need at least 13 entries, because
     * masa 11 reads index 12.
     */
    public static String getVedicAndVaishnavaMasasInLeap() {
        LunarCalendar lunarYear = Current.chandravarsha;
        // findMasaIndex is shifted down by one, so masa is used directly as an index into the name
        // arrays.
        int masa = lunarYear.findMasaIndex(lunarYear.localJulianDay) - 1;
        int adhikaMasa = Current.chandravarsha.adhikaMasaIndex;
        int nijaMasa = Current.chandravarsha.adhikaMasaNext;
        String masaNames;
        String deityNames;
        // The branches are tested in order, so a masa value equal to both indexes takes the adhika
        // branch.
        if (masa < adhikaMasa) {
            masaNames = Current.nameMasaArray_[masa] + "-" + Current.nameMasaArray_[masa + 1];
            deityNames = Current.namePresidingDeityMasaArray_[masa] + "-"
                    + Current.namePresidingDeityMasaArray_[masa + 1];
        } else if (masa == adhikaMasa) {
            // leap month joined with the regular one
            masaNames = Current.nameMasaArray_[adhikaMasa] + "+" + Current.nameMasaArray_[nijaMasa];
            // The deity string is built in the same order as the masa string, so the two halves of
            // the result correspond position by position.
            deityNames = Current.namePresidingDeityMasaArray_[adhikaMasa] + "+"
                    + Current.namePresidingDeityMasaArray_[nijaMasa];
        } else if (masa == nijaMasa) {
            // The regular month of the pair comes first here, mirroring the adhika branch.
            masaNames = Current.nameMasaArray_[nijaMasa] + "+" + Current.nameMasaArray_[adhikaMasa];
            deityNames = Current.namePresidingDeityMasaArray_[nijaMasa] + "+"
                    + Current.namePresidingDeityMasaArray_[adhikaMasa];
        } else if (masa > nijaMasa) {
            // the last masa has no following one
            masaNames = Current.nameMasaArray_[masa]
                    + (masa == 12 ? "" : "-" + Current.nameMasaArray_[masa + 1]);
            deityNames = Current.namePresidingDeityMasaArray_[masa]
                    + (masa == 12 ? "" : "-" + Current.namePresidingDeityMasaArray_[masa + 1]);
        } else {
            // Reached when masa lies between the two indexes without matching either, for example
            // when adhikaMasaNext is below adhikaMasaIndex. The result is then just "/".
            deityNames = "";
            masaNames = "";
        }
        return masaNames + "/" + deityNames;
    }

    /**
     * Resolves a grid (type, key) pair to its event. The key is 1-based, so key k reads slot k-1
     * of that type's array and must lie between 1 and the array length. A group that was not
     * loaded yields null, as does an unknown type. res is not used.
     */
    public static AbstractEvent getHolidayPointer(final Resources res, Byte type, Byte key) {
        AbstractEvent ret = null;

        switch (type) {
            case 1: {
                if (e1Array_ == null) {
                    return null;
                }
                // The arrays for groups 1 to 3 are null when their show preference was off at fill
                // time.
                ret = e1Array_[key - 1];
                break;
            }
            case 2: {
                if (e2Array_ == null) {
                    return null;
                }
                ret = e2Array_[key - 1];
                break;
            }
            case 3: {
                if (e3Array_ == null) {
                    return null;
                }
                ret = e3Array_[key - 1];
                break;
            }
            case 4: {
                if (e4Array_ == null) {
                    return null;
                }
                ret = e4Array_[key - 1];
                break;
            }
            default: {
                Log.e("Util", "Unknown type = " + type);
                break;
            }
        }
        return ret;
    }

    /**
     * Appends one key/type pair to the grid cell for masa and tithi, both 1-based. Example: masa
     * 12 and tithi 30 write to row 11, slot 29. Duplicates are not checked, so adding the same
     * pair twice lists it twice, and every reader will see it twice.
     */
    public static void addLunarEventToVISIBLE(byte type, byte masa, byte tithi, byte key) {
        ArrayList<ArrayDeque<Byte>> listKeysMonth = Current.visibleLunar2dArray_key_.get(masa - 1);
        ArrayList<ArrayDeque<Byte>> listTypesMonth = Current.visibleLunar2dArray_type_.get(masa - 1);
        ArrayDeque<Byte> listKeysTithi = listKeysMonth.get(tithi - 1);
        ArrayDeque<Byte> listTypesTithi = listTypesMonth.get(tithi - 1);
        // Only the key cell decides. When it is null, both cells are replaced by new empty deques,
        // which drops any type entries left in that slot, so the pair starts aligned.
        if (listKeysTithi == null) {
            listKeysTithi = new ArrayDeque<Byte>(2);
            listTypesTithi = new ArrayDeque<Byte>(2);
            listKeysMonth.set(tithi - 1, listKeysTithi);
            listTypesMonth.set(tithi - 1, listTypesTithi);
        }
        listKeysTithi.add(key);
        listTypesTithi.add(type);
    }

    /**
     * The solar grid is a flat pair of lists with no date attached. Position alone pairs a key
     * with its type.
     */
    public static void addSolarEventToVISIBLE(int type, int key) {
        visibleSolarArray_key_.add(key);
        visibleSolarArray_type_.add(type);
    }

    /**
     * Creates a built-in event named by entry key-1 of nameArr and shortDescArr, and stores it in
     * slot key-1 of the group array, which must already be allocated. For types other than 1 to 3,
     * nothing is stored and null is returned. The event is returned so callers can chain
     * setExtendedProperties, as e3ArrayFillThird does. The grid is not touched here; events enter
     * it later through addLunarToVisible2dArray.
     */
    public static AbstractEvent addLunarEvent(byte type, byte masa, byte tithi, byte key,
                                              String[] nameArr, String[] shortDescArr) {
        // The event is constructed before the type is checked, so the name arrays are indexed even
        // for an unknown type.
        VEvent event = new VEvent(type, key, nameArr[key - 1], masa, tithi, shortDescArr[key - 1]);
        switch (type) {
            case 1: {
                e1Array_[key - 1] = event;
                break;
            }
            case 2: {
                e2Array_[key - 1] = event;
                break;
            }
            case 3: {
                e3Array_[key - 1] = event;
                break;
            }
            default: {
                Log.e("Util", "Unknown type = " + type);
                event = null;
                break;
            }
        }
        return event;
    }

    /**
     * Builds a lunar user event of type 4. Unlike addLunarEvent, it stores nothing; the caller
     * places the result in e4Array_. Name and description come from entry key-1 of the passed
     * arrays, which the loader fills at that position just before the call.
     */
    public static AbstractEvent addLunarMyEvent(int yearNumber, byte masa, byte tithi, byte key,
                                                String[] nameArr, String[] shortDescArr,
                                                int geoIdx, int geoDst,
                                                int duration, int offset, int fraction, int period) {
        VEvent event = new VEvent(true, (byte) 4, key,
                nameArr[key - 1], yearNumber,
                masa, tithi, shortDescArr[key - 1],
                geoIdx, geoDst);
        // The four extended values are applied after construction, overriding whatever the
        // constructor set for them.
        event.setExtendedProperties(duration, offset, fraction, period);
        return event;
    }

    /**
     * Same as addLunarMyEvent but with the lunar flag false. masa and tithi then carry the month
     * and day of month, which the loader checks against 12 and 31.
     */
    public static AbstractEvent addSolarMyEvent(int yearNumber, byte masa, byte tithi, byte key,
                                                String[] nameArr, String[] shortDescArr,
                                                int geoIdx, int geoDst,
                                                int duration, int offset, int fraction, int period) {
        VEvent event = new VEvent(false, (byte) 4, key,
                nameArr[key - 1], yearNumber,
                masa, tithi, shortDescArr[key - 1],
                geoIdx, geoDst);
        event.setExtendedProperties(duration, offset, fraction, period);
        return event;
    }

    /**
     * Rebuilds e4Array_ from an edited list of VEvents. Entry i becomes key i+1 in slot i, as a
     * fresh VEvent carrying its fields, extended properties and solar date. The first
     * HOLIDAYS4_ARRAY_SIZE entries are read, so both the list and e4Array_ must be at least that
     * long. An entry with a null or empty name is skipped and leaves slot i as it was. The grid is
     * not cleared here, so type-4 entries already in it stay; removeAllMyEventsFromVISIBLE removes
     * those.
     */
    public static void addAllMyEventsFromList(ArrayList<VEvent> list) {
        for (int i = 0; i < Current.HOLIDAYS4_ARRAY_SIZE; i++) {
            boolean isLunar = list.get(i).lunar();
            // d and m are shifted down by one here and back up when the VEvent is built, so the
            // values pass through unchanged.
            int tithi = list.get(i).d - 1;
            // The listed masa is already the stored masa number; VEvent maps it onto the year's
            // masas itself, so it is copied unchanged.
            int masa = list.get(i).m - 1;
            String name = list.get(i).name;
            String desc = list.get(i).desc;
            if (name == null || name.isEmpty()) continue;
            // The key comes from the list position, not from the old event, so keys are renumbered
            // to match their slots.
            VEvent event = new VEvent(isLunar, (byte) 4, (byte) (i + 1),
                    name, list.get(i).y, (byte) (masa + 1), (byte) (tithi + 1), desc,
                    list.get(i).geo_idx, list.get(i).geo_dst);
            event.setExtendedProperties(list.get(i).getDuration(), list.get(i).getOffset(),
                    list.get(i).getFraction(), list.get(i).getPeriod());
            event.setSolarDate(list.get(i).getSolarDate());
            // Replacing the slot drops the old object. A list obtained earlier from
            // fillMyEventArrayFromE4Array still holds the old events.
            e4Array_[i] = event;
            // set VisibleMyEvents + Visible Local Date
            if (event.calculateVisibilityInGaurabda(Current.chandravarsha.yearNumber)) {
                // An invisible event is stored in the array but gets neither a grid entry nor
                // local dates here, unlike the full rebuild, which fills dates for every loaded
                // user event.
                event.addLunarToVisible2dArray();
                event.fillLocalDateArrayForMyEvents();
            }
        }
    }


    /**
     * For each visible built-in event entered in the grid row for this masa (1-based) that has no
     * solar date yet, derives one from the tithi's sunrise Julian day at the prime location and
     * stores it. Events that already have a date are left alone, so calling this again for the
     * same masa only repeats lookups. currEAIndex1 and currEAIndex2 are 1-based positions in
     * fastEkadashiArray_. They are used only for the key-10 adjustment of type 1. Type-4 entries
     * are skipped.
     */
    public static void fillLocalDateForLunar123EventsInMasaVISIBLE(int month, int currEAIndex1, int currEAIndex2) {
        ArrayList<ArrayDeque<Byte>> listKeysMonth = Current.visibleLunar2dArray_key_.get(month - 1);
        // Loop by Tithis:
        for (int i = 0; i < 30; i++) {
            // Loop by Events
            ArrayDeque<Byte> listKeysTithi = listKeysMonth.get(i);
            // Slot i holds tithi i+1, matching addLunarEventToVISIBLE, which is why getTithiDate
            // receives i + 1.
            if (listKeysTithi == null || listKeysTithi.isEmpty()) continue;
            Iterator<Byte> iterator_key_ = listKeysTithi.iterator();
            Iterator<Byte> iterator_type_ = Current.visibleLunar2dArray_type_
                    .get(month - 1).get(i).iterator();
            while (iterator_key_.hasNext()) {
                Byte key = iterator_key_.next();
                Byte type = iterator_type_.next();
                // Check solar date not set for visible events
                AbstractEvent[] eventArray = null;
                switch (type) {
                    case 1: {
                        eventArray = e1Array_;
                        break;
                    }
                    case 2: {
                        eventArray = e2Array_;
                        break;
                    }
                    case 3: {
                        eventArray = e3Array_;
                        break;
                    }
                    case 4: {
                        // Skip MyEvents in this method
                        continue;
                    }
                    default: {
                        Log.e("Util", "Unknown type = " + type);
                        eventArray = null;
                        break;
                    }
                }
                // Invisible events are left without a solar date.
                if (!eventArray[key - 1].isVisible()) continue;
                // An event that already has a solar date keeps it, so each event is dated at most
                // once across passes.
                if (!eventArray[key - 1].isEmptySolarDate()) {
                    continue;
                }

                // Find out Solar Event date
                double currTithiJD = Current.chandravarsha.getTithiDate(month, i + 1, Current.prime_location_index).longSunriseJd();
                // Later conversions in this method rebuild tempDate from the same sunrise Julian
                // day shifted by whole days (+1 or -1), each keeping the same +0.5.
                AstroDate tempDate = new AstroDate(currTithiJD + 0.5);
                LocalDate solarCurrent = LocalDate.of(tempDate.year, tempDate.month, tempDate.day);

                if (type == 1) {
                    // For key 10 of type 1 with this compatibility switch on, baseSolar is the day
                    // after the tithi. If the fast at currEAIndex1 starts on that day, judged by
                    // its startArc midnight, the holiday moves to the day before the tithi.
                    // Otherwise the fast at currEAIndex2 is tested the same way. Example: the
                    // tithi sunrise falls on day D; a fast starting on D+1 puts the holiday on
                    // D-1, and any other start leaves it on D.
                    if (key == 10 && Current.calendar_compatibility_ramanavami) { // Ramanavami check
                        // CASE: Next Dashami is Ekadashi
                        tempDate = new AstroDate(currTithiJD + 1.0 + 0.5);
                        // A null EkadashiFast slot leaves fastSolar null, which never matches, so
                        // the date stays where it was.
                        LocalDate baseSolar = LocalDate.of(tempDate.year, tempDate.month, tempDate.day);
                        LocalDate fastSolar = null;
                        EkadashiFast ekadashiFast = fastEkadashiArray_[currEAIndex1 - 1];
                        if (ekadashiFast != null) {
                            fastSolar = jdToLocalDate(ekadashiFast.startArc.jdMidnight);
                        }
                        if (fastSolar != null && fastSolar.equals(baseSolar)) {
                            tempDate = new AstroDate(currTithiJD - 1.0 + 0.5);
                            baseSolar = LocalDate.of(tempDate.year, tempDate.month, tempDate.day);
                            solarCurrent = baseSolar;
                        } else {
                            ekadashiFast = fastEkadashiArray_[currEAIndex2 - 1];
                            fastSolar = null;
                            if (ekadashiFast != null) {
                                fastSolar = jdToLocalDate(ekadashiFast.startArc.jdMidnight);
                            }
                            if (fastSolar != null && fastSolar.equals(baseSolar)) {
                                tempDate = new AstroDate(currTithiJD - 1.0 + 0.5);
                                baseSolar = LocalDate.of(tempDate.year, tempDate.month, tempDate.day);
                                solarCurrent = baseSolar;
                            }
                        }
                    }

                    // CompatibilityCheck - modify
                    if (!Current.calendar_compatibility_two_main_holidays) {
                        // With the two-main-holidays switch off, each of the 14 group-1 dates is
                        // compared with the current result, and a match moves the result to the
                        // day after the tithi. The loop does not stop at a match, but every later
                        // match sets that same next day. The result therefore moves at most to
                        // D+1, and this can also replace a key-10 move to D-1 when D-1 is already
                        // taken.
                        LocalDate baseSolar = null;
                        for (int k = 0; k < 14; k++) {
                            baseSolar = e1Array_[k].getSolarDate();
                            // A slot whose solar date is not set yet returns null here and is
                            // passed over.
                            if (baseSolar != null && baseSolar.equals(solarCurrent)) {
                                // move to the next day
                                tempDate = new AstroDate(currTithiJD + 1.0 + 0.5);
                                baseSolar = LocalDate.of(tempDate.year, tempDate.month, tempDate.day);
                                solarCurrent = baseSolar;
                            }
                        }
                    }
                }
                // The date is stored on the shared event object, so a later pass skips this event
                // through isEmptySolarDate.
                eventArray[key - 1].setSolarDate(solarCurrent);
            } // while events
        } // for Tithis
    }

    /**
     * Same lookup as getHolidayPointer, but returns getName() of slot key-1. A group that was not
     * loaded yields a marker string ("empty1" to "empty4") instead of null, and an unknown type
     * yields null. res is not used.
     */
    public static String getHolidayName(final Resources res, Byte type, Byte key) {
        String ret = null;

        switch (type) {
            case 1: {
                if (e1Array_ == null) {
                    return "empty1";
                }
                ret = e1Array_[key - 1].getName();
                break;
            }
            case 2: {
                if (e2Array_ == null) {
                    return "empty2";
                }
                ret = e2Array_[key - 1].getName();
                break;
            }
            case 3: {
                if (e3Array_ == null) {
                    return "empty3";
                }
                ret = e3Array_[key - 1].getName();
                break;
            }
            case 4: {
                if (e4Array_ == null) {
                    return "empty4";
                }
                ret = e4Array_[key - 1].getName();
                break;
            }
            default: {
                Log.e("Util", "Unknown type = " + type);
                ret = null;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the fast text for key k from entry k-1 of the type's resource array. Each array is
     * loaded into Current on first use and reused after that. Only types 1 and 2 have fast texts;
     * any other type yields null.
     */
    public static String getHolidayFast(final Resources res, Byte type, Byte key) {
        String ret = null;

        switch (type) {
            case 1: {
                if (Current.fast1Array_ == null) {
                    Current.fast1Array_ = res.getStringArray(R.array.holiday_fast1_array);
                }
                // The field is read through the static import, which sees the array just stored by
                // the line above.
                ret = fast1Array_[key - 1];
                break;
            }
            case 2: {
                if (Current.fast2Array_ == null) {
                    Current.fast2Array_ = res.getStringArray(R.array.holiday_fast2_array);
                }
                ret = fast2Array_[key - 1];
                break;
            }
            default: {
                Log.e("Util", "Unknown type = " + type);
                ret = null;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns a drawable resource name, not an id: true picks the blue variant and false the
     * yellow one.
     */
    public static String getDrawableName(boolean daylightTheme) {
        if (daylightTheme) {
            // Day theme
            return "ic_om_192_blue_om";
        }
        // Night theme
        return "ic_om_192_yellow_om";
    }

    /**
     * key is 1-based, and slot key-1 must hold a loaded user event, since the slot is cast and
     * used without a null check.
     */
    public static boolean isMyEventLunar(Byte key) {
        return ((VEvent) e4Array_[key - 1]).lunar();
    }

    /**
     * Removes each type-4 entry with this key from the cell for month and tithi, both 1-based, and
     * keeps all other entries in their order. The cell pair is replaced by new deques rather than
     * edited in place, so anyone holding the old deques still sees the old contents. Example: keys
     * [3, 7, 3] with types [2, 4, 4] and key 3 leave keys [3, 7] and types [2, 4].
     */
    public static void removeMyEventFromVISIBLE(int month, int tithi, int key) {
        ArrayList<ArrayDeque<Byte>> listKeysMonth = Current.visibleLunar2dArray_key_.get(month - 1);
        ArrayList<ArrayDeque<Byte>> listTypesMonth = Current.visibleLunar2dArray_type_.get(month - 1);
        ArrayDeque<Byte> listKeysTithi = listKeysMonth.get(tithi - 1);
        // Check for event exist
        if (listKeysTithi == null || listKeysTithi.isEmpty()) {
            return;
        }
        ArrayDeque<Byte> listTypesTithi = listTypesMonth.get(tithi - 1);
        // Create in copies
        ArrayDeque<Byte> listKeysTithi2 = new ArrayDeque<Byte>(2);
        ArrayDeque<Byte> listTypesTithi2 = new ArrayDeque<Byte>(2);

        // remove the given MY_EVENT
        Iterator<Byte> iterator_ = listTypesTithi.iterator();
        for (Byte element : listKeysTithi) {
            Byte type = iterator_.next();
            // element unboxes to a byte and compares with the int key by value. A key above 127
            // can never match.
            if (type == 4 && element == key) {
                //not add to new arrays
            } else {
                // CopyByLink this elements to new arrays
                listKeysTithi2.add(element);
                listTypesTithi2.add(type);
            }
        }
        // Both cells are set together, so the key and type deques stay the same length.
        listKeysMonth.set(tithi - 1, listKeysTithi2);
        listTypesMonth.set(tithi - 1, listTypesTithi2);
    }

    /**
     * Strips all type-4 entries from every tithi of the first masaCount rows and keeps the
     * built-in types in their order. Each non-empty cell is replaced by new deques even when
     * nothing is removed. Rows at or beyond masaCount keep their entries. A cell left with nothing
     * becomes an empty deque rather than null, which checkEventsForTithi and the filters treat the
     * same as null.
     */
    public static void removeAllMyEventsFromVISIBLE() {
        ArrayList<ArrayDeque<Byte>> listKeysMonth;
        ArrayList<ArrayDeque<Byte>> listTypesMonth;
        ArrayDeque<Byte> listKeysTithi;
        ArrayDeque<Byte> listTypesTithi;

        // Loop by Months:
        for (int j = 0; j < Current.chandravarsha.masaCount; j++) {
            // Row j is the 0-based masa row, the same indexing that addLunarEventToVISIBLE
            // produces from masa-1.
            listKeysMonth = Current.visibleLunar2dArray_key_.get(j);
            listTypesMonth = Current.visibleLunar2dArray_type_.get(j);
            // Loop by Events
            for (int i = 0; i < 30; i++) {
                listKeysTithi = listKeysMonth.get(i);

                if (listKeysTithi == null || listKeysTithi.isEmpty()) continue;
                listTypesTithi = listTypesMonth.get(i);
                // Create in copies
                ArrayDeque<Byte> listKeysTithi2 = new ArrayDeque<Byte>(2);
                ArrayDeque<Byte> listTypesTithi2 = new ArrayDeque<Byte>(2);
                // exclude all MY_EVENTS
                Iterator<Byte> iterator_type_ = listTypesTithi.iterator();
                for (Byte myKey: listKeysTithi) {
                    Byte myType = iterator_type_.next();
                    // Types 1 to 3 are kept by reference to the same Byte values, so built-in keys
                    // are unchanged.
                    if (myType != 4) {
                        // CopyByLink this elements to new arrays
                        listKeysTithi2.add(myKey);
                        listTypesTithi2.add(myType);
                    }
                }
                // Now Links not used, new arrays will be added
                listKeysMonth.set(i, listKeysTithi2);
                // Setting both cells at once keeps keys and types aligned in the new row.
                listTypesMonth.set(i, listTypesTithi2);
            }
        }
    }

    /**
     * Moves grid entries one row later to make room for a leap month. Rows from adhikaMasaIndex+1
     * up to row 11 each move into the following row. The key cells of row adhikaMasaIndex+1 are
     * then cleared, and slots 15 to 29 of row adhikaMasaIndex move into it. Example with
     * adhikaMasaIndex 5: rows 6 to 11 shift to 7 to 12, and then the second half of row 5 fills
     * row 6. Anything already in row 12 is kept, and the entries from row 11 are appended after
     * it.
     */
    public static void fixVisibleLunar2dArrayForAdhikaMasa() {
        // Working from row 12 downward empties each row before the row below moves into it. Going
        // upward would carry the same entries through every later row.
        for (int m = 12; m > chandravarsha.adhikaMasaIndex; m--) { // in reverse order!
            int currMonth = m - 1;
            int nextMonth = currMonth + 1;
            ArrayList<ArrayDeque<Byte>> currListTypesMonth = Current.visibleLunar2dArray_type_.get(currMonth);
            ArrayList<ArrayDeque<Byte>> currListKeysMonth = Current.visibleLunar2dArray_key_.get(currMonth);
            ArrayDeque<Byte> currListKeysTithi;
            ArrayDeque<Byte> currListTypesTithi;

            ArrayList<ArrayDeque<Byte>> nextListTypesMonth = Current.visibleLunar2dArray_type_.get(nextMonth);
            ArrayList<ArrayDeque<Byte>> nextListKeysMonth = Current.visibleLunar2dArray_key_.get(nextMonth);
            ArrayDeque<Byte> nextListKeysTithi;
            ArrayDeque<Byte> nextListTypesTithi;

            // Only key cells are cleared in this case; the type cells of that row are left. With
            // adhikaMasaIndex 11, this is the first pass, so row 12 loses its keys and row 11 is
            // not moved.
            if (m == (chandravarsha.adhikaMasaIndex + 1)) {
                // clear the keys of the next Masa in this case
                for (int i = 0; i < 30; i++) {
                    if (nextListKeysMonth.get(i) != null) {
                        nextListKeysMonth.set(i, null);
                    }
                }
            } else {
                for (int i = 0; i < 30; i++) {
                    if (currListKeysMonth.get(i) != null) { // Update Next Month Key&Type for current TITHI

                        currListKeysTithi = currListKeysMonth.get(i);
                        nextListKeysTithi = nextListKeysMonth.get(i);
                        // A non-empty target keeps its own entries first and the moved ones
                        // follow. An empty target takes the source deque object itself, which
                        // stays safe because the source slot is nulled right after.
                        if (nextListKeysTithi != null) { // Next Month not empty Tithi
                            for (Byte x : currListKeysTithi)
                                nextListKeysTithi.add(x);
                        } else { // Next Tithi - as is, can make link instead of new
                            nextListKeysMonth.set(i, currListKeysTithi);
                        }
                        // Clear this tithi in current Month
                        currListKeysMonth.set(i, null);

                        // The type cell makes the same append-or-link choice based on its own null
                        // state, which matches the key choice while the key and type cells are
                        // null together.
                        currListTypesTithi = currListTypesMonth.get(i);
                        nextListTypesTithi = nextListTypesMonth.get(i);
                        if (nextListTypesTithi != null) { // Next Month not empty Tithi
                            for (Byte x : currListTypesTithi)
                                nextListTypesTithi.add(x);
                        } else { // Next Tithi - as is, can make link instead of new
                            nextListTypesMonth.set(i, currListTypesTithi);
                        }
                        // Clear this tithi in current Month
                        currListTypesMonth.set(i, null);
                    }
                }
            }
        }
        // Special case for Paksha change
        int currMonth = chandravarsha.adhikaMasaIndex;
        // Only the second half of the leap row, slots 15 to 29 (tithis 16 to 30), moves into the
        // next row; slots 0 to 14 stay where they are.
        int nextMonth = currMonth + 1;
        ArrayList<ArrayDeque<Byte>> currListTypesMonth = Current.visibleLunar2dArray_type_.get(currMonth);
        ArrayList<ArrayDeque<Byte>> currListKeysMonth = Current.visibleLunar2dArray_key_.get(currMonth);
        ArrayDeque<Byte> currListKeysTithi;
        ArrayDeque<Byte> currListTypesTithi;

        ArrayList<ArrayDeque<Byte>> nextListTypesMonth = Current.visibleLunar2dArray_type_.get(nextMonth);
        ArrayList<ArrayDeque<Byte>> nextListKeysMonth = Current.visibleLunar2dArray_key_.get(nextMonth);
        ArrayDeque<Byte> nextListKeysTithi;
        ArrayDeque<Byte> nextListTypesTithi;

        // Same merge as the loop above: append to a non-empty target, link into an empty one, then
        // null the source slots.
        for (int i = 15; i < 30; i++) {
            if (currListKeysMonth.get(i) != null) { // Update Next Month Key&Type for current TITHI
                currListKeysTithi = currListKeysMonth.get(i);
                nextListKeysTithi = nextListKeysMonth.get(i);
                if (nextListKeysTithi != null) { // Next Month not empty Tithi
                    for (Byte x : currListKeysTithi)
                        nextListKeysTithi.add(x);
                } else { // Next Tithi - as is, can make link instead of new
                    nextListKeysMonth.set(i, currListKeysTithi);
                }
                // Clear this tithi in current Month
                currListKeysMonth.set(i, null);

                currListTypesTithi = currListTypesMonth.get(i);
                nextListTypesTithi = nextListTypesMonth.get(i);
                if (nextListTypesTithi != null) { // Next Month not empty Tithi
                    for (Byte x : currListTypesTithi)
                        nextListTypesTithi.add(x);
                } else { // Next Tithi - as is, can make link instead of new
                    nextListTypesMonth.set(i, currListTypesTithi);
                }
                // Clear this tithi in current Month
                currListTypesMonth.set(i, null);
            }
        }
    }

    public static void initEnvironmentDeepLink(SharedPreferences sp, int daysBefore,
                                               boolean isHorizontal, int startOfWeek ) {

        // Writes a fixed default profile and mirrors several values into Current fields, so the
        // running process matches the stored settings without rereading them. The theme and date
        // format are saved from the current Current indexes rather than reset.
        final SharedPreferences.Editor pe = sp.edit();

        // enable all Holiday types (as default): true
        pe.putBoolean("holidays_show_first", true);
        pe.putBoolean("holidays_show_second", true);
        pe.putBoolean("holidays_show_third", true);
        pe.putBoolean("holidays_show_fourth", true);
        // Notifications
        notifications_calendar_enable = false;
        pe.putBoolean("notifications_calendar_enable", false);
        // Stored as a string, like dt_format and ui_theme below, while the prime location index
        // and the first day of week are stored as ints.
        pe.putString("notifications_calendar_days_before", String.valueOf(daysBefore));
        pe.putString("notifications_calendar_alarm_fire_time", "01:10");
        pe.putBoolean("notification_message_show_full", false);

        // UI
        prime_location_index = 0;
        use_prime_location_for_my_events = false;
        pe.putInt("prime_location_index", prime_location_index);
        pe.putBoolean("use_prime_location_for_my_events", use_prime_location_for_my_events);
        fill_monthview = true;
        pe.putBoolean("fill_monthview", fill_monthview);

        calendar_compatibility_ramanavami = true;
        calendar_compatibility_two_main_holidays = true;
        pe.putBoolean("calendar_compatibility_ramanavami", calendar_compatibility_ramanavami);
        pe.putBoolean("calendar_compatibility_two_main_holidays", calendar_compatibility_two_main_holidays);

        // Date format
        pe.putString("dt_format", Integer.toString(dtfmt_index));
        // Theme
        pe.putString("ui_theme", Integer.toString(theme_index));
        // Layout values come from the caller instead of fixed defaults.
        pe.putBoolean("calendar_layout_horizontal", isHorizontal);
        pe.putInt("calendar_layout_first_day_of_week", startOfWeek);

        // Mark that firstLaunch was done by DeepLink
        pe.putBoolean("firstLaunch" + PACKAGE_VERSION_, false);
        pe.putBoolean("app_in_system_white_list", false);

        // commit() writes synchronously before returning; its result is not checked.
        pe.commit(); // finished
    }

    /**
     * Seeds locations from a fixed list of names. Each name is looked up among the saved
     * locations. If it is absent but appears in the bundled locations resource, it is added using
     * that resource row's latitude, longitude and time zone, its paired zone rule and the next
     * free geo index. The index found or returned for the loop position equal to
     * Current.isDeepLinkAppRun becomes the current location. That index is then saved to
     * preferences, stored and applied.
     */
    public static void addLocationsDeepLink(Context context, SharedPreferences sp) {
        // Predefined locations and their zone rule indexes
        String[] locationNames = {"Mayapur IN", "Kolkata IN", "Melbourne V AU", "Los Angeles CA US", "Kyiv UK",
                "ISKCON Dnipro UK",
                "ISKCON New Delhi IN", "ISKCON Baroda IN", "ISKCON Mumbai Chowpatty IN", "ISKCON Ahmedabad IN",
                "ISKCON Hyderabad IN", "ISKCON Vrindavan IN", "ISKCON Mayapur IN",
                "ISKCON Shrila Prabhupada Bhajan Kutir Mayapur IN", "ISKCON Pune IN", "ISKCON Bangalore IN",
                "ISKCON Pandharpur IN", "ISKCON Noida IN", "ISKCON Nashik IN", "ISKCON Mumbai Mira Road IN",
                "ISKCON Kharghar IN", "ISKCON Kanpur IN", "ISKCON Jaipur IN", "ISKCON Haridwar IN", "ISKCON Ujjain IN",
                "ISKCON Visakhapatnam IN", "ISKCON Siliguri IN", "ISKCON Tokyo JP", "ISKCON Boston MA US",
                "ISKCON Brooklyn NY US", "ISKCON Chicago IL US", "ISKCON Alachua FL US", "ISKCON Atlanta GA US",
                "ISKCON Berkeley CA US", "ISKCON Carriere MS US", "ISKCON Dallas TX US", "ISKCON Detroit MICH US",
                "ISKCON Houston TX US", "ISKCON Central Jersey NJ US", "ISKCON Los Angeles CA US",
                "ISKCON Moundsville W.VA US", "ISKCON Philadelphia PA US", "ISKCON San Diego CA US",
                "ISKCON Seattle WASH US", "ISKCON Montreal QC CA", "ISKCON Vancouver BC CA", "ISKCON Toronto ONT CA",
                "ISKCON London GB", "ISKCON Aldenham GB", "ISKCON Cologne GE", "ISKCON Lucay le Male FR",
                "ISKCON Warsaw PO", "ISKCON Zurich SZ", "ISKCON Septon-Durbuy BE", "ISKCON Paris FR",
                "ISKCON Melbourne V AU"};
        // Parallel to locationNames by position. Both arrays hold 56 entries, matching the loop
        // bound.
        int[] zoneRules = {0, 0, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2,
                2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 3};
        // The saved list is read again on each pass rather than once before the loop.
        for (int i = 0; i < 56; i++) {
            String locationName = locationNames[i];
            int zoneRule = zoneRules[i];
            Resources res = context.getResources();
            PreferenceManager.getDefaultSharedPreferences(context);
            // A null or empty saved list skips the search and goes straight to the resource
            // lookup.
            MyLocations2 locations = LocationUtils.readMyLocations(
                    PreferenceManager.getDefaultSharedPreferences(context));
            int index = -1;
            boolean found = false;
            // look for the location among the saved ones
            if (locations != null && locations.size > 0) {
                for (int k = 0; k < locations.size; k++) {
                    if (locationName.equals(locations.location[k])) {
                        index = k;
                        found = true;
                        break;
                    }
                }
            }
            // A name missing from both the saved list and the resource list is skipped and keeps
            // index -1.
            if (!found) {
                // add it from the resource lists
                List<String> list = Arrays.asList(res.getStringArray(R.array.locations_array));
                if (list.contains(locationName)) {
                    // pos gives the row for the parallel latitude, longitude and time-zone
                    // resource arrays, so those arrays must follow the order of locations_array.
                    int geoIndex = LocationUtils.nextFreeGeoIndex(context);
                    int pos = list.indexOf(locationName);
                    String[] latitudes = res.getStringArray(R.array.latitudes_array);
                    String[] longitudes = res.getStringArray(R.array.longitudes_array);
                    String[] timeZones = res.getStringArray(R.array.tz_array);
                    Log.e("MyLocationActivity", "================  addAndSaveToGSON 3");
                    index = MyLocationActivity.addAndSaveToGson(context,
                            new LocationUtils.LocationRecord(locationName, latitudes[pos], longitudes[pos],
                                    timeZones[pos], zoneRule, geoIndex));
                }
            }
            // isDeepLinkAppRun is compared with the loop position, so it selects an entry of
            // locationNames by position. If that entry was neither found nor added,
            // indexCurrentLocation keeps its earlier value.
            if (index >= 0 && Current.isDeepLinkAppRun == i) {
                Current.indexCurrentLocation = index;
            }
        }
        // The current index is written to preferences and then passed to saveCurrentLocation and
        // applyLocation, in that order.
        SharedPreferences.Editor pe = sp.edit();
        pe.putInt("location_index", Current.indexCurrentLocation);
        pe.commit();
        MyLocationActivity.saveCurrentLocation(context, Current.indexCurrentLocation);
        MyLocationActivity.applyLocation(context, Current.indexCurrentLocation);
    }

    public static void prepareEnvironmentForCurrentChandravarsha(Context context) {
        loadLocalizedNames(context.getResources());
        // Localized names are reloaded in every case, but the calendar arrays are rebuilt only for
        // the one package name listed. An empty or other package name stops after the names.
        if (packageName.isEmpty())
            return;
        switch (packageName) {
            case "com.teltavio.calendar":
                fillCalendarArraysForCurrentChandravarsha(context);
                break;
            default:
                break;
        }
    }

    /**
     * Clears all per-year state and rebuilds it for chandravarsha. This includes the Purnima and
     * Amavasya holders sized by masaCount, empty date lists, the location flags, a 13 by 30 grid
     * of null cells and empty solar lists. Groups 1 to 3 are created according to their show
     * preferences, with the first defaulting on and the others off. User events come from the JSON
     * loader. Every event visible in chandravarsha's year is then entered in the grid, and group 4
     * additionally gets local dates for all loaded events.
     */
    public static void fillCalendarArraysForCurrentChandravarsha(Context context) {
        // init
        int len = chandravarsha.masaCount;
        // Arrays.fill with null matches the default contents of a new object array.
        solarDayPurnimaArray_ = new SolarDay[len];
        Arrays.fill(solarDayPurnimaArray_, null);
        solarDayAmavasyaArray_ = new SolarDay[len];
        Arrays.fill(solarDayAmavasyaArray_, null);

        datePurnimaArray_ = new ArrayList<>();
        dateAmavasyaArray_ = new ArrayList<>();
        dateEkadashiArray_ = new ArrayList<>();

        LocationUtils.flags = new boolean[chandravarsha.startMonthOffset];

        // Thirteen rows exist whatever masaCount is, and fixVisibleLunar2dArrayForAdhikaMasa reads
        // up to row 12.
        Current.visibleLunar2dArray_key_ = new ArrayList<ArrayList<ArrayDeque<Byte>>>(13);
        Current.visibleLunar2dArray_type_ = new ArrayList<ArrayList<ArrayDeque<Byte>>>(13);
        Current.visibleSolarArray_key_ = new ArrayList<Integer>();
        Current.visibleSolarArray_type_ = new ArrayList<Integer>();
        // init 2d array
        for (byte i = 0; i < 13; i++) {
            // filling by empty Arrays
            Current.visibleLunar2dArray_key_.add(new ArrayList<ArrayDeque<Byte>>(
                    Collections.<ArrayDeque<Byte>>nCopies(30, null))); // 30 tithis
            // nCopies returns a fixed list, so each row is copied into an ArrayList to allow
            // set(). Cells stay null until addLunarEventToVISIBLE creates them.
            Current.visibleLunar2dArray_type_.add(new ArrayList<ArrayDeque<Byte>>(
                    Collections.<ArrayDeque<Byte>>nCopies(30, null))); // 30 tithis
        }
        // Init Holidays arrays
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // .first
        if (sp.getBoolean("holidays_show_first", true)) {
            // The size must match the highest key written by e1ArrayFillFirst (14). Likewise 92
            // and 43 for the second and third groups.
            e1Array_ = new AbstractEvent[14];
            // Fill array with events
            e1ArrayFillFirst(context);
        } else e1Array_ = null;
        // .second
        if (sp.getBoolean("holidays_show_second", false)) {
            e2Array_ = new AbstractEvent[92];
            // Fill array with events
            e2ArrayFillSecond(context);
        } else e2Array_ = null;
        // .third
        if (sp.getBoolean("holidays_show_third", false)) {
            e3Array_ = new AbstractEvent[43];
            // Fill array with events
            e3ArrayFillThird(context);
        } else e3Array_ = null;
        // .fourth
        e4Array_ = null; // by defualt
        // When this preference is off the loader does not run, so HOLIDAYS4_ARRAY_SIZE keeps its
        // previous value while e4Array_ stays null.
        if (sp.getBoolean("holidays_show_fourth", false)) {
            e4ArrayFillFourthFromGSON(sp);
        }

        //전체 년간의 휴일 디스플레이를위한 "구름"배열
        // .first
        if (e1Array_ != null) {
            // The fill methods write every slot of groups 1 to 3, so these loops need no null
            // check.
            for (final AbstractEvent element : e1Array_) {
                if (element.calculateVisibilityInGaurabda(Current.chandravarsha.yearNumber)) {
                    element.addLunarToVisible2dArray();
                }
            }
        }
        // .second
        if (e2Array_ != null) {
            for (final AbstractEvent element : e2Array_) {
                if (element.calculateVisibilityInGaurabda(Current.chandravarsha.yearNumber)) {
                    element.addLunarToVisible2dArray();
                }
            }
        }
        // .third
        if (e3Array_ != null) {
            for (final AbstractEvent element : e3Array_) {
                if (element.calculateVisibilityInGaurabda(Current.chandravarsha.yearNumber)) {
                    element.addLunarToVisible2dArray();
                }
            }
        }
        // .fourth
        if (e4Array_ != null && e4Array_.length > 0) {
            // Every loaded my-event gets its solar dates filled, visible or not. e4Array_ may hold
            // null slots left by entries that failed the checks during loading; those are skipped.
            for (final AbstractEvent element : e4Array_) {
                if (element == null) continue;
                if (element.calculateVisibilityInGaurabda(Current.chandravarsha.yearNumber)) {
                    element.addLunarToVisible2dArray();
                }
            }
            // current in Solar Date cloud arrays for .fourth
            for (final AbstractEvent element : e4Array_) {
                // This pass runs after all group-4 grid entries are added. Unlike groups 1 to 3,
                // dates are filled for invisible user events too.
                if (element == null) continue;
                // Fill solar Date array
                element.fillLocalDateArrayForMyEvents();
            }
        }

    }

    /**
     * Registers the 14 group-1 events with fixed 1-based masa and tithi numbers and keys 1 to 14,
     * in key order. Names and short descriptions come from parallel resource arrays at entry
     * key-1, so both arrays need at least 14 entries. Key 10 (masa 1, tithi 24) is the entry that
     * fillLocalDateForLunar123EventsInMasaVISIBLE may shift by a day.
     */
    public static void e1ArrayFillFirst(Context context) {
        // Fill array with events
        final String[] nameArr = context.getResources().getStringArray(R.array.holiday_name1_array);
        // The numbered comments below give each call's slot, which is always the key minus one.
        final String[] shortDescArr = context.getResources().getStringArray(R.array.holiday_shortcats1_array);
        // 0.
        addLunarEvent((byte) 1, (byte) 12, (byte) 30, (byte) 1, nameArr, shortDescArr);
        // 1.
        addLunarEvent((byte) 1, (byte) 5, (byte) 30, (byte) 2, nameArr, shortDescArr);
        // 2.
        addLunarEvent((byte) 1, (byte) 11, (byte) 28, (byte) 3, nameArr, shortDescArr);
        // 3.
        addLunarEvent((byte) 1, (byte) 2, (byte) 29, (byte) 4, nameArr, shortDescArr);
        // 4.
        addLunarEvent((byte) 1, (byte) 6, (byte) 23, (byte) 5, nameArr, shortDescArr);
        // 5.
        addLunarEvent((byte) 1, (byte) 11, (byte) 22, (byte) 6, nameArr, shortDescArr);
        // 6.
        addLunarEvent((byte) 1, (byte) 6, (byte) 8, (byte) 7, nameArr, shortDescArr);
        // 7.
        addLunarEvent((byte) 1, (byte) 6, (byte) 27, (byte) 8, nameArr, shortDescArr);
        // 8.
        addLunarEvent((byte) 1, (byte) 11, (byte) 27, (byte) 9, nameArr, shortDescArr);
        // 9.
        addLunarEvent((byte) 1, (byte) 1, (byte) 24, (byte) 10, nameArr, shortDescArr);
        // 10.
        addLunarEvent((byte) 1, (byte) 6, (byte) 9, (byte) 11, nameArr, shortDescArr);
        // 11.
        addLunarEvent((byte) 1, (byte) 8, (byte) 19, (byte) 12, nameArr, shortDescArr);
        // 12.
        addLunarEvent((byte) 1, (byte) 8, (byte) 16, (byte) 13, nameArr, shortDescArr);
        // 13.
        addLunarEvent((byte) 1, (byte) 4, (byte) 17, (byte) 14, nameArr, shortDescArr);
    }

    /**
     * Registers the 92 group-2 events with keys 1 to 92 in order. Several share a masa and tithi,
     * for example keys 2 and 3 both at masa 1, tithi 30. Once visible, each becomes its own entry
     * in the same grid cell.
     */
    public static void e2ArrayFillSecond(Context context) {
        // Fill array with events
        final String[] nameArr = context.getResources().getStringArray(R.array.holiday_name2_array);
        // Both resource arrays need at least 92 entries, because the highest key reads entry 91.
        final String[] shortDescArr = context.getResources().getStringArray(R.array.holiday_shortcats2_array);
        // 0.
        addLunarEvent((byte) 2, (byte) 1, (byte) 20, (byte) 1, nameArr, shortDescArr);
        // 1.
        addLunarEvent((byte) 2, (byte) 1, (byte) 30, (byte) 2, nameArr, shortDescArr);
        // 2.
        addLunarEvent((byte) 2, (byte) 1, (byte) 30, (byte) 3, nameArr, shortDescArr);
        // 3.
        addLunarEvent((byte) 2, (byte) 1, (byte) 8, (byte) 4, nameArr, shortDescArr);
        // 4.
        addLunarEvent((byte) 2, (byte) 1, (byte) 12, (byte) 5, nameArr, shortDescArr);
        // 5.
        addLunarEvent((byte) 2, (byte) 2, (byte) 24, (byte) 6, nameArr, shortDescArr);
        // 6.
        addLunarEvent((byte) 2, (byte) 2, (byte) 24, (byte) 7, nameArr, shortDescArr);
        // 7.
        addLunarEvent((byte) 2, (byte) 2, (byte) 24, (byte) 8, nameArr, shortDescArr);
        // 8.
        addLunarEvent((byte) 2, (byte) 2, (byte) 28, (byte) 9, nameArr, shortDescArr);
        // 9.
        addLunarEvent((byte) 2, (byte) 2, (byte) 30, (byte) 10, nameArr, shortDescArr);
        // 10.
        addLunarEvent((byte) 2, (byte) 2, (byte) 30, (byte) 11, nameArr, shortDescArr);
        // 11.
        addLunarEvent((byte) 2, (byte) 2, (byte) 30, (byte) 12, nameArr, shortDescArr);
        // 12.
        addLunarEvent((byte) 2, (byte) 2, (byte) 30, (byte) 13, nameArr, shortDescArr);
        // 13.
        addLunarEvent((byte) 2, (byte) 2, (byte) 7, (byte) 14, nameArr, shortDescArr);
        // 14.
        addLunarEvent((byte) 2, (byte) 2, (byte) 10, (byte) 15, nameArr, shortDescArr);
        // 15.
        addLunarEvent((byte) 2, (byte) 2, (byte) 15, (byte) 16, nameArr, shortDescArr);
        // 16.
        addLunarEvent((byte) 2, (byte) 3, (byte) 25, (byte) 17, nameArr, shortDescArr);
        // 17.
        addLunarEvent((byte) 2, (byte) 3, (byte) 25, (byte) 18, nameArr, shortDescArr);
        // 18.
        addLunarEvent((byte) 2, (byte) 3, (byte) 30, (byte) 19, nameArr, shortDescArr);
        // 19.
        addLunarEvent((byte) 2, (byte) 3, (byte) 30, (byte) 20, nameArr, shortDescArr);
        // 20.
        addLunarEvent((byte) 2, (byte) 3, (byte) 5, (byte) 21, nameArr, shortDescArr);
        // 21.
        addLunarEvent((byte) 2, (byte) 3, (byte) 12, (byte) 22, nameArr, shortDescArr);
        // 22.
        addLunarEvent((byte) 2, (byte) 4, (byte) 17, (byte) 23, nameArr, shortDescArr);
        // 23.
        addLunarEvent((byte) 2, (byte) 4, (byte) 17, (byte) 24, nameArr, shortDescArr);
        // 24.
        addLunarEvent((byte) 2, (byte) 4, (byte) 21, (byte) 25, nameArr, shortDescArr);
        // 25.
        addLunarEvent((byte) 2, (byte) 4, (byte) 30, (byte) 26, nameArr, shortDescArr);
        // 26.
        addLunarEvent((byte) 2, (byte) 4, (byte) 1, (byte) 27, nameArr, shortDescArr);
        // 27.
        addLunarEvent((byte) 2, (byte) 4, (byte) 5, (byte) 28, nameArr, shortDescArr);
        // 28.
        addLunarEvent((byte) 2, (byte) 4, (byte) 10, (byte) 29, nameArr, shortDescArr);
        // 29.
        addLunarEvent((byte) 2, (byte) 4, (byte) 15, (byte) 30, nameArr, shortDescArr);
        // 30.
        addLunarEvent((byte) 2, (byte) 5, (byte) 19, (byte) 31, nameArr, shortDescArr);
        // 31.
        addLunarEvent((byte) 2, (byte) 5, (byte) 19, (byte) 32, nameArr, shortDescArr);
        // 32.
        addLunarEvent((byte) 2, (byte) 5, (byte) 27, (byte) 33, nameArr, shortDescArr);
        // 33.
        addLunarEvent((byte) 2, (byte) 5, (byte) 27, (byte) 34, nameArr, shortDescArr);
        // 34.
        addLunarEvent((byte) 2, (byte) 5, (byte) 5, (byte) 35, nameArr, shortDescArr);
        // 35.
        addLunarEvent((byte) 2, (byte) 5, (byte) 8, (byte) 36, nameArr, shortDescArr);
        // 36.
        addLunarEvent((byte) 2, (byte) 6, (byte) 20, (byte) 37, nameArr, shortDescArr);
        // 37.
        addLunarEvent((byte) 2, (byte) 6, (byte) 27, (byte) 38, nameArr, shortDescArr);
        // 38.
        addLunarEvent((byte) 2, (byte) 6, (byte) 28, (byte) 39, nameArr, shortDescArr);
        // 39.
        addLunarEvent((byte) 2, (byte) 6, (byte) 29, (byte) 40, nameArr, shortDescArr);
        // 40.
        addLunarEvent((byte) 2, (byte) 6, (byte) 30, (byte) 41, nameArr, shortDescArr);
        // 41.
        addLunarEvent((byte) 2, (byte) 6, (byte) 30, (byte) 42, nameArr, shortDescArr);
        // 42.
        addLunarEvent((byte) 2, (byte) 6, (byte) 1, (byte) 43, nameArr, shortDescArr);
        // 43.
        addLunarEvent((byte) 2, (byte) 7, (byte) 25, (byte) 44, nameArr, shortDescArr);
        // 44.
        addLunarEvent((byte) 2, (byte) 7, (byte) 27, (byte) 45, nameArr, shortDescArr);
        // 45.
        addLunarEvent((byte) 2, (byte) 7, (byte) 27, (byte) 46, nameArr, shortDescArr);
        // 46.
        addLunarEvent((byte) 2, (byte) 7, (byte) 27, (byte) 47, nameArr, shortDescArr);
        // 47.
        addLunarEvent((byte) 2, (byte) 7, (byte) 30, (byte) 48, nameArr, shortDescArr);
        // 48.
        addLunarEvent((byte) 2, (byte) 7, (byte) 7, (byte) 49, nameArr, shortDescArr);
        // 49.
        addLunarEvent((byte) 2, (byte) 8, (byte) 16, (byte) 50, nameArr, shortDescArr);
        // 50.
        addLunarEvent((byte) 2, (byte) 8, (byte) 17, (byte) 51, nameArr, shortDescArr);
        // 51.
        addLunarEvent((byte) 2, (byte) 8, (byte) 23, (byte) 52, nameArr, shortDescArr);
        // 52.
        addLunarEvent((byte) 2, (byte) 8, (byte) 23, (byte) 53, nameArr, shortDescArr);
        // 53.
        addLunarEvent((byte) 2, (byte) 8, (byte) 26, (byte) 54, nameArr, shortDescArr);
        // 54.
        addLunarEvent((byte) 2, (byte) 8, (byte) 29, (byte) 55, nameArr, shortDescArr);
        // 55.
        addLunarEvent((byte) 2, (byte) 8, (byte) 29, (byte) 56, nameArr, shortDescArr);
        // 56.
        addLunarEvent((byte) 2, (byte) 8, (byte) 30, (byte) 57, nameArr, shortDescArr);
        // 57.
        addLunarEvent((byte) 2, (byte) 8, (byte) 9, (byte) 58, nameArr, shortDescArr);
        // 58.
        addLunarEvent((byte) 2, (byte) 9, (byte) 26, (byte) 59, nameArr, shortDescArr);
        // 59.
        addLunarEvent((byte) 2, (byte) 9, (byte) 11, (byte) 60, nameArr, shortDescArr);
        // 60.
        addLunarEvent((byte) 2, (byte) 9, (byte) 12, (byte) 61, nameArr, shortDescArr);
        // 61.
        addLunarEvent((byte) 2, (byte) 9, (byte) 13, (byte) 62, nameArr, shortDescArr);
        // 62.
        addLunarEvent((byte) 2, (byte) 10, (byte) 16, (byte) 63, nameArr, shortDescArr);
        // 63.
        addLunarEvent((byte) 2, (byte) 10, (byte) 18, (byte) 64, nameArr, shortDescArr);
        // 64.
        addLunarEvent((byte) 2, (byte) 10, (byte) 18, (byte) 65, nameArr, shortDescArr);
        // 65.
        addLunarEvent((byte) 2, (byte) 10, (byte) 27, (byte) 66, nameArr, shortDescArr);
        // 66.
        addLunarEvent((byte) 2, (byte) 10, (byte) 4, (byte) 67, nameArr, shortDescArr);
        // 67.
        addLunarEvent((byte) 2, (byte) 10, (byte) 11, (byte) 68, nameArr, shortDescArr);
        // 68.
        addLunarEvent((byte) 2, (byte) 10, (byte) 13, (byte) 69, nameArr, shortDescArr);
        // 69.
        addLunarEvent((byte) 2, (byte) 10, (byte) 13, (byte) 70, nameArr, shortDescArr);
        // 70.
        addLunarEvent((byte) 2, (byte) 11, (byte) 20, (byte) 71, nameArr, shortDescArr);
        // 71.
        addLunarEvent((byte) 2, (byte) 11, (byte) 20, (byte) 72, nameArr, shortDescArr);
        // 72.
        addLunarEvent((byte) 2, (byte) 11, (byte) 20, (byte) 73, nameArr, shortDescArr);
        // 73.
        addLunarEvent((byte) 2, (byte) 11, (byte) 20, (byte) 74, nameArr, shortDescArr);
        // 74.
        addLunarEvent((byte) 2, (byte) 11, (byte) 20, (byte) 75, nameArr, shortDescArr);
        // 75.
        addLunarEvent((byte) 2, (byte) 11, (byte) 24, (byte) 76, nameArr, shortDescArr);
        // 76.
        addLunarEvent((byte) 2, (byte) 11, (byte) 25, (byte) 77, nameArr, shortDescArr);
        // 77.
        addLunarEvent((byte) 2, (byte) 11, (byte) 30, (byte) 78, nameArr, shortDescArr);
        // 78.
        addLunarEvent((byte) 2, (byte) 11, (byte) 5, (byte) 79, nameArr, shortDescArr);
        // 79.
        addLunarEvent((byte) 2, (byte) 11, (byte) 5, (byte) 80, nameArr, shortDescArr);
        // 80.
        addLunarEvent((byte) 2, (byte) 11, (byte) 6, (byte) 81, nameArr, shortDescArr);
        // 81.
        addLunarEvent((byte) 2, (byte) 11, (byte) 7, (byte) 82, nameArr, shortDescArr);
        // 82.
        addLunarEvent((byte) 2, (byte) 12, (byte) 16, (byte) 83, nameArr, shortDescArr);
        // 83.
        addLunarEvent((byte) 2, (byte) 12, (byte) 16, (byte) 84, nameArr, shortDescArr);
        // 84.
        addLunarEvent((byte) 2, (byte) 12, (byte) 19, (byte) 85, nameArr, shortDescArr);
        // 85.
        addLunarEvent((byte) 2, (byte) 12, (byte) 5, (byte) 86, nameArr, shortDescArr);
        // 86.
        addLunarEvent((byte) 2, (byte) 12, (byte) 5, (byte) 87, nameArr, shortDescArr);
        // 87.
        addLunarEvent((byte) 2, (byte) 12, (byte) 12, (byte) 88, nameArr, shortDescArr);
        // 88.
        addLunarEvent((byte) 2, (byte) 4, (byte) 15, (byte) 89, nameArr, shortDescArr);
        // 89.
        addLunarEvent((byte) 2, (byte) 8, (byte) 5, (byte) 90, nameArr, shortDescArr);
        // 90.
        addLunarEvent((byte) 2, (byte) 8, (byte) 23, (byte) 91, nameArr, shortDescArr);
        // 91.
        addLunarEvent((byte) 2, (byte) 12, (byte) 27, (byte) 92, nameArr, shortDescArr);

    }

    /**
     * Registers the 43 group-3 events with keys 1 to 43 in order. The name and description arrays
     * need at least 43 entries.
     */
    public static void e3ArrayFillThird(Context context) {
        // Fill array with events
        final String[] nameArr = context.getResources().getStringArray(R.array.holiday_name3_array);
        final String[] shortDescArr = context.getResources().getStringArray(R.array.holiday_shortcats3_array);
        // Arguments are type, masa, tithi, then key, the same order used by the other fill
        // methods.
        addLunarEvent((byte) 3, (byte) 5, (byte) 9, (byte) 1, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 1, (byte) 27, (byte) 2, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 1, (byte) 1, (byte) 3, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 2, (byte) 18, (byte) 4, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 2, (byte) 22, (byte) 5, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 7, (byte) 30, (byte) 6, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 2, (byte) 27, (byte) 7, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 2, (byte) 30, (byte) 8, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 3, (byte) 25, (byte) 9, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 3, (byte) 28, (byte) 10, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 3, (byte) 30, (byte) 11, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 8, (byte) 30, (byte) 12, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 10, (byte) 30, (byte) 13, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 4, (byte) 30, (byte) 14, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 5, (byte) 26, (byte) 15, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 5, (byte) 30, (byte) 16, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 6, (byte) 21, (byte) 17, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 6, (byte) 29, (byte) 18, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 6, (byte) 9, (byte) 19, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 7, (byte) 22, (byte) 20, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 7, (byte) 25, (byte) 21, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 7, (byte) 30, (byte) 22, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 8, (byte) 16, (byte) 23, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 8, (byte) 23, (byte) 24, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 8, (byte) 24, (byte) 25, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 8, (byte) 30, (byte) 26, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 8, (byte) 8, (byte) 27, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 8, (byte) 8, (byte) 28, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 8, (byte) 15, (byte) 29, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 9, (byte) 21, (byte) 30, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 9, (byte) 30, (byte) 31, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 9, (byte) 1, (byte) 32, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 11, (byte) 30, (byte) 33, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 11, (byte) 20, (byte) 34, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 11, (byte) 20, (byte) 35, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 11, (byte) 23, (byte) 36, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 12, (byte) 14, (byte) 37, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 1, (byte) 30, (byte) 38, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 1, (byte) 30, (byte) 39, nameArr, shortDescArr);
        addLunarEvent((byte) 3, (byte) 2, (byte) 18, (byte) 40, nameArr, shortDescArr);
        // Keys 41 to 43 share masa 4 and tithi 17 and differ only in the offset given to
        // setExtendedProperties (-1, 4 and 8), with the same duration of -8 and a yearly period.
        // These are the three keys that filterEventsForMasaTithiFromVISIBLE skips. Chaining works
        // because addLunarEvent returns the event for type 3.
        addLunarEvent((byte) 3, (byte) 4, (byte) 17, (byte) 41, nameArr, shortDescArr)
                .setExtendedProperties(-8, -1, VEvent.FRACTION_UNDEFINED, VEvent.PERIOD_EVERY_Y);
        addLunarEvent((byte) 3, (byte) 4, (byte) 17, (byte) 42, nameArr, shortDescArr)
                .setExtendedProperties(-8, 4, VEvent.FRACTION_UNDEFINED, VEvent.PERIOD_EVERY_Y);
        addLunarEvent((byte) 3, (byte) 4, (byte) 17, (byte) 43, nameArr, shortDescArr)
                .setExtendedProperties(-8, 8, VEvent.FRACTION_UNDEFINED, VEvent.PERIOD_EVERY_Y);

    }

    public static void e4ArrayFillFourthFromGSON(SharedPreferences sp) {
        // Set before any check, so every early return below leaves the counter at 0. e4Array_ is
        // not reset here; the caller nulls it first.
        Current.HOLIDAYS4_ARRAY_SIZE = 0; // NO DATA
        Gson gson = new Gson();
        String json = sp.getString("holidays_fourth_gson", ""); // GSON data
        if (json == null || json.isEmpty()) {
            return;
        }
        Log.e("Util", "e4ArrayFillFourthFromGSON read from GSON: " + json);

        // The markers are tested in order 1, 2, 3 and the first one found wins. JSON containing
        // both the version 1 and version 3 markers is parsed as version 1.
        boolean current_format_event_1 = json.contains(GSON_FORMAT_EVENT_VERSION_1);
        boolean current_format_event_2 = false;
        boolean current_format_event_3 = false;
        if (!current_format_event_1) {
            current_format_event_2 = json.contains(GSON_FORMAT_EVENT_VERSION_2);
            if (!current_format_event_2) {
                current_format_event_3 = json.contains(GSON_FORMAT_EVENT_VERSION_3);
            }
        }
        // JSON with none of the three markers is not parsed at all.
        if (!current_format_event_1 && !current_format_event_2 && !current_format_event_3) {
            return; // Do not load unknown format
        }

        MyEventsContainer container = null;
        MyEventsContainer2 container2 = null;
        MyEventsContainer3 container3 = null;
        // The container class is chosen by the detected marker. Each version has its own field
        // names (tithi/masa in version 1, d/m in the later versions).
        try {
            if (current_format_event_3) {
                container3 = gson.fromJson(json, MyEventsContainer3.class);
            } else if (current_format_event_2) {
                container2 = gson.fromJson(json, MyEventsContainer2.class);
            } else {
                container = gson.fromJson(json, MyEventsContainer.class);
            }
        } catch (JsonSyntaxException e) {
            System.out.println("MulticastParticipant: Parse exception, ignoring data.");
            e.printStackTrace();
            return; // do not modify Current.HOLIDAYS4_ARRAY_SIZE
        }
        // A parse that produces no container loads nothing and leaves the counter at 0.
        if (container3 == null && container2 == null && container == null) {
            return;
        }
        // Normal live situation starts here
        int containerSize = current_format_event_3 ? container3.size
                : (current_format_event_2 ? container2.size : container.size);
        // The container's field arrays are read up to index size-1, so each of them must be at
        // least size long.
        Current.HOLIDAYS4_ARRAY_SIZE = containerSize;
        if (Current.HOLIDAYS4_ARRAY_SIZE < 1) {
            Current.HOLIDAYS4_ARRAY_SIZE = 0; // fix
            return;
        }
        // Keys are made with (byte) (i + 1) and stay positive only up to 127. A 128th entry would
        // wrap to -128, so extra entries are dropped.
        if (Current.HOLIDAYS4_ARRAY_SIZE > 127) {
            Current.HOLIDAYS4_ARRAY_SIZE = 127;
        }
        e4Array_ = new AbstractEvent[Current.HOLIDAYS4_ARRAY_SIZE];
        // Each entry is written at position i just before the build call, because addLunarMyEvent
        // and addSolarMyEvent read entry key-1, which is i.
        String[] names = new String[Current.HOLIDAYS4_ARRAY_SIZE];
        String[] descriptions = new String[Current.HOLIDAYS4_ARRAY_SIZE];

        // A slot whose entry fails its checks stays null. The fill loops and
        // fillMyEventArrayFromE4Array skip such slots.
        for (int i = 0; i < Current.HOLIDAYS4_ARRAY_SIZE; i++) {
            if (current_format_event_3) {
                boolean lunar = container3.lunar[i] == 1;
                int tithi = container3.d[i];
                int masa = container3.m[i];
                int yearNumber = container3.y[i];
                String name = container3.name[i];
                String shortDesc = container3.desc[i];
                int duration = container3.duration[i];
                int offset = container3.offset[i];
                int fraction = container3.fraction[i];
                int period = container3.period[i];
                int geoIdx = container3.geo_idx[i];
                int geoDst = container3.geo_dst[i];
                // Version 3 carries every field, including year and geo values, so nothing is
                // defaulted.
                if (lunar) {
                    // Lunar entries must have a non-empty name, a tithi no higher than 30 and a
                    // masa no higher than 13.
                    if (name != null && !name.isEmpty() && tithi <= 30 && masa <= 13) {
                        names[i] = name;
                        descriptions[i] = shortDesc;
                        e4Array_[i] = addLunarMyEvent(yearNumber, (byte) masa, (byte) tithi,
                                (byte) (i + 1), names, descriptions, geoIdx, geoDst,
                                duration, offset, fraction, period);
                    }
                } else {
                    // Solar event
                    if (name != null && !name.isEmpty() && tithi <= 31 && masa <= 12) {
                        // Solar entries use d as the day of month (at most 31) and m as the month
                        // (at most 12).
                        names[i] = name;
                        descriptions[i] = shortDesc;
                        e4Array_[i] = addSolarMyEvent(yearNumber, (byte) masa, (byte) tithi,
                                (byte) (i + 1), names, descriptions, geoIdx, geoDst,
                                duration, offset, fraction, period);
                    }
                }
            } else if (current_format_event_2) {
                boolean lunar = container2.lunar[i] == 1;
                int tithi = container2.d[i];
                int masa = container2.m[i];
                String name = container2.name[i];
                String shortDesc = container2.desc[i];
                // The version 2 extend field becomes the duration. Fraction and period take
                // defaults because version 2 stores neither.
                int duration = container2.extend[i];
                int offset = container2.offset[i];
                int fraction = FRACTION_UNDEFINED;
                int period = PERIOD_INITIAL;
                if (lunar) {
                    if (name != null && !name.isEmpty() && tithi <= 30 && masa <= 13) {
                        names[i] = name;
                        descriptions[i] = shortDesc;
                        // Version 2 has no year or geo fields, so the year is UNDEFINED_Y, the geo
                        // index 0 and the distance -1.
                        e4Array_[i] = addLunarMyEvent(UNDEFINED_Y, (byte) masa, (byte) tithi,
                                (byte) (i + 1), names, descriptions, 0, -1,
                                duration, offset, fraction, period);
                    }
                } else {
                    // Solar event
                    if (name != null && !name.isEmpty() && tithi <= 31 && masa <= 12) {
                        names[i] = name;
                        descriptions[i] = shortDesc;
                        e4Array_[i] = addSolarMyEvent(UNDEFINED_Y, (byte) masa, (byte) tithi,
                                (byte) (i + 1), names, descriptions, 0, -1,
                                duration, offset, fraction, period);
                    }
                }
            } else {
                // Convert old format into new for one time
                int tithi = container.tithi[i];
                // Version 1 stores no lunar flag, so every entry is built as a lunar event with
                // all four extended values defaulted.
                int masa = container.masa[i];
                String name = container.name[i];
                String shortDesc = container.description[i];
                int duration = DURATION_UNDEFINED;
                int offset = OFFSET_UNDEFINED;
                int fraction = FRACTION_UNDEFINED;
                int period = PERIOD_INITIAL;
                // The same lunar checks as in the newer formats apply. The year and geo values are
                // defaulted as for version 2.
                if (name != null && !name.isEmpty() && tithi <= 30 && masa <= 13) {
                    names[i] = name;
                    descriptions[i] = shortDesc;
                    e4Array_[i] = addLunarMyEvent(UNDEFINED_Y, (byte) masa, (byte) tithi,
                            (byte) (i + 1), names, descriptions, 0, -1,
                            duration, offset, fraction, period);
                }
            }
        }
    }
}

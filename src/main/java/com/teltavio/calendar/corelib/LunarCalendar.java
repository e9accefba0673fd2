/*
 * Builds one lunar year of 12 or 13 masas around a given date and location, and answers lookups on
 * it. The constructor first converts the date with setDate, then writes the static DST window and
 * finds the year's starting sunrise after the Gaura Purnima full moon. It redoes that search for
 * the previous Gregorian year when the date falls before that start. It then spaces masa starts
 * from that full moon, adds an adhika masa when a reference date from its table falls inside one,
 * and records each masa's first midnight from its first tithi's sunrise. Tithi times are filled
 * lazily by ensureTithi and computeTithiStart and cached in each Masa. The range, year and DST
 * fields are static, so each new instance overwrites what adjustForDst and isInRange read.
 */
package com.teltavio.calendar.corelib;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import astro.Angle;
import astro.ArcBounds;
import astro.Coordinates;

import com.teltavio.calendar.R;
import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class LunarCalendar {

    /**
     * The Gregorian year in which the lunar year built by the latest constructor begins. It is one
     * less than the input date's year when the rollback runs.
     */
    public static int currentYear;
    /**
     * JD bounds of the year from the latest constructor. The start is the first sunrise-based
     * moment after the year's full moon, and the end is the appointed sunrise of tithi 30 in the
     * last masa. isInRange tests against both inclusively.
     */
    public static double rangeStartJd, rangeEndJd;
    /**
     * The three DST fields hold the current window's start and end plus next year's window start.
     * setDstWindow writes them and adjustForDst reads them; zero in all three disables the hour
     * adjustment.
     */
    public static double dstWindowStart;
    public static double dstWindowEnd;
    public static double dstNextJd;
    /**
     * JD of the following year's Gaura Purnima. ensureTithi uses it as the end of a tithi whose
     * next tithi falls past the last masa.
     */
    public static double nextYearStartJd;
    public AstroDate astroDate;
    /**
     * Starts at 12, is set to -1 while the constructor resets, then ends as 12 or 13 depending on
     * hasAdhikaMasa.
     */
    public int masaCount = 12;
    public Masa[] masas;
    /**
     * adhikaMasaIndex is the masaStarts index of the start just before the adhika reference date,
     * and adhikaMasaNext is one higher; both stay -1 in a year without one. startMonthOffset is
     * the number of month pages the year spans.
     */
    public int adhikaMasaIndex, adhikaMasaNext, startYear, startMonth, startMonthOffset;
    /**
     * Start JD of each masa, with the year's Gaura Purnima at index 0. After construction it has
     * one entry more than masaCount, so the start of the masa after the last one is available.
     */
    public double[] masaStarts;
    /**
     * gregorianDate is the calendar date passed to setDate, yearStartDate the civil date of
     * rangeStartJd, and sunriseDate the civil date of rangeEndJd.
     */
    public LocalDate gregorianDate, yearStartDate, sunriseDate;
    /**
     * julianDay is the JD of the input date and time. localJulianDay subtracts timeOffset and,
     * inside the DST window, one more hour. timeOffset is in days, so 5.5 hours is about 0.229167.
     */
    public double julianDay, localJulianDay, timeOffset;
    /**
     * Selects the DST rule in setDstWindow and setDate. Values 1, 2 and 3 each have their own
     * window, and any other value means no DST.
     */
    public int dstIndex;
    public double newYearJd;
    public boolean hasAdhikaMasa;
    /**
     * Lunar year number, equal to currentYear minus 1486; the adhika table in the constructor is
     * keyed on it.
     */
    public int yearNumber;
    /**
     * True when Current.prime_location_index is 1. In that case masas also get first midnights
     * computed with the prime-location flag, and getTithiDate reads that set.
     */
    public boolean isPrimeLocation = false;

    /**
     * Expects timeOffset in days and dstIndex as described on the fields. Reads Current.latitude
     * and Current.longitude as decimal strings, plus Current.jdCorrectionTZ, and overwrites the
     * static range, DST and year fields shared by all instances.
     */
    public LunarCalendar(final AstroDate date, final double offset, final int dstIndex) {
        this.timeOffset = offset;
        this.dstIndex = dstIndex;
        // setDate reads dstIndex and timeOffset, so both are assigned first. It also sets
        // astroDate and gregorianDate, which are used below.
        setDate(date);

        int gregorianYear = astroDate.year;
        // The static window must match this year before adjustForDst is called further down.
        setDstWindow(gregorianYear);
        newYearJd = CalendarUtils.getGauraPurnimaJd(gregorianYear);
        // The local civil day of the full moon (standard time).
        double newYearDay = CalendarUtils.roundToHalf(newYearJd + Current.jdCorrectionTZ);

        // Double.parseDouble throws NumberFormatException if either setting is not a number.
        double lat = Double.parseDouble(Current.latitude);
        double lon = Double.parseDouble(Current.longitude);
        double jdCorr = Current.jdCorrectionTZ;
        Coordinates coords = new Coordinates(new Angle(lat), new Angle(lon));

        // Compute sun data with fallback date adjustments
        ArcBounds sunData = CalendarUtils.computeSunData(newYearDay, coords);
        // A rise of -1 counts as no result. The tries run in the order +1, -1, +3, -3 days and
        // each replaces sunData, so rise can still be -1 after the last one.
        if (sunData.rise == -1) {
            sunData = CalendarUtils.computeSunData(newYearDay + 1, coords);
        }
        if (sunData.rise == -1) {
            sunData = CalendarUtils.computeSunData(newYearDay - 1, coords);
        }
        if (sunData.rise == -1) {
            sunData = CalendarUtils.computeSunData(newYearDay + 3, coords);
        }
        if (sunData.rise == -1) {
            sunData = CalendarUtils.computeSunData(newYearDay - 3, coords);
        }

        double startArcTime = sunData.rise;
        // A rise time above 1 loses one whole day. If adding the time-zone correction would then
        // pass 1, another day is taken off. Example: rise 0.9 and jdCorr 0.25 give 1.15, so
        // startArcTime becomes 1.15 - 0.25 - 1 = -0.1.
        if (startArcTime > 1.0) startArcTime--;
        double shiftedStart = startArcTime + jdCorr;
        if (shiftedStart > 1.0) startArcTime = shiftedStart - jdCorr - 1d;

        // The end search runs separately from the start search and restarts at +1. Replacing
        // sunData here cannot change startArcTime, which is already captured.
        if (sunData.set == -1) {
            sunData = CalendarUtils.computeSunData(newYearDay + 1, coords);
            if (sunData.set == -1) {
                sunData = CalendarUtils.computeSunData(newYearDay - 1, coords);
                if (sunData.set == -1) {
                    sunData = CalendarUtils.computeSunData(newYearDay + 3, coords);
                    if (sunData.set == -1) {
                        sunData = CalendarUtils.computeSunData(newYearDay - 3, coords);
                    }
                }
            }
        }

        double endArcTime = sunData.set;
        if (endArcTime > 1.0) endArcTime--;
        double shiftedEnd = endArcTime + jdCorr;
        if (shiftedEnd > 1.0) endArcTime = shiftedEnd - jdCorr - 1d;

        // After both normalisations, sunset may sit at or before sunrise, so one day is added to
        // keep the span positive. Example: start 0.2 and end 0.1 give endArcTime 1.1 and meanPos
        // 0.65.
        if (endArcTime <= startArcTime) endArcTime += 1d;

        double meanPos = 0.5 * (startArcTime + endArcTime);

        // In celestial mode the start is the midpoint of rise and set less a quarter day;
        // otherwise it is the sunrise fraction. Example: rise 0.25 and set 0.75 give 0.5 - 0.25 =
        // 0.25, the same as the sunrise.
        double startOffset = Current.CalculationsAlgorithmCelestial ? meanPos - 0.25 : startArcTime;
        // adjustForDst returns jdCorr, or jdCorr plus one hour inside the DST window. The
        // window statics must therefore be set before this line.
        rangeStartJd = newYearDay + startOffset + adjustForDst(jdCorr, newYearDay + startOffset);
        // A sunrise at or before the full moon still holds Purnima of the old year, so the year
        // starts at the next sunrise (Krishna Pratipat).
        if (newYearDay + startOffset <= newYearJd) rangeStartJd += 1d;

        AstroDate startDate = new AstroDate(rangeStartJd + 0.5);
        // The input date is compared against this civil date next. Only dates strictly before it
        // trigger the previous-year recomputation.
        yearStartDate = LocalDate.of(startDate.year, startDate.month, startDate.day);

        // If current date is before computed year start, roll back one year
        if (gregorianDate.isBefore(yearStartDate)) {
            // This block repeats the search above, step for step, for the previous Gregorian year,
            // so any change to the start computation has to be made in both places.
            gregorianYear--;

            // The statics are rewritten for the earlier year, so adjustForDst below uses that
            // year's window.
            setDstWindow(gregorianYear);

            newYearJd = CalendarUtils.getGauraPurnimaJd(gregorianYear);
            newYearDay = CalendarUtils.roundToHalf(newYearJd + Current.jdCorrectionTZ);

            lat = Double.parseDouble(Current.latitude);
            lon = Double.parseDouble(Current.longitude);
            jdCorr = Current.jdCorrectionTZ;
            coords = new Coordinates(new Angle(lat), new Angle(lon));

            sunData = CalendarUtils.computeSunData(newYearDay, coords);
            if (sunData.rise == -1) {
                sunData = CalendarUtils.computeSunData(newYearDay + 1, coords);
            }
            if (sunData.rise == -1) {
                sunData = CalendarUtils.computeSunData(newYearDay - 1, coords);
            }
            if (sunData.rise == -1) {
                sunData = CalendarUtils.computeSunData(newYearDay + 3, coords);
            }
            if (sunData.rise == -1) {
                sunData = CalendarUtils.computeSunData(newYearDay - 3, coords);
            }

            startArcTime = sunData.rise;
            if (startArcTime > 1.0) startArcTime--;
            shiftedStart = startArcTime + jdCorr;
            if (shiftedStart > 1.0) startArcTime = shiftedStart - jdCorr - 1d;

            if (sunData.set == -1) {
                sunData = CalendarUtils.computeSunData(newYearDay + 1, coords);
                if (sunData.set == -1) {
                    sunData = CalendarUtils.computeSunData(newYearDay - 1, coords);
                    if (sunData.set == -1) {
                        sunData = CalendarUtils.computeSunData(newYearDay + 3, coords);
                        if (sunData.set == -1) {
                            sunData = CalendarUtils.computeSunData(newYearDay - 3, coords);
                        }
                    }
                }
            }

            endArcTime = sunData.set;
            if (endArcTime > 1.0) endArcTime--;
            shiftedEnd = endArcTime + jdCorr;
            if (shiftedEnd > 1.0) endArcTime = shiftedEnd - jdCorr - 1d;

            if (endArcTime <= startArcTime) endArcTime += 1d;

            meanPos = 0.5 * (startArcTime + endArcTime);

            startOffset = Current.CalculationsAlgorithmCelestial ? meanPos - 0.25 : startArcTime;
            rangeStartJd = newYearDay + startOffset + adjustForDst(jdCorr, newYearDay + startOffset);
            if (newYearDay + startOffset <= newYearJd) rangeStartJd += 1d;

            AstroDate startDate2 = new AstroDate(rangeStartJd + 0.5);
            yearStartDate = LocalDate.of(startDate2.year, startDate2.month, startDate2.day);
        }

        // Store year values
        currentYear = gregorianYear;
        // Example: currentYear 2023 gives yearNumber 537, which the table maps to a reference date
        // in 2023. 1896 gives 410, the first entry.
        yearNumber = currentYear - 1486;

        // resetYearMasaArrays

        hasAdhikaMasa = false;
        // Reset of per-year state. masaStarts begins with 13 slots, for 12 masa starts plus the
        // start that follows them, and is replaced with 14 slots if an adhika masa is found.
        masaStarts = new double[13];
        this.masas = null;
        adhikaMasaIndex = -1;
        adhikaMasaNext = -1;
        masaCount = -1;
        startMonthOffset = -1;

        isPrimeLocation = false;
        if (Current.prime_location_index == 1) {
            isPrimeLocation = true;
        }

        // Reference dates used to identify the adhika masa of a year
        AstroDate adhikaDateLookup;
        // Year numbers not listed, including any below 410 or above 627, give null and therefore
        // no adhika masa.
        switch (yearNumber) {
            case 410:
                adhikaDateLookup = new AstroDate(13, 5, 1896, 0);
                break;
            case 412:
                adhikaDateLookup = new AstroDate(16, 9, 1898, 0);
                break;
            case 415:
                adhikaDateLookup = new AstroDate(16, 7, 1901, 0);
                break;
            case 418:
                adhikaDateLookup = new AstroDate(16, 5, 1904, 0);
                break;
            case 420:
                adhikaDateLookup = new AstroDate(13, 2, 1907, 0);
                break;
            case 423:
                adhikaDateLookup = new AstroDate(18, 7, 1909, 0);
                break;
            case 426:
                adhikaDateLookup = new AstroDate(16, 6, 1912, 0);
                break;
            case 429:
                adhikaDateLookup = new AstroDate(15, 4, 1915, 0);
                break;
            case 431:
                adhikaDateLookup = new AstroDate(17, 9, 1917, 0);
                break;
            case 434:
                adhikaDateLookup = new AstroDate(16, 7, 1920, 0);
                break;
            case 437:
                adhikaDateLookup = new AstroDate(16, 5, 1923, 0);
                break;
            case 439:
                adhikaDateLookup = new AstroDate(13, 2, 1926, 0);
                break;
            case 442:
                adhikaDateLookup = new AstroDate(18, 7, 1928, 0);
                break;
            case 445:
                adhikaDateLookup = new AstroDate(16, 6, 1931, 0);
                break;
            case 448:
                adhikaDateLookup = new AstroDate(14, 4, 1934, 0);
                break;
            case 450:
                adhikaDateLookup = new AstroDate(17, 8, 1936, 0);
                break;
            case 453:
                adhikaDateLookup = new AstroDate(17, 7, 1939, 0);
                break;
            case 456:
                adhikaDateLookup = new AstroDate(16, 5, 1942, 0);
                break;
            case 459:
                adhikaDateLookup = new AstroDate(14, 3, 1945, 0);
                break;
            case 461:
                adhikaDateLookup = new AstroDate(19, 7, 1947, 0);
                break;
            case 464:
                adhikaDateLookup = new AstroDate(16, 6, 1950, 0);
                break;
            case 467:
                adhikaDateLookup = new AstroDate(14, 4, 1953, 0);
                break;
            case 469:
                adhikaDateLookup = new AstroDate(18, 8, 1955, 0);
                break;
            case 472:
                adhikaDateLookup = new AstroDate(17, 7, 1958, 0);
                break;
            case 475:
                adhikaDateLookup = new AstroDate(15, 5, 1961, 0);
                break;
            case 477:
                adhikaDateLookup = new AstroDate(18, 10, 1963, 0);
                break;
            case 478:
                adhikaDateLookup = new AstroDate(14, 3, 1964, 0);
                break;
            case 480:
                adhikaDateLookup = new AstroDate(19, 7, 1966, 0);
                break;
            case 483:
                adhikaDateLookup = new AstroDate(15, 6, 1969, 0);
                break;
            case 486:
                adhikaDateLookup = new AstroDate(14, 4, 1972, 0);
                break;
            case 488:
                adhikaDateLookup = new AstroDate(18, 8, 1974, 0);
                break;
            case 491:
                adhikaDateLookup = new AstroDate(17, 7, 1977, 0);
                break;
            case 494:
                adhikaDateLookup = new AstroDate(15, 5, 1980, 0);
                break;
            case 496:
                adhikaDateLookup = new AstroDate(18, 9, 1982, 0);
                break;
            case 499:
                adhikaDateLookup = new AstroDate(18, 7, 1985, 0);
                break;
            case 502:
                adhikaDateLookup = new AstroDate(16, 5, 1988, 0);
                break;
            case 505:
                adhikaDateLookup = new AstroDate(15, 4, 1991, 0);
                break;
            case 507:
                adhikaDateLookup = new AstroDate(18, 8, 1993, 0);
                break;
            case 510:
                adhikaDateLookup = new AstroDate(16, 6, 1996, 0);
                break;
            case 513:
                adhikaDateLookup = new AstroDate(16, 5, 1999, 0);
                break;
            case 515:
                adhikaDateLookup = new AstroDate(18, 9, 2001, 0);
                break;
            case 518:
                adhikaDateLookup = new AstroDate(18, 7, 2004, 0);
                break;
            case 521:
                adhikaDateLookup = new AstroDate(17, 5, 2007, 0);
                break;
            case 524:
                adhikaDateLookup = new AstroDate(15, 4, 2010, 0);
                break;
            case 526:
                adhikaDateLookup = new AstroDate(18, 8, 2012, 0);
                break;
            case 529:
                adhikaDateLookup = new AstroDate(17, 6, 2015, 0);
                break;
            case 532:
                adhikaDateLookup = new AstroDate(16, 5, 2018, 0);
                break;
            case 534:
                adhikaDateLookup = new AstroDate(18, 9, 2020, 0);
                break;
            case 537:
                adhikaDateLookup = new AstroDate(18, 7, 2023, 0);
                break;
            case 540:
                adhikaDateLookup = new AstroDate(17, 5, 2026, 0);
                break;
            case 543:
                adhikaDateLookup = new AstroDate(15, 3, 2029, 0);
                break;
            case 545:
                adhikaDateLookup = new AstroDate(18, 8, 2031, 0);
                break;
            case 548:
                adhikaDateLookup = new AstroDate(17, 6, 2034, 0);
                break;
            case 551:
                adhikaDateLookup = new AstroDate(16, 5, 2037, 0);
                break;
            case 553:
                adhikaDateLookup = new AstroDate(19, 9, 2039, 0);
                break;
            case 556:
                adhikaDateLookup = new AstroDate(18, 7, 2042, 0);
                break;
            case 559:
                adhikaDateLookup = new AstroDate(17, 5, 2045, 0);
                break;
            case 562:
                adhikaDateLookup = new AstroDate(15, 3, 2048, 0);
                break;
            case 564:
                adhikaDateLookup = new AstroDate(18, 8, 2050, 0);
                break;
            case 567:
                adhikaDateLookup = new AstroDate(17, 6, 2053, 0);
                break;
            case 570:
                adhikaDateLookup = new AstroDate(15, 4, 2056, 0);
                break;
            case 572:
                adhikaDateLookup = new AstroDate(18, 9, 2058, 0);
                break;
            case 575:
                adhikaDateLookup = new AstroDate(17, 7, 2061, 0);
                break;
            case 578:
                adhikaDateLookup = new AstroDate(17, 5, 2064, 0);
                break;
            case 581:
                adhikaDateLookup = new AstroDate(16, 3, 2067, 0);
                break;
            case 583:
                adhikaDateLookup = new AstroDate(19, 7, 2069, 0);
                break;
            case 586:
                adhikaDateLookup = new AstroDate(17, 6, 2072, 0);
                break;
            case 589:
                adhikaDateLookup = new AstroDate(16, 4, 2075, 0);
                break;
            case 591:
                adhikaDateLookup = new AstroDate(18, 9, 2077, 0);
                break;
            case 594:
                adhikaDateLookup = new AstroDate(17, 7, 2080, 0);
                break;
            case 597:
                adhikaDateLookup = new AstroDate(17, 5, 2083, 0);
                break;
            case 600:
                adhikaDateLookup = new AstroDate(16, 3, 2086, 0);
                break;
            case 602:
                adhikaDateLookup = new AstroDate(19, 7, 2088, 0);
                break;
            case 605:
                adhikaDateLookup = new AstroDate(17, 6, 2091, 0);
                break;
            case 608:
                adhikaDateLookup = new AstroDate(15, 4, 2094, 0);
                break;
            case 610:
                adhikaDateLookup = new AstroDate(18, 8, 2096, 0);
                break;
            case 613:
                adhikaDateLookup = new AstroDate(18, 7, 2099, 0);
                break;
            case 616:
                adhikaDateLookup = new AstroDate(17, 5, 2102, 0);
                break;
            case 619:
                adhikaDateLookup = new AstroDate(17, 3, 2105, 0);
                break;
            case 621:
                adhikaDateLookup = new AstroDate(21, 7, 2107, 0);
                break;
            case 624:
                adhikaDateLookup = new AstroDate(18, 6, 2110, 0);
                break;
            case 627:
                adhikaDateLookup = new AstroDate(16, 4, 2113, 0);
                break;
            default:
                adhikaDateLookup = null;
                break;
        }

        // JD 0 lies before every masa start, so in the null case the bracket test below is never
        // true.
        double adhikaReferenceDate = adhikaDateLookup != null ? AstroDate.jd(adhikaDateLookup) : 0.0;

        // find new year date
        masaStarts[0] = newYearJd;

        // This local shadows the field. The field is written only when a bracket is found;
        // otherwise it keeps the -1 from the reset.
        int adhikaMasaIndex = -1;

        // Each guess lies 44.2958832915 days after the previous start, which is 1.5 times the
        // 29.530588861 that computeTithiStart uses per masa. iterateTithiEnd with tithi index 0
        // then refines it. The loop fills indices 1 to 12.
        for (int i = 1; i < 13; i++) {
            masaStarts[i] = CalendarUtils.iterateTithiEnd(0, masaStarts[i - 1] + 44.2958832915);
            // The comparisons are strict, so a reference JD equal to a masa start matches no
            // bracket. When a bracket is found, the adhika masa is the one starting at index i -
            // 1.
            if (masaStarts[i] > adhikaReferenceDate && masaStarts[i - 1] < adhikaReferenceDate) {
                adhikaMasaIndex = i - 1;
            }
        }

        if (adhikaMasaIndex >= 0) {
            this.adhikaMasaIndex = adhikaMasaIndex;
            this.adhikaMasaNext = adhikaMasaIndex + 1;

            // The 13 existing starts are copied and one more start is derived from the last. This
            // keeps masaStarts one entry longer than masaCount.
            double[] newMasaStarts = new double[14];
            System.arraycopy(masaStarts, 0, newMasaStarts, 0, 13);
            masaStarts = newMasaStarts;

            masaStarts[13] = CalendarUtils.iterateTithiEnd(0, masaStarts[12] + 44.2958832915);

            hasAdhikaMasa = true;
        }

        // Initialize arrays for the year in question
        masaCount = hasAdhikaMasa ? 13 : 12;
        // Masa numbers run from 1 to masaCount and sit at array index number - 1. ensureTithi,
        // computeTithiStart, getMasa and getTithiDate all follow this convention.
        this.masas = new Masa[masaCount];

        for (int i = 0; i < masaCount; i++) {
            masas[i] = new Masa(i + 1, masaStarts[i]);
        }

        // ComputeYearSunriseData

        for (int i = 0; i < masaCount; i++) {
            // Tithi 1 of each masa is computed and cached before its type is read; later calls to
            // ensureTithi return at once.
            ensureTithi(i + 1, 1);
            Masa currentMasa = masas[i];

            // If the first tithi is skipped (kshaya), start with the next tithi.
            int firstTithi = currentMasa.getTypeOfGivenTithiInt(0, false);
            // The prime location's tithi 1 can be kshaya where the place's is not, or the reverse.
            int primeFirstTithi = isPrimeLocation && currentMasa.getTypeOfGivenTithiInt(0, true) == 1 ? 1 : 0;
            // When the prime location's tithi 1 is kshaya, this also ensures tithi 2. Otherwise it
            // repeats tithi 1, which is already cached.
            ensureTithi(i + 1, primeFirstTithi + 1);

            if (firstTithi == 1) {
                // tithi 0 is kshaya
                ensureTithi(i + 1, 2);
                // Tithi 1 is skipped, so the masa's first midnight comes from the appointed
                // sunrise of tithi 2 (index 1), which was ensured just above.
                double firstTithiSunriseJD = currentMasa.getAppointedTithiSunriseLT(1, false);
                double firstMdntJD = CalendarUtils.roundToHalf(firstTithiSunriseJD);
                // findMasaAt searches these first midnights, so every masa gets one here: for the
                // local set and, at a prime location, for the prime set.
                currentMasa.setFirstMidnight(firstMdntJD, false);

                if (isPrimeLocation) {
                    // primeFirstTithi is the index, 0 or 1, chosen for the prime location,
                    // separately from the local kshaya test.
                    firstTithiSunriseJD = currentMasa.getAppointedTithiSunriseLT(primeFirstTithi, true);
                    firstMdntJD = CalendarUtils.roundToHalf(firstTithiSunriseJD);
                    currentMasa.setFirstMidnight(firstMdntJD, true);
                }
            } else {
                // tithi 0 exists normally
                double firstTithiSunriseJD = currentMasa.getAppointedTithiSunriseLT(0, false);
                double firstMdntJD = CalendarUtils.roundToHalf(firstTithiSunriseJD);
                currentMasa.setFirstMidnight(firstMdntJD, false);

                if (isPrimeLocation) {
                    firstTithiSunriseJD = currentMasa.getAppointedTithiSunriseLT(primeFirstTithi, true);
                    firstMdntJD = CalendarUtils.roundToHalf(firstTithiSunriseJD);
                    currentMasa.setFirstMidnight(firstMdntJD, true);
                }
            }
        }

        // This must be set before ensureTithi runs for the last masa's tithi 30, whose end may
        // fall past the last masa.
        nextYearStartJd = CalendarUtils.getGauraPurnimaJd(currentYear + 1);

        ensureTithi(masaCount, 30);

        // Range end
        rangeEndJd = this.masas[masaCount - 1].getAppointedTithiSunriseLT(29, false);

        // Number of calendar months covered by the year
        AstroDate sunriseAstroDate = new AstroDate(rangeEndJd + 0.5);
        // GregorianCalendar months start at 0 while AstroDate months start at 1, hence the minus
        // one. The month is read back with plus one below.
        Calendar sunriseCalendar = new GregorianCalendar(sunriseAstroDate.year, sunriseAstroDate.month - 1, sunriseAstroDate.day, sunriseAstroDate.hour(), sunriseAstroDate.minute(), sunriseAstroDate.second());
        sunriseDate = LocalDate.of(sunriseAstroDate.year, sunriseAstroDate.month, sunriseAstroDate.day);

        startYear = yearStartDate.getYear();
        startMonth = yearStartDate.getMonthValue();

        // Counts months from start to end, counting both ends minus one. Example: a start in March
        // 2023 and a range end in April 2024 give 12 × 1 + 4 - 3 = 13, so startMonthOffset is 14
        // pages.
        int totalMonths = 12 * (sunriseCalendar.get(Calendar.YEAR) - startYear) +
                sunriseCalendar.get(Calendar.MONTH) + 1 - startMonth;

        // A zero or negative span collapses to 0, so the year always has at least one page.
        totalMonths = totalMonths < 1 ? 0 : totalMonths;
        startMonthOffset = totalMonths + 1;
    }

    /**
     * Adds one hour to the correction when the corrected time is inside the window or at or after
     * next year's window start. For example, 0.25 becomes 0.291667. A window start of 0, used for
     * unknown DST rules, turns this off.
     */
    public static double adjustForDst(double jdCorrection, double arcTime) {
        double adjustedTime = arcTime + jdCorrection;
        boolean isDst = dstWindowStart > 0
                && (dstWindowStart <= adjustedTime && adjustedTime <= dstWindowEnd
                || dstNextJd <= adjustedTime);
        return isDst ? jdCorrection + 1d / 24 : jdCorrection;
    }

    /**
     * Reads the statics from the most recently built calendar. The day is taken at 12:00 and both
     * ends are inclusive, so a noon JD equal to rangeStartJd or rangeEndJd counts as in range.
     */
    public static boolean isInRange(final int day, final int month, final int year) {
        double jd = AstroDate.jd(new AstroDate(day, month, year, 12, 0, 0));
        return !(jd < rangeStartJd) && !(jd > rangeEndJd);
    }

    /**
     * m is the 1-based masa number and tithi runs from 1 to 30; arrTithi is indexed by tithi - 1.
     * The tithi's start and end are stored once, and the method returns at once when they are
     * already filled. An m outside 1 to masaCount throws ArrayIndexOutOfBoundsException.
     */
    public final void ensureTithi(final int m, final int tithi) {
        Masa currentMasa = masas[m - 1];
        int tithiIndex = tithi - 1;
        if (currentMasa.arrTithi[tithiIndex] != null) return;

        double tithiStart = currentMasa.getStartTimeOfGivenTithiInt(tithiIndex);
        // A stored start of 0 means the start has not been computed yet; computeTithiStart
        // estimates, refines and caches it.
        if (tithiStart == 0) {
            tithiStart = computeTithiStart(m, tithi);
        }

        // The tithi ends where the next one starts. adjustTithiMasa gives the masa that the next
        // tithi belongs to, and nextTithi + 1 turns its index back into a tithi number.
        int nextTithi = CalendarUtils.addModulo30(tithiIndex, 1);
        int adjustedMasa = CalendarUtils.adjustTithiMasa(m, tithiIndex, nextTithi);

        // Beyond the last masa there is no start to compute, so next year's Gaura Purnima closes the
        // tithi.
        double tithiEnd = (adjustedMasa > masaCount) ? nextYearStartJd : computeTithiStart(adjustedMasa, nextTithi + 1);

        SunTimes times = new SunTimes(tithiStart, tithiEnd);
        currentMasa.arrTithi[tithiIndex] = times;
    }

    /**
     * Returns -1 before masas exists. Otherwise it returns the cached start of the 1-based tithi
     * in masa m, computing it from masaStarts[m - 1] on first use.
     */
    public final double computeTithiStart(final int m, final int tithi) {
        if (this.masas == null) return -1d;
        Masa currentMasa = this.masas[m - 1];
        int tithiIndex = tithi - 1;
        double tithiStart = currentMasa.getStartTimeOfGivenTithiInt(tithiIndex);

        if (tithiStart == 0) {
            double baseMoonDate = m > masaCount ? -1d : masaStarts[m - 1];
            double dateAdjustment = 0;
            // The linear guess is shifted by whole days for tithi indices 0, 1, 14, 15, 28 and 29;
            // all other indices keep 0.
            switch (tithiIndex) {
                case 0:
                    dateAdjustment = 2d;
                    break;
                case 1:
                    dateAdjustment = 1d;
                    break;
                case 14:
                    dateAdjustment = -1d;
                    break;
                case 15:
                    dateAdjustment = 2d;
                    break;
                case 28:
                    dateAdjustment = -1d;
                    break;
                case 29:
                    dateAdjustment = -2d;
                    break;
            }

            // The linear guess is the masa start plus tithiIndex thirtieths of 29.530588861 days.
            // Example: index 10 gives start + 9.8435 days, and index 29 gives start + 28.5462 - 2
            // = start + 26.5462.
            double tithiEstimate = baseMoonDate + tithiIndex * 29.530588861 / 30.0 + dateAdjustment;
            tithiStart = CalendarUtils.iterateTithiEnd(tithiIndex, tithiEstimate);
            // Cached so that the refinement runs only once per tithi.
            currentMasa.setStartTimeOfGivenTithiInt(tithiIndex, tithiStart);
        }
        return tithiStart;
    }

    /**
     * i is 1-based. Values above masaCount give null, while values below 1 throw.
     */
    public final Masa getMasa(final int i) {
        return i > masaCount ? null : masas[i - 1];
    }

    /**
     * Binary search over the first midnights that the constructor sets for every masa. It returns
     * the last masa whose first midnight is at or before the half-rounded sunrise. It returns masa
     * 1 when the sunrise is earlier than all of them, and the last masa when it is at or after the
     * last one. lt selects which stored set of first midnights is compared.
     */
    public final Masa findMasaAt(double sunrise, final boolean lt) {
        final int end = masaCount;
        sunrise = CalendarUtils.roundToHalf(sunrise);
        int betterFitIndex = end - 1;

        if (sunrise >= this.masas[end - 1].getFirstMidnight(lt)) {
            betterFitIndex = end;
        } else {
            int start = 0;
            // Invariant: the masa at index betterFitIndex starts after the sunrise, and the one at
            // start begins at or before it unless start is still 0. Example with 12 masas and a
            // sunrise between the first midnights of indices 4 and 5: betterFitIndex goes from 11
            // to 5 and start goes 0, 2, 3, 4. The loop stops with betterFitIndex 5, so index 4 is
            // returned.
            while (true) {
                int distanceBF = betterFitIndex - start;
                int dichotomy = distanceBF / 2;
                if (dichotomy == 0) {
                    betterFitIndex = start + 1;
                    break;
                }
                if (sunrise < this.masas[dichotomy + start].getFirstMidnight(lt))
                    betterFitIndex = start + dichotomy;
                else
                    start += dichotomy;
            }
        }
        return masas[betterFitIndex - 1];
    }

    /**
     * Moves a masa number up by one after the adhika masa: any m above adhikaMasaIndex, and m
     * equal to it from tithi 15 on. Example with adhikaMasaIndex 4: m 4 with tithi 14 stays 4, m 4
     * with tithi 15 becomes 5, and m 6 becomes 7.
     */
    public final int adjustMasa(final int m, final int tithi) {
        // Whether any adjustment happens depends on Current.chandravarsha.hasAdhikaMasa, while the
        // index compared is this instance's.
        boolean adjustMasa = !Current.chandravarsha.hasAdhikaMasa ? false
                : m > adhikaMasaIndex || (
                m == adhikaMasaIndex && tithi >= 15);
        return adjustMasa ? m + 1 : m;
    }

    /**
     * Finds the masa (1-based) whose span contains the given jd.
     *
     * @param sunriseJd jd at local sunrise
     * @return masa number, or 0 if none matches
     */
    public final int findMasaIndex(double sunriseJd) {
        // Example with 12 masas: a JD below masaStarts[1] gives 1, one above masaStarts[11] gives
        // 12, and one between masaStarts[3] and masaStarts[4] gives 4.
        int start = 1, end = masaCount;
        if (sunriseJd < masaStarts[start]) {
            return start;
        }
        if (masaStarts[end - 1] < sunriseJd) {
            return end;
        }
        for (int i = start + 1; i < end; i++) {
            if (sunriseJd < masaStarts[i]) {
                return i;
            }
        }
        // Reached only when no test above holds, for instance for a JD exactly equal to
        // masaStarts[masaCount - 1].
        return 0;
    }

    /**
     * From tithi 15 on, swaps between the two masas around the adhika month; for masas beyond
     * them, subtracts one when lt is true. Example with adhika indices 5 and 6: m 5 with tithi 15
     * gives 6, m 6 with tithi 15 gives 5, and m 7 gives 6 with lt and 7 without. Anything below 5,
     * or any year without an adhika masa, is returned unchanged.
     */
    public final int adjustMonthForAdhika(final int m, final int tithi, final boolean lt) {
        int am = adhikaMasaIndex;
        int amNext = adhikaMasaNext;
        if (hasAdhikaMasa && m >= am) {
            if (m > amNext) {
                return lt ? m - 1 : m;
            }
            if (m == am) {
                if (tithi >= 15) return amNext;
            } else if (m == amNext && tithi >= 15) {
                return am;
            }
        }
        return m;
    }

    /**
     * Returns a SolarDay carrying i and the half-rounded sunrise JD of the tithi in masa m. The
     * sunrise is read from the prime-location set when isPrimeLocation is true.
     */
    public final SolarDay getTithiDate(final int m, final int tithi, final int i) {
        ensureTithi(m, tithi);
        Masa currentMasa = masas[m - 1];
        int tithiIndex = tithi - 1;
        double tithiSunrise = currentMasa.getAppointedTithiSunriseLT(tithiIndex, isPrimeLocation);

        // A kshaya tithi has no sunrise of its own, so the following tithi's sunrise is used. Past
        // the last masa that is the sunrise one day after the kshaya tithi's appointed one.
        if (currentMasa.getTypeOfGivenTithiInt(tithiIndex, isPrimeLocation) == 1) {
            int nextTithi = CalendarUtils.addModulo30(tithiIndex, 1);
            int monthNext = CalendarUtils.adjustTithiMasa(m, tithiIndex, nextTithi);
            // Masa numbers outside 1 to masaCount have no cached data, so the kshaya tithi's
            // sunrise plus one day is used instead.
            if (monthNext < 1 || monthNext > masaCount) {
                tithiSunrise += 1;
            } else {
                ensureTithi(monthNext, nextTithi + 1);
                tithiSunrise = masas[monthNext - 1].getAppointedTithiSunriseLT(nextTithi, isPrimeLocation);
            }
        }

        // roundToHalf is the same rounding the constructor applies to first midnights, so the
        // result can be compared with getFirstMidnight values.
        double rndSunrise = CalendarUtils.roundToHalf(tithiSunrise);
        return new SolarDay(i, rndSunrise);
    }

    /**
     * Month pager position of the date's month: 0 is the month of yearStartDate, and positions are
     * clamped to the startMonthOffset pages of the year.
     */
    public final int createAdapterMonthViewPosition(AstroDate date) {
        // Example: a year start in March 2023 and a date in May 2024 give 12 + 5 - 3 = 14, which
        // is clamped to 13 when startMonthOffset is 14. February 2023 gives -1, which is clamped
        // to 0.
        int position = 12 * (date.year - startYear) + date.month - startMonth;
        return Math.max(0, Math.min(position, startMonthOffset - 1));
    }

    /**
     * Year of the date last given to setDate. It can differ from currentYear when the lunar year
     * began in the previous Gregorian year.
     */
    public final int getGregorianYear() {
        return gregorianDate.getYear();
    }

    /**
     * Writes the static window fields that adjustForDst reads. Type 3 starts in October of the
     * previous year. Unknown types zero all three, which disables the hour adjustment.
     */
    public final void setDstWindow(int year) {
        // The year passed in is the Gregorian year being examined, so the constructor's rollback
        // calls this again with that year minus one.
        switch (dstIndex) {
            case 1:
                dstWindowStart = CalendarUtils.findJdMarLastSunday(year);
                dstWindowEnd = CalendarUtils.findJdOctLastSunday(year);
                dstNextJd = CalendarUtils.findJdMarLastSunday(year + 1);
                break;
            case 2:
                dstWindowStart = CalendarUtils.findJdMarSecondSunday(year);
                dstWindowEnd = CalendarUtils.findJdNovSunday(year);
                dstNextJd = CalendarUtils.findJdMarSecondSunday(year + 1);
                break;
            case 3:
                dstWindowStart = CalendarUtils.findJdOctSunday(year - 1);
                dstWindowEnd = CalendarUtils.findJdAprSunday(year);
                dstNextJd = CalendarUtils.findJdOctSunday(year);
                break;
            default:
                dstWindowStart = 0;
                dstWindowEnd = 0;
                dstNextJd = 0;
                break;
        }
    }

    /**
     * Computes the same windows as setDstWindow but keeps them local, leaving the statics
     * untouched. The result depends on dstIndex and timeOffset already being set.
     */
    public final void setDate(AstroDate date) {
        astroDate = date;
        double jd = AstroDate.jd(date);
        julianDay = jd;

        // Set local day
        final int year = astroDate.year;
        double windowStart = 0, windowEnd = 0, nextWindow = 0;

        switch (dstIndex) {
            case 1:
                windowStart = CalendarUtils.findJdMarLastSunday(year);
                windowEnd = CalendarUtils.findJdOctLastSunday(year);
                nextWindow = CalendarUtils.findJdMarLastSunday(year + 1);
                break;
            case 2:
                windowStart = CalendarUtils.findJdMarSecondSunday(year);
                windowEnd = CalendarUtils.findJdNovSunday(year);
                nextWindow = CalendarUtils.findJdMarSecondSunday(year + 1);
                break;
            case 3:
                windowStart = CalendarUtils.findJdOctSunday(year - 1);
                windowEnd = CalendarUtils.findJdAprSunday(year);
                nextWindow = CalendarUtils.findJdOctSunday(year);
                break;
            default:
                break;
        }

        // timeOffset is a fraction of a day, so the DST hour is added as 1/24.
        double correction = timeOffset;

        // Same test as adjustForDst, but on the uncorrected input JD and on local window values,
        // so the statics are not needed here.
        boolean isDst = windowStart > 0
                && (windowStart <= jd && jd <= windowEnd || nextWindow <= jd);

        if (isDst) correction += 1d / 24d;

        jd -= correction;

        localJulianDay = jd;

        // Built from the input fields rather than from localJulianDay, so it stays the date as
        // entered.
        gregorianDate = LocalDate.of(astroDate.year, astroDate.month, astroDate.day);

    }

    /**
     * Builds the date with seconds at 0, runs setDate and checks localJulianDay against inclusive
     * bounds. Outside them it returns false and shows a centred long toast.
     */
    public final boolean setDateWithValidation(final Context ctx, final int day, final int month, final int year, final int hour, final int minute) {
        AstroDate sd = new AstroDate(day, month, year, hour, minute, 0);
        setDate(sd);

        boolean validDate = !(localJulianDay < 2412909.091528146) && !(2493616.179985256 < localJulianDay);

        if (!validDate) {
            Toast toast = Toast.makeText(ctx, ctx.getResources().getString(R.string.supported_dates_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // Out-of-range input is replaced: below the range by a point two days after the lower
            // bound, and above it by two days after the 2114 Gaura Purnima. The method still returns
            // false.
            double jdr = 0d;
            if (localJulianDay < 2412909.091528146)
                jdr = 2412911.091528146;
            else if (2493616.179985256 < localJulianDay) {
                jdr = CalendarUtils.getGauraPurnimaJd(2114) + 2d;
            }

            sd = new AstroDate(jdr + .5);
            // setDate runs again so that every field reflects the replacement date rather than the
            // rejected one.
            setDate(sd);
        }

        return validDate;
    }
}

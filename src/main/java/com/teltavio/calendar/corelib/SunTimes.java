/*
 * Finds the sunrise-based event time, and the time zone correction that goes with it, that apply
 * to a tithi given its start and end Julian Days. The constructor calls computeBoundaries once for
 * each end, each with a correction adjusted for daylight saving when Current.dstIndex is above 0.
 * It then compares the two results and either picks one or recomputes around the day after the
 * start's result. computeBoundaries gets rise and set for a rounded day from
 * CalendarUtils.computeSunData, retries nearby days when none is found, and steps back a day when
 * the event lies after the input. All settings are read from static fields on Current, so those
 * hold the values in effect at construction.
 */
package com.teltavio.calendar.corelib;

import astro.Angle;
import astro.ArcBounds;
import astro.Coordinates;

/**
 * Holds an event time and its correction picked from two computeBoundaries results, whose inputs
 * are the two constructor values, plus an optional event time for the fixed reference location.
 * eventType records which rule picked sunriseJd and sunriseCorrection.
 */
public final class SunTimes {
    public final double tithiStartJd, tithiEndJd;
    /**
     * sunriseCorrection comes from the same computeBoundaries result as sunriseJd or, in the
     * recomputed case, from LunarCalendar.adjustForDst at the new time.
     */
    public final double sunriseJd, sunriseCorrection;
    public double primeSunriseJd;
    /**
     * 1 means both inputs gave the same result, 2 means the time was recomputed around the day
     * after the first result, and 0 (default) means the second input's result was used. eventType2
     * applies the same codes to the fixed reference location's pass.
     */
    public short eventType, eventType2;

    public boolean primeLocation = false;

    /**
     * Corrections used for the start and end passes; both equal Current.jdCorrectionTZ unless
     * Current.dstIndex is above 0.
     */
    public double adjustedJdA, adjustedJdB;

    public SunTimes(final double jd_tithi_start, final double jd_tithi_end) {
        tithiStartJd = jd_tithi_start;
        tithiEndJd = jd_tithi_end;

        // jdCorrection is the time zone correction, the base offset for both inputs.
        final double jdCorrection = Current.jdCorrectionTZ ;

        primeLocation = false;
        // Only a prime_location_index of 1 turns on the second pass for the fixed reference
        // location.
        if (Current.prime_location_index == 1) primeLocation = true;

        adjustedJdA = jdCorrection;
        if (Current.dstIndex > 0) adjustedJdA = LunarCalendar.adjustForDst(jdCorrection, jd_tithi_start);
        double[] sunBoundaries_a = computeBoundaries(jd_tithi_start, adjustedJdA, 0);
        adjustedJdB = jdCorrection;
        if (Current.dstIndex > 0) adjustedJdB = LunarCalendar.adjustForDst(jdCorrection, jd_tithi_end);
        double[] sunBoundaries_b = computeBoundaries(jd_tithi_end, adjustedJdB, 0);
         
        // Each sum is an event time plus its correction, so equal sums mean both ends gave the
        // same event; temp_ja and temp_jb are the two ends in corrected time, used in the test
        // below.
        double temp_a = sunBoundaries_a[0] + sunBoundaries_a[1];
        double temp_b = sunBoundaries_b[0] + sunBoundaries_b[1];
        double temp_ja = jd_tithi_start + adjustedJdA;
        double temp_jb = jd_tithi_end + adjustedJdB;

        double tempJdA, tempJdB;
        if (temp_a == temp_b) {
            eventType = 1;
            tempJdA = sunBoundaries_a[0];
            tempJdB = sunBoundaries_a[1];
        } else {
            // Recomputes only when both events fall before their own corrected ends and the end's
            // event lies more than 1.5 days after the start's. Example: temp_a 10.0, temp_b 11.6,
            // temp_ja 10.2 and temp_jb 11.9 pass all three tests, so the time is recomputed around
            // roundToHalf(11.0).
            if (temp_a < temp_ja && temp_b < temp_jb && temp_b - temp_a > 1.5) {
                eventType = 2;
                final double tith_center_jd = CalendarUtils.roundToHalf(temp_a + 1);
                final Coordinates coordinates = new Coordinates(new Angle(Double.parseDouble(Current.latitude)), new Angle(Double.parseDouble(Current.longitude)));

                // Same rise lookup as in computeBoundaries, always at the current location, but
                // with no step back to the previous day.
                ArcBounds bounds = CalendarUtils.computeSunData(tith_center_jd, coordinates);
                if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 1, coordinates);
                if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 1, coordinates);
                if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 3, coordinates);
                if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 3, coordinates);
                double a = bounds.rise;
                // Values above 1 lose a day. If adding the correction passes 1, the net result is
                // a - 1. For example, a = 0.9 with jdCorrection = 0.229 gives 1.129, so a becomes
                // -0.1.
                if (a > 1) a--;
                double aTz = a + jdCorrection;
                if (aTz > 1) a = aTz - jdCorrection - 1;


                // The set retries continue from whatever bounds the rise retries stopped on, and
                // each offset is still taken from tith_center_jd.
                if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 1, coordinates);
                if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 1, coordinates);
                if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 3, coordinates);
                if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 3, coordinates);
                double b = bounds.set;
                if (b > 1) b--;
                double bTz = b + jdCorrection;
                if (bTz > 1) b = bTz - jdCorrection - 1;

                // A set that is not after the rise moves to the next day, so b - a is positive.
                // Example: a 0.25 and b -0.2 give b 0.8 and a midpoint of 0.525, which celestial
                // mode turns into 0.275.
                if (b <= a) b += 1;
                double ajd_mid = ((a + b) / 2.0);
                double tempJdA1 = tith_center_jd + (Current.CalculationsAlgorithmCelestial ? ajd_mid - 0.25 : a);
                // The correction here always comes from adjustForDst, even when Current.dstIndex
                // is 0.
                double tempJdB1 = LunarCalendar.adjustForDst(jdCorrection, tempJdA1);

                tempJdA = tempJdA1;
                tempJdB = tempJdB1;
            } else {
                // Also reached when the sums differ but any one of the three tests fails.
                tempJdA = sunBoundaries_b[0];
                tempJdB = sunBoundaries_b[1];
            }
        }

        sunriseJd = tempJdA;
        sunriseCorrection = tempJdB;

        // Repeats the selection for the fixed reference location (locationIndex 1) with its fixed
        // correction. Only the first element feeds primeSunriseJd, so primeSunriseJd stays 0.0 when
        // primeLocation is false.
        if (primeLocation) {
            // locationIndex 1 makes both calls use the fixed coordinates and the fixed correction,
            // whatever Current.dstIndex holds.
            double[] sunBoundaries_prime_a = computeBoundaries(jd_tithi_start, 0.22916666666666666, 1);
            double[] sunBoundaries_prime_b = computeBoundaries(jd_tithi_end, 0.22916666666666666, 1);
            double a1 = sunBoundaries_prime_a[0] + sunBoundaries_prime_a[1];
            double b1 = sunBoundaries_prime_b[0] + sunBoundaries_prime_b[1];
            double ja = jd_tithi_start + 0.22916666666666666;
            double jb = jd_tithi_end + 0.22916666666666666;

            double tempJdB1;
            if (a1 == b1) {
                eventType2 = 1;
                tempJdB1 = sunBoundaries_prime_a[0];
            } else {
                if (a1 < ja && b1 < jb && b1 - a1 > 1.5) {
                    eventType2 = 2;
                    final double tith_center_jd = CalendarUtils.roundToHalf(a1 + 1);
                    final Coordinates coordinates = new Coordinates(new Angle(23.424267), new Angle(88.389694));

                    ArcBounds bounds = CalendarUtils.computeSunData(tith_center_jd, coordinates);
                    if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 1, coordinates);
                    if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 1, coordinates);
                    if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 3, coordinates);
                    if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 3, coordinates);
                    double a = bounds.rise;
                    if (a > 1) a--;
                    double aTz = a + 0.22916666666666666;
                    if (aTz > 1) a = aTz - 0.22916666666666666 - 1;


                    if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 1, coordinates);
                    if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 1, coordinates);
                    if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 3, coordinates);
                    if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 3, coordinates);
                    double b = bounds.set;
                    if (b > 1) b--;
                    double bTz = b + 0.22916666666666666;
                    if (bTz > 1) b = bTz - 0.22916666666666666 - 1;

                    if (b <= a) b += 1;
                    double ajd_mid = ((a + b) / 2.0);
                    // Unlike the main pass, no correction is computed here, because only the time
                    // is kept.
                    tempJdB1 = tith_center_jd + (Current.CalculationsAlgorithmCelestial ? ajd_mid - 0.25 : a);
                } else {
                    tempJdB1 = sunBoundaries_prime_b[0];
                }
            }

            primeSunriseJd = tempJdB1;
        }
    }

    /**
     * Compute an event time and the time zone correction that applies to it.
     *
     * @param jd the Julian Day
     * @param correction     - the time zone correction added to jd
     * @param locationIndex     - 1 for the fixed reference location, otherwise the current location
     * @return the event time and its time zone correction
     */
    public static double[] computeBoundaries(double jd, double correction, int locationIndex) {
        // Rounding jd plus its correction gives the day around which rise and set are searched.
        final double tith_center_jd = CalendarUtils.roundToHalf(jd + correction);
        // locationIndex 1 selects fixed coordinates and correction. Any other value parses
        // Current.latitude and Current.longitude, which throws NumberFormatException for
        // non-numeric text.
        final Coordinates coordinates = locationIndex == 1 ?
                new Coordinates(new Angle(23.424267), new Angle(88.389694)) :
                new Coordinates(new Angle(Double.parseDouble(Current.latitude)), new Angle(Double.parseDouble(Current.longitude)));

        // locationIndex 2 and 3 still use the current location and its correction here; they only
        // change the returned correction below.
        final double jdCorrectionTZB = locationIndex == 1 ?
                0.22916666666666666 :
                Current.jdCorrectionTZ;

        // A rise or set of -1 counts as no event, so the search tries one day later, one earlier,
        // three later and three earlier, stopping at the first day that has one. If all fail, -1
        // is used as it is.
        ArcBounds bounds = CalendarUtils.computeSunData(tith_center_jd, coordinates);
        if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 1, coordinates);
        if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 1, coordinates);
        if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 3, coordinates);
        if (bounds.rise == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 3, coordinates);
        // A fraction above 1 loses a day, and one that would pass 1 once the correction is added
        // becomes negative. Example: a 0.9 with a correction of 0.1 gives 1.0, which is not above
        // 1, so a stays; with 0.2 it gives 1.1 and a becomes -0.1.
        double a = bounds.rise;
        if (a > 1) a--;
        double aTz = a + jdCorrectionTZB;
        if (aTz > 1) a = aTz - jdCorrectionTZB - 1;


        if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 1, coordinates);
        if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 1, coordinates);
        if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd + 3, coordinates);
        if (bounds.set == -1) bounds = CalendarUtils.computeSunData(tith_center_jd - 3, coordinates);
        double b = bounds.set;
        if (b > 1) b--;
        double bTz = b + jdCorrectionTZB;
        if (bTz > 1) b = bTz - jdCorrectionTZB - 1;

        if (b <= a) b += 1;
        double ajd_mid = ((a + b) / 2.0);
        // In celestial mode the event is the midpoint of rise and set minus a quarter day, rather
        // than the rise itself.
        if (Current.CalculationsAlgorithmCelestial) a = ajd_mid - 0.25;
        double ajd = tith_center_jd + a;

        // Indexes 1 to 3 return the fixed correction; any other index returns the DST-adjusted
        // correction at the event time, whatever Current.dstIndex holds.
        double ajd_correction = locationIndex == 1 || locationIndex == 2 || locationIndex == 3 ?
                0.22916666666666666 :
                LunarCalendar.adjustForDst(jdCorrectionTZB, tith_center_jd + a);

        if (jd < ajd) // the event lies after jd, so take the previous day's one
        {
            // The previous day goes through the same retries, normalising and celestial rule, and
            // its result replaces both the time and the correction.
            final double jd_prev_day = tith_center_jd - 1.0;

            ArcBounds bounds1 = CalendarUtils.computeSunData(jd_prev_day, coordinates);
            if (bounds1.rise == -1) bounds1 = CalendarUtils.computeSunData(jd_prev_day + 1, coordinates);
            if (bounds1.rise == -1) bounds1 = CalendarUtils.computeSunData(jd_prev_day - 1, coordinates);
            if (bounds1.rise == -1) bounds1 = CalendarUtils.computeSunData(jd_prev_day + 3, coordinates);
            if (bounds1.rise == -1) bounds1 = CalendarUtils.computeSunData(jd_prev_day - 3, coordinates);

            double a1 = bounds1.rise;
            if (a1 > 1) a1--;
            double a1Tz = a1 + jdCorrectionTZB;
            if (a1Tz > 1) a1 = a1Tz - jdCorrectionTZB - 1;


            if (bounds1.set == -1) bounds1 = CalendarUtils.computeSunData(jd_prev_day + 1, coordinates);
            if (bounds1.set == -1) bounds1 = CalendarUtils.computeSunData(jd_prev_day - 1, coordinates);
            if (bounds1.set == -1) bounds1 = CalendarUtils.computeSunData(jd_prev_day + 3, coordinates);
            if (bounds1.set == -1) bounds1 = CalendarUtils.computeSunData(jd_prev_day - 3, coordinates);

            double b1 = bounds1.set;
            if (b1 > 1) b1--;
            double b1Tz = b1 + jdCorrectionTZB;
            if (b1Tz > 1) b1 = b1Tz - jdCorrectionTZB - 1;

            if (b1 <= a1) b1 += 1;
            double ajd1_mid = ((a1 + b1) / 2.0);
            if (Current.CalculationsAlgorithmCelestial) a1 = ajd1_mid - 0.25;
            ajd_correction = locationIndex == 1 || locationIndex == 2 || locationIndex == 3 ?
                    0.22916666666666666 :
                    LunarCalendar.adjustForDst(jdCorrectionTZB, jd_prev_day + a1);
            ajd = jd_prev_day + a1;
        }


        // Element 0 is the event time and element 1 its correction; the constructor compares their
        // sums across the two ends.
        return new double[]{ajd, ajd_correction};
    }
}

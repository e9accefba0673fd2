/*
 * Chooses the civil day of one Ekadashi fast in a masa, then the time window of that fast. The
 * constructor reads tithi types and times from the shared Current.chandravarsha, calling
 * ensureTithi before it reads a tithi. It turns them into flags, jdMidnight, the two day arcs, a
 * LocalDate and isKrishna. updateWindow must be called afterwards to fill sunriseOffset,
 * lowerBound and endTime, which hold 0.0 until then.
 */
package com.teltavio.calendar.corelib;

import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;

//////////////////////////////////////////////////////////////////////////////////////////////////////
//                          EkadashiFast: represents a EkadashiFast day                        //
//////////////////////////////////////////////////////////////////////////////////////////////////////
public final class EkadashiFast {

    ////////////////////////////////////////// PUBLIC FIELDS //////////////////////////////////////////

    public final SolarDay startArc;
    public final double jdMidnight;
    public final SolarDay endArc;
    /**
     * Day fractions measured from the day after the fast, set only by updateWindow.
     */
    public double sunriseOffset;
    public double endTime;
    public double lowerBound;
    public LocalDate date;
    public boolean isKrishna;

    /**
     * Set from isPrimeLocation and passed to each masa query in the constructor; updateWindow
     * passes false instead.
     */
    public boolean useAdjusted;
    public EkadashiFastFlags flags;
    public int masaNumber;
    public int tithiNumber;

    ///////////////////////////////////////// CONSTRUCTOR ////////////////////////////////////////////
    public EkadashiFast(int masaNum, int tithiNum) {

        sunriseOffset = 0.0;
        endTime = 0.0;
        lowerBound = 0.0;

        masaNumber = 0;
        tithiNumber = 0;
        isKrishna = true;
        date = null;
        useAdjusted = false;

        if (Current.chandravarsha.isPrimeLocation) useAdjusted = true;

        masaNumber = masaNum;
        tithiNumber = tithiNum;

        flags = new EkadashiFastFlags();
        // zero-based tithi index
        final int eka = tithiNum - 1;
        // ensureTithi is given eka + 1, which equals tithiNum, and the same offset is used for
        // each tithi ensured below.
        Current.chandravarsha.ensureTithi(masaNumber, eka + 1);
        Masa masa = Current.chandravarsha.getMasa(masaNum);

        double jd_eka_sunrise = masa.getAppointedTithiSunriseLT(eka, useAdjusted);
        double jd_eka_start = masa.getStartTimeOfTithiLT(eka, useAdjusted);

        final int next_eka = CalendarUtils.addModulo30(eka, 1);
        Current.chandravarsha.ensureTithi(masaNumber, next_eka + 1);
        double jd_next_eka_sunrise = masa.getAppointedTithiSunriseLT(next_eka, useAdjusted);

        final int dashi = CalendarUtils.addModulo30(next_eka, 1);
        Current.chandravarsha.ensureTithi(masaNumber, dashi + 1);
        final int next_next_dashi = CalendarUtils.addModulo30(dashi, 2);
        Current.chandravarsha.ensureTithi(masaNumber, next_next_dashi + 1);

        // Only the first matching test applies, so the order is a priority: a type 2 eka, which
        // pushes the fast a day later, overrides every other case.
        if (masa.getTypeOfGivenTithiInt(eka, useAdjusted) == 2) {
            flags.fastAtSunrise = false;
            flags.fastOnNextDay = true;
        } else if (masa.getTypeOfGivenTithiInt(next_eka, useAdjusted) == 1) {
            flags.fastAtSunrise = true;
            flags.fastOnPrevDay = true;
        } else if (masa.getTypeOfGivenTithiInt(next_next_dashi, useAdjusted) == 2) {
            flags.fastAtSunrise = false;
            flags.ekadashiBefore = true;
        } else if (masa.getTypeOfGivenTithiInt(eka, useAdjusted) == 1) {
            flags.fastAtSunrise = false;
        } else {
            // Gap in days from tithi start to its appointed sunrise. A start 72 minutes before
            // sunrise gives 0.05, under 96/1440 ≈ 0.0667, so the fast leaves sunrise; a gap of
            // zero or less keeps the default true.
            double jd_between = jd_eka_sunrise - jd_eka_start;
            if (jd_between > 1.5)
                throw new AssertionError("appointEkadashiFastToGregorianCalendar: jd_between > JD_THRESHOLD_BETWEEN_SUNRISES");
            else if (jd_between > 0.0) {
                final double JD_96 = 96.0 / 1440.0; // 96 minutes
                if (jd_between < JD_96) flags.fastAtSunrise = false;
                else {
                    if (masa.getTypeOfGivenTithiInt(next_eka, useAdjusted) == 2) {
                        flags.fastAtSunrise = false;
                        flags.fastShifted = true;
                    }
                }
            }
        }

        // fastOnNextDay wins over fastAtSunrise: the rounded eka sunrise plus one day, that
        // rounded day itself, or else the next tithi's rounded sunrise.
        flags.jdMidnight = flags.fastOnNextDay
                ? CalendarUtils.roundToHalf(jd_eka_sunrise) + 1
                : flags.fastAtSunrise
                ? CalendarUtils.roundToHalf(jd_eka_sunrise)
                : CalendarUtils.roundToHalf(jd_next_eka_sunrise);

        jdMidnight = flags.jdMidnight;
        startArc = new SolarDay(0, jdMidnight);
        endArc = new SolarDay(0, jdMidnight + 1);

        AstroDate d = new AstroDate(jdMidnight + 0.5);
        // LocalDate.of takes year, month and day, in that order.
        date = LocalDate.of(d.year, d.month, d.day);

      double d_threshold = Current.chandravarsha.computeTithiStart(masaNumber, 16);
        // The fast is a Krishna paksha one when its day starts before the start of tithi 16.
        isKrishna = jdMidnight < d_threshold;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //                          Updates the start and end times of the fast                       //
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void updateWindow() {
        // All stored results are fractions past this day, the day that endArc covers.
        double t_start = jdMidnight + 1;

        Masa masa = Current.chandravarsha.getMasa(masaNumber);

        final int DVADASHI = tithiNumber + 1;
        Current.chandravarsha.ensureTithi(masaNumber, DVADASHI + 1);

        double jd_start_endfast = masa.getStartTimeOfTithiLT(DVADASHI, false);

        SolarDay e = endArc;

        // Normalize riseSetResult to proper order
        double riseTemp = e.riseSetResult.set;
        // A sunset earlier than sunrise is moved a day later inside endArc itself; once set
        // exceeds rise, a repeat call changes nothing.
        if (riseTemp < e.riseSetResult.rise)
            e.riseSetResult.set = riseTemp + 1.0;
        // A third of the rise-to-set span plus the sunrise fraction: rise 0.25 and set 0.75 give
        // 0.1667, and with a sunrise fraction of 0.25 the sum is 0.4167.
        double answer = ((e.riseSetResult.set - e.riseSetResult.rise) / 3.0) +
                e.shortSunriseFraction();

        // Together with the next check this keeps the value above 0 and at most 1: 1.1 becomes
        // 0.1, and 0 becomes 1.0.
        if (answer >= 1.0) answer -= 1.0;
        sunriseOffset = answer;
        if (sunriseOffset <= 0.0) sunriseOffset += 1.0;

        double jd_start_fastdate = e.shortSunriseFraction();
        // The start may move to a quarter of the way from the start of tithiNumber to DVADASHI;
        // for example, starts at 100.0 and 101.0 give 100.25. It moves only when that point is
        // later than the default, and it is stored relative to t_start.
        if (flags.fastAtSunrise) {
            final int DASHI2 = tithiNumber + 1;
            Current.chandravarsha.ensureTithi(masaNumber, DASHI2);
            double jd_end_fastdate = masa.getStartTimeOfTithiLT(DASHI2 - 1, false);
            double new_start = jd_end_fastdate + ((jd_start_endfast - jd_end_fastdate) / 4.0);
            if (new_start > jd_start_fastdate + t_start) {
                jd_start_fastdate = new_start - t_start;
            }
        }

        lowerBound = jd_start_fastdate;

        // Ends at sunriseOffset unless DVADASHI starts earlier on the reference day and after
        // lowerBound; within that branch endTime is then wrapped below 1.
        endTime = sunriseOffset;
        if (jd_start_endfast < sunriseOffset + t_start) {
            double new_end = jd_start_endfast - t_start;
            if (jd_start_fastdate < new_end) { // otherwise keep the default end
                endTime = new_end;
            }
            if (endTime >= 1.0) endTime -= 1.0;
        }
    }

    /**
     * Defaults to fasting at sunrise with no shift; jdMidnight stays 0.0 until the EkadashiFast
     * constructor stores the chosen day.
     */
    public static final class EkadashiFastFlags {
        public boolean fastAtSunrise;
        public boolean ekadashiBefore;
        public boolean fastShifted;
        public boolean fastOnNextDay;
        public boolean fastOnPrevDay;
        public double jdMidnight;

        public EkadashiFastFlags() {
            fastAtSunrise = true;
            ekadashiBefore = false;
            fastShifted = false;
            fastOnNextDay = false;
            fastOnPrevDay = false;
        }
    }
}

/*
 * Checks the app's calendar computations against published astronomical and calendar values. Each
 * test first sets the shared static fields of Current through place() or one of its wrappers,
 * which also builds the lunar year for a reference date. It then constructs LunarDay or
 * EkadashiFast objects, or calls CalendarUtils, and reads the results. Every test overwrites the
 * same static fields, so a test must set its place before building days. A LunarCalendar kept in a
 * local variable stays usable after a later place() call replaces Current.chandravarsha. Times
 * come back as fractions of a day and are compared in minutes, while dates are compared as Julian
 * day values.
 */
package com.teltavio.calendar.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mhuss.AstroLib.AstroDate;

import java.time.LocalDate;
import java.time.temporal.JulianFields;

import org.junit.Test;

/**
 * The calculations as the app runs them: Current holds the place, LunarCalendar the lunar year,
 * LunarDay a civil day and EkadashiFast a fast. Expected values come from published sources named
 * at each test; times are compared to the minute with a small tolerance.
 */
public class CalculationTest {

    /**
     * Assigns the Current fields these tests depend on. The time zone is stored as a fraction of a
     * day, so -5 hours becomes -5/24 ≈ -0.2083. The lunar year is then built from noon on inYear's
     * date with that correction and DST rule.
     */
    private static void place(String latitude, String longitude, double tzHours, int dstRule, LocalDate inYear) {
        Current.latitude = latitude;
        Current.longitude = longitude;
        Current.jdCorrectionTZ = tzHours / 24;
        Current.dstIndex = dstRule;
        Current.prime_location_index = 0;
        // Pins the algorithm choices every test runs with: the non-celestial algorithm and an
        // ayanamsha of 24.1.
        Current.CalculationsAlgorithmCelestial = false;
        Current.CalculationsAlgorithmAyanamsha = 24.1f;
        Current.chandravarsha = new LunarCalendar(new AstroDate(inYear.getDayOfMonth(), inYear.getMonthValue(), inYear.getYear(), 12, 0, 0),
                Current.jdCorrectionTZ, Current.dstIndex);
        // Two slots per masa, sized from the year just built, so this must come after the
        // LunarCalendar assignment on the line above.
        Current.fastEkadashiArray_ = new EkadashiFast[Current.chandravarsha.masaCount * 2];
    }

    private static void newYork(LocalDate inYear) {
        // UTC-5 with dstIndex 2, the rule that daylightSavingRule checks against the US
        // daylight-time dates.
        place("40.7128", "-74.0060", -5, 2, inYear);
    }

    private static void mayapur(LocalDate inYear) {
        // UTC+5:30 with dstIndex 0. The Los Angeles and Sydney cases call place() directly, with
        // rules 2 and 3.
        place("23.424267", "88.389694", 5.5, 0, inYear);
    }

    /**
     * Converts both sides to minutes after midnight and allows 2.5 minutes either way. For
     * example, "07:17" is 437 minutes, so a fraction of 0.3049 (439.1 minutes) passes, while
     * 0.3059 (440.5 minutes) fails. The expected string doubles as the failure message.
     */
    private static void assertTime(String expected, double dayFraction) {
        String[] hm = expected.split(":");
        double minutes = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
        assertEquals(expected, minutes, dayFraction * 1440, 2.5);
    }

    /**
     * Builds a LunarDay for a civil date, with the third argument always false in these tests.
     */
    private static LunarDay day(int year, int month, int dayOfMonth) {
        // the app's argument order: year, month, flag, day of month
        return new LunarDay(year, month, false, dayOfMonth);
    }

    // NOAA Solar Calculator, New York City, 21 Dec 2024: sunrise 07:17, sunset 16:32 EST.
    @Test
    public void sunriseAndSunsetForPlaceAndDate() {
        newYork(LocalDate.of(2024, 12, 21));
        SolarDay sun = day(2024, 12, 21).solarDay;
        assertTime("07:17", sun.shortSunriseFraction());
        // Sunset is read as setSunRaw plus tzCorrection, both fractions of a day; 16:32 is 992
        // minutes, about 0.6889 of a day.
        assertTime("16:32", sun.setSunRaw + sun.tzCorrection);
    }

    // USNO moon phases: full moon 25 Mar 2024 07:00 UT, new moon 8 Apr 2024 18:21 UT.
    @Test
    public void tithiBoundariesMatchPublishedMoonPhases() {
        double fullMoon = AstroDate.jd(new AstroDate(25, 3, 2024, 7, 0, 0));
        // Tolerances here are in days: 3/1440 is three minutes and 2/1440 is two.
        assertEquals(fullMoon, CalendarUtils.getGauraPurnimaJd(2024), 3.0 / 1440);
        double newMoon = AstroDate.jd(new AstroDate(8, 4, 2024, 18, 21, 0));
        // The search is seeded one day past the published new moon, and its result must land
        // within two minutes of that instant.
        assertEquals(newMoon, CalendarUtils.iterateTithiEnd(15, newMoon + 1), 2.0 / 1440);
    }

    // Gaudiya Vaishnava calendar: Gaura Purnima, the full moon that ends the Gaurabda year, fell
    // on 25 Mar 2024 at Mayapur; 24 Mar was Chaturdashi.
    @Test
    public void tithiAndMasaAtSunrise() {
        mayapur(LocalDate.of(2024, 3, 1));
        LunarDay purnima = day(2024, 3, 25);
        // Tithi indices in these tests run 0 to 29, with 29 the Purnima and 28 the Chaturdashi
        // before it.
        assertEquals(29, purnima.tithiIndex);
        assertEquals("Gaura", purnima.pakshaName(false));
        // Gaura Purnima closes the year, so its masaNumber must equal masaCount, the last masa.
        assertEquals(Current.chandravarsha.masaCount, purnima.masaNumber);
        assertEquals(28, day(2024, 3, 24).tithiIndex);
    }

    // USNO moon phases: full moon 22 Mar 2027 10:44 UT, i.e. 16:14 IST, after sunrise at Mayapur
    // (22 Mar is Gaura Purnima, the last day of 540; 541 starts 23 Mar), and 03:44 PDT, before
    // sunrise in Los Angeles (22 Mar is already Krishna Pratipat of 541).
    @Test
    public void yearStartsAtFirstSunriseAfterGauraPurnima() {
        mayapur(LocalDate.of(2027, 3, 22));
        assertEquals(540, Current.chandravarsha.yearNumber);
        LunarDay purnima = day(2027, 3, 22);
        assertEquals(29, purnima.tithiIndex);
        assertEquals(Current.chandravarsha.masaCount, purnima.masaNumber);
        // Rebuilding from one civil day later must give 541: at Mayapur the year turns at the
        // sunrise of 23 Mar.
        mayapur(LocalDate.of(2027, 3, 23));
        assertEquals(541, Current.chandravarsha.yearNumber);
        assertEquals(0, day(2027, 3, 23).tithiIndex);

        // Same civil date as Mayapur's last day of 540, but with Los Angeles's zone and rule 2 the
        // year built for it must already be 541.
        place("34.0522", "-118.2437", -8, 2, LocalDate.of(2027, 3, 22));
        assertEquals(541, Current.chandravarsha.yearNumber);
        assertEquals(0, day(2027, 3, 22).tithiIndex);
    }

    // Gaudiya Vaishnava calendar 2024: Sayana (Devshayani) Ekadashi 17 Jul, Mokshada Ekadashi
    // 11 Dec at Mayapur. New York, 18 Jul 2024 (NOAA): sunrise 05:40, sunset 20:24 EDT, so the
    // parana runs from sunrise to a third of the daylight, 10:35, Dvadashi lasting past it.
    @Test
    public void ekadashiFastDayWithParana() {
        mayapur(LocalDate.of(2024, 6, 1));
        // The dates checked here are Mayapur's, from the year built for 1 Jun 2024.
        assertEquals(LocalDate.of(2024, 7, 17), EkadashiFastFactory.create(8).date);
        assertEquals(LocalDate.of(2024, 12, 11), EkadashiFastFactory.create(18).date);

        newYork(LocalDate.of(2024, 6, 1));
        EkadashiFast fast = EkadashiFastFactory.create(8);
        fast.updateWindow();
        // The fast keeps the same civil date in New York as at Mayapur.
        assertEquals(LocalDate.of(2024, 7, 17), fast.date);
        assertTime("05:40", fast.lowerBound);
        // 10:35 is sunrise plus a third of daylight: 340 + (1224 - 340) / 3 ≈ 634.7 minutes,
        // within tolerance of 635.
        assertTime("10:35", fast.endTime);
    }

    // US rule (Energy Policy Act 2005): daylight time ended on 3 Nov 2024; NOAA sunrise in New
    // York 07:28 EDT on 2 Nov, 06:29 EST on 3 Nov. EU rule (Directive 2000/84/EC): summer time
    // 2024 ran from the last Sunday of March, 31 Mar, to the last Sunday of October, 27 Oct.
    @Test
    public void daylightSavingRule() {
        newYork(LocalDate.of(2024, 6, 1));
        // Both days use the year built from 1 Jun. The one-hour drop from 448 to 389 minutes
        // across 3 Nov is the end of daylight time under rule 2.
        assertTime("07:28", day(2024, 11, 2).solarDay.shortSunriseFraction());
        assertTime("06:29", day(2024, 11, 3).solarDay.shortSunriseFraction());

        // floor(jd + 0.5) turns a JD into the day number java.time gives. Any moment of 31 Mar
        // 2024 UT, from JD 2460400.5 to just below 2460401.5, rounds to 2460401.
        assertEquals(LocalDate.of(2024, 3, 31).getLong(JulianFields.JULIAN_DAY),
                (long) Math.floor(CalendarUtils.findJdMarLastSunday(2024) + 0.5));
        assertEquals(LocalDate.of(2024, 10, 27).getLong(JulianFields.JULIAN_DAY),
                (long) Math.floor(CalendarUtils.findJdOctLastSunday(2024) + 0.5));
    }

    // Gaudiya Vaishnava calendar: Gaurabda 537 (from Gaura Purnima 2023) has Purushottama, an
    // adhika masa, from 18 Jul to 16 Aug 2023; Gaurabda 538 has none.
    @Test
    public void yearWithAdhikaMasa() {
        mayapur(LocalDate.of(2023, 6, 1));
        assertEquals(537, Current.chandravarsha.yearNumber);
        assertTrue(Current.chandravarsha.hasAdhikaMasa);
        assertEquals(13, Current.chandravarsha.masaCount);
        // 25 Jul lies inside 18 Jul to 16 Aug, while 5 Jul and 25 Aug fall on either side, so both
        // bounds are checked.
        assertTrue(CalendarUtils.isInAdhikaMasa(LocalDate.of(2023, 7, 25)));
        assertFalse(CalendarUtils.isInAdhikaMasa(LocalDate.of(2023, 7, 5)));
        assertFalse(CalendarUtils.isInAdhikaMasa(LocalDate.of(2023, 8, 25)));

        mayapur(LocalDate.of(2024, 6, 1));
        assertFalse(Current.chandravarsha.hasAdhikaMasa);
        assertEquals(12, Current.chandravarsha.masaCount);
    }

    // Sydney: Gaurabda 533 (12 masas) ends with a kshaya Purnima, one that holds no sunrise: it
    // ends at the full moon (USNO: 9 Mar 2020 17:48 UT, 04:48 AEDT on 10 Mar), so its date is that
    // of the next sunrise, 10 Mar. Asked of 533 while the current calendar is 534 (13 masas).
    @Test
    public void kshayaPurnimaClosingAYearOfTwelveMasas() {
        place("-33.8688", "151.2093", 10, 3, LocalDate.of(2019, 7, 1));
        // Keeps the 533 calendar before the next place() call replaces Current.chandravarsha, so
        // it can still be queried while 534 is current.
        LunarCalendar year533 = Current.chandravarsha;
        place("-33.8688", "151.2093", 10, 3, LocalDate.of(2020, 7, 1));
        assertEquals(12, year533.masaCount);
        assertEquals(13, Current.chandravarsha.masaCount);
        // A tolerance of 1e-6 day, about 0.09 seconds, means the midnight of 10 Mar 2020 must
        // match exactly.
        assertEquals(AstroDate.jd(new AstroDate(10, 3, 2020, 0, 0, 0)), year533.getTithiDate(12, 30, 0).jdMidnight, 1e-6);
    }

    // New York with Mayapur as the place for the fast times: each day also gets Mayapur's tithi.
    // Full moons (USNO) 24 Nov 2026 14:53 UT and 24 Dec 2026 01:28 UT: at Mayapur's sunrise 25 Nov
    // is Krishna Pratipat, 24 Dec still Purnima.
    @Test
    public void tithiAtThePrimeLocationBesideThePlace() {
        newYork(LocalDate.of(2026, 12, 1));
        // The index is changed after newYork() has built its year with index 0, so the calendar is
        // rebuilt on the next line with the index in place.
        Current.prime_location_index = 1;
        Current.chandravarsha = new LunarCalendar(new AstroDate(1, 12, 2026, 12, 0, 0), Current.jdCorrectionTZ, Current.dstIndex);
        assertEquals(0, day(2026, 11, 25).alternateTithiIndex);
        assertEquals(29, day(2026, 12, 24).alternateTithiIndex);
    }
}

/*
 * Holds one masa's tithi data, filled lazily. A tithi's SunTimes entry is created on demand
 * through Current.chandravarsha.ensureTithi. The getters read either the local values or the
 * prime-location values, chosen by the prime flag. getTithiIntForJdMidnight ties these together to
 * map a civil day onto a tithi index, while start times and first midnights are plain stored
 * values.
 */
package com.teltavio.calendar.corelib;

/**
 * One masa of a LunarCalendar, from full moon to full moon, with its 30 tithis. Tithi index 0..14
 * is the Krishna paksha and 15..29 the Gaura paksha. arrTithi[i] stays null until
 * LunarCalendar.ensureTithi fills it.
 */
public final class Masa {

    // 5.5 h in days, the time zone of the prime location
    private static final double PRIME_TZ = 0.22916666666666666;

    private final int number;
    public final double startJd; // UT of the full moon that opens the masa
    public final SunTimes[] arrTithi = new SunTimes[30];
    private final double[] tithiStarts = new double[30]; // UT, 0 until computed
    private double firstMidnight, firstMidnightPrime;

    public Masa(int number, double startJd) {
        this.number = number;
        this.startJd = startJd;
    }

    // 1-based number of the masa in its year
    public int getNumber() {
        return number;
    }

    public double getStartTimeOfGivenTithiInt(int i) {
        return tithiStarts[i];
    }

    public void setStartTimeOfGivenTithiInt(int i, double jd) {
        tithiStarts[i] = jd;
    }

    /**
     * @return 0 for a tithi with one sunrise, 1 for a kshaya tithi (no sunrise), 2 for a vriddhi
     * tithi (two sunrises)
     */
    public int getTypeOfGivenTithiInt(int i, boolean prime) {
        // arrTithi[i] must already be filled, because the getters do not call ensureTithi
        // themselves.
        return prime ? arrTithi[i].eventType2 : arrTithi[i].eventType;
    }

    // Local time of the sunrise that gives the tithi its day
    public double getAppointedTithiSunriseLT(int i, boolean prime) {
        // The prime branch adds the fixed PRIME_TZ, while the local branch adds the tithi's own
        // sunriseCorrection, so the two can differ for the same tithi.
        return prime ? arrTithi[i].primeSunriseJd + PRIME_TZ : arrTithi[i].sunriseJd + arrTithi[i].sunriseCorrection;
    }

    public double getStartTimeOfTithiLT(int i, boolean prime) {
        // In the local branch, start and end use separate corrections: adjustedJdA here and
        // adjustedJdB for the end.
        return arrTithi[i].tithiStartJd + (prime ? PRIME_TZ : arrTithi[i].adjustedJdA);
    }

    public double getEndTimeOfTithiLT(int i, boolean prime) {
        return arrTithi[i].tithiEndJd + (prime ? PRIME_TZ : arrTithi[i].adjustedJdB);
    }

    public void setFirstMidnight(double jd, boolean prime) {
        if (prime) firstMidnightPrime = jd;
        else firstMidnight = jd;
    }

    public double getFirstMidnight(boolean prime) {
        return prime ? firstMidnightPrime : firstMidnight;
    }

    /**
     * The tithi current at sunrise of the civil day that starts at jdMidnight: the one whose
     * appointed sunrise falls on that day, or a vriddhi tithi appointed the day before.
     *
     * @return tithi index 0..29, or -1 when the day lies outside this masa
     */
    public int getTithiIntForJdMidnight(double jdMidnight, boolean prime) {
        for (int i = 0; i < 30; i++) {
            // ensureTithi takes a 1-based tithi number, hence i + 1.
            if (arrTithi[i] == null) Current.chandravarsha.ensureTithi(number, i + 1);
            double day = CalendarUtils.roundToHalf(getAppointedTithiSunriseLT(i, prime));
            // Once a tithi's rounded day lies past the civil day, the loop stops, so later tithis
            // are neither checked nor computed.
            if (day > jdMidnight + 0.5) break;
            int type = getTypeOfGivenTithiInt(i, prime);
            // A kshaya tithi owns no sunrise, so it never names a day.
            if (type == 1) continue;
            // The 0.01 tolerance absorbs floating error in the rounded days. A vriddhi tithi
            // appointed on day D also matches D + 1: with day = D and jdMidnight = D + 1, day + 1
            // - jdMidnight is 0.
            if (Math.abs(day - jdMidnight) < 0.01 || (type == 2 && Math.abs(day + 1 - jdMidnight) < 0.01)) {
                return i;
            }
        }
        return -1;
    }
}

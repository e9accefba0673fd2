/*
 * Computes the Moon's geocentric ecliptic longitude, latitude and distance once, in the
 * constructor, from a time given in Julian centuries of UT. The constructor shifts that time by
 * delta T and evaluates the five fundamental arguments as polynomials. It then sums the periodic
 * terms of both tables and stores the three results; the accessors only read or normalize them.
 * Each instance is fixed to one time, so SolarPosition builds a new one for every time it needs.
 * normalize is shared with SolarPosition to reduce any angle to 0 up to 360 degrees.
 */
package astro;

/**
 * Geocentric position of the Moon after Meeus, "Astronomical Algorithms", chapter 47 (mean
 * equinox of date, without nutation). The periodic terms are table 47.A and 47.B.
 */
public class MoonPosition {

    // Coefficients of T^0..T^4 of the fundamental arguments, in degrees (Meeus 47.1-47.5).
    private static final double[] MEAN_LONGITUDE = {218.3164477, 481267.88123421, -0.0015786, 1.85583502e-06, -1.53388349e-08};
    private static final double[] ELONGATION = {297.8501921, 445267.1114034, -0.0018819, 1.83194472e-06, -8.84447e-09};
    /**
     * This array ends in 0.0 so that all five arrays keep the five entries polynomial reads.
     */
    private static final double[] SUN_ANOMALY = {357.5291092, 35999.0502909, -0.0001536, 4.08329931e-08, 0.0};
    private static final double[] MOON_ANOMALY = {134.9633964, 477198.8675055, 0.0087414, 1.43474081e-05, -6.79717238e-08};
    private static final double[] ARGUMENT = {93.272095, 483202.0175233, -0.0036539, -2.83607487e-07, 1.15833247e-09};

    // D, M, M', F, coefficient of sin (longitude, 1e-6 degree), coefficient of cos (distance, 1e-3 km)
    private static final int[][] LONGITUDE_TERMS = {
            {0, 0, 1, 0, 6288774, -20905335},
            {2, 0, -1, 0, 1274027, -3699111},
            {2, 0, 0, 0, 658314, -2955968},
            {0, 0, 2, 0, 213618, -569925},
            {0, 1, 0, 0, -185116, 48888},
            {0, 0, 0, 2, -114332, -3149},
            {2, 0, -2, 0, 58793, 246158},
            {2, -1, -1, 0, 57066, -152138},
            {2, 0, 1, 0, 53322, -170733},
            {2, -1, 0, 0, 45758, -204586},
            {0, 1, -1, 0, -40923, -129620},
            {1, 0, 0, 0, -34720, 108743},
            {0, 1, 1, 0, -30383, 104755},
            {2, 0, 0, -2, 15327, 10321},
            {0, 0, 1, 2, -12528, 0},
            {0, 0, 1, -2, 10980, 79661},
            {4, 0, -1, 0, 10675, -34782},
            {0, 0, 3, 0, 10034, -23210},
            {4, 0, -2, 0, 8548, -21636},
            {2, 1, -1, 0, -7888, 24208},
            {2, 1, 0, 0, -6766, 30824},
            {1, 0, -1, 0, -5163, -8379},
            {1, 1, 0, 0, 4987, -16675},
            {2, -1, 1, 0, 4036, -12831},
            {2, 0, 2, 0, 3994, -10445},
            {4, 0, 0, 0, 3861, -11650},
            {2, 0, -3, 0, 3665, 14403},
            {0, 1, -2, 0, -2689, -7003},
            {2, 0, -1, 2, -2602, 0},
            {2, -1, -2, 0, 2390, 10056},
            {1, 0, 1, 0, -2348, 6322},
            {2, -2, 0, 0, 2236, -9884},
            {0, 1, 2, 0, -2120, 5751},
            {0, 2, 0, 0, -2069, 0},
            {2, -2, -1, 0, 2048, -4950},
            {2, 0, 1, -2, -1773, 4130},
            {2, 0, 0, 2, -1595, 0},
            {4, -1, -1, 0, 1215, -3958},
            {0, 0, 2, 2, -1110, 0},
            {3, 0, -1, 0, -892, 3258},
            {2, 1, 1, 0, -810, 2616},
            {4, -1, -2, 0, 759, -1897},
            {0, 2, -1, 0, -713, -2117},
            {2, 2, -1, 0, -700, 2354},
            {2, 1, -2, 0, 691, 0},
            {2, -1, 0, -2, 596, 0},
            {4, 0, 1, 0, 549, -1423},
            {0, 0, 4, 0, 537, -1117},
            {4, -1, 0, 0, 520, -1571},
            {1, 0, -2, 0, -487, -1739},
            {2, 1, 0, -2, -399, 0},
            {0, 0, 2, -2, -381, -4421},
            {1, 1, 1, 0, 351, 0},
            {3, 0, -2, 0, -340, 0},
            {4, 0, -3, 0, 330, 0},
            {2, -1, 2, 0, 327, 0},
            {0, 2, 1, 0, -323, 1165},
            {1, 1, -1, 0, 299, 0},
            {2, 0, 3, 0, 294, 0},
            {2, 0, -1, -2, 0, 8752},
    };

    // D, M, M', F, coefficient of sin (latitude, 1e-6 degree)
    private static final int[][] LATITUDE_TERMS = {
            {0, 0, 0, 1, 5128122},
            {0, 0, 1, 1, 280602},
            {0, 0, 1, -1, 277693},
            {2, 0, 0, -1, 173237},
            {2, 0, -1, 1, 55413},
            {2, 0, -1, -1, 46271},
            {2, 0, 0, 1, 32573},
            {0, 0, 2, 1, 17198},
            {2, 0, 1, -1, 9266},
            {0, 0, 2, -1, 8822},
            {2, -1, 0, -1, 8216},
            {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200},
            {2, 1, 0, -1, -3359},
            {2, -1, -1, 1, 2463},
            {2, -1, 0, 1, 2211},
            {2, -1, -1, -1, 2065},
            {0, 1, -1, -1, -1870},
            {4, 0, -1, -1, 1828},
            {0, 1, 0, 1, -1794},
            {0, 0, 0, 3, -1749},
            {0, 1, -1, 1, -1565},
            {1, 0, 0, 1, -1491},
            {0, 1, 1, 1, -1475},
            {0, 1, 1, -1, -1410},
            {0, 1, 0, -1, -1344},
            {1, 0, 0, -1, -1335},
            {0, 0, 3, 1, 1107},
            {4, 0, 0, -1, 1021},
            {4, 0, -1, 1, 833},
            {0, 0, 1, -3, 777},
            {4, 0, -2, 1, 671},
            {2, 0, 0, -3, 607},
            {2, 0, 2, -1, 596},
            {2, -1, 1, -1, 491},
            {2, 0, -2, 1, -451},
            {0, 0, 3, -1, 439},
            {2, 0, 2, 1, 422},
            {2, 0, -3, -1, 421},
            {2, 1, -1, 1, -366},
            {2, 1, 0, 1, -351},
            {4, 0, 0, 1, 331},
            {2, -1, 1, 1, 315},
            {2, -2, 0, -1, 302},
            {0, 0, 1, 3, -283},
            {2, 1, 1, -1, -229},
            {1, 1, 0, -1, 223},
            {1, 1, 0, 1, 223},
            {0, 1, -2, -1, -220},
            {2, 1, -1, -1, -220},
            {1, 0, 1, 1, -185},
            {2, -1, -2, -1, 181},
            {0, 1, 2, 1, -177},
            {4, 0, -2, -1, 176},
            {4, -1, -1, -1, 166},
            {1, 0, 1, -1, -164},
            {4, 0, 1, -1, 132},
            {1, 0, -1, -1, -119},
            {4, -1, 0, -1, 115},
            {2, -2, 0, 1, 107},
    };

    /**
     * The longitude is kept as the raw sum, not reduced to 0..360; longitudeDegrees and
     * moonLongitude normalize it when it is read.
     */
    private final double longitude; // degrees
    private final double latitude;  // degrees
    private final double distance;  // km

    /**
     * @param T Julian centuries of UT from J2000.0; the ephemeris time is T plus delta T
     */
    public MoonPosition(double T) {
        // Delta T in seconds becomes centuries after dividing by 86400 and 36525. For example, 69
        // s gives 0.000799 day, about 2.19e-8 century. deltaT is given the UT Julian day rebuilt
        // from T.
        T += SolarPosition.deltaT(T * 36525.0 + 2451545.0) / 86400.0 / 36525.0;
        // The mean longitude stays in degrees because it is added to the sum directly; the other
        // arguments go to radians for the sines.
        double lp = polynomial(MEAN_LONGITUDE, T);
        double d = Math.toRadians(polynomial(ELONGATION, T));
        double m = Math.toRadians(polynomial(SUN_ANOMALY, T));
        double mp = Math.toRadians(polynomial(MOON_ANOMALY, T));
        double f = Math.toRadians(polynomial(ARGUMENT, T));
        double a1 = Math.toRadians(119.75 + 131.849 * T);
        double a2 = Math.toRadians(53.09 + 479264.290 * T);
        double a3 = Math.toRadians(313.45 + 481266.484 * T);
        // e scales rows that contain m. A row with multiplier 1 or -1 on m is multiplied by e
        // once, one with 2 or -2 by e squared, and rows with 0 by 1.
        double e = 1.0 - 0.002516 * T - 0.0000074 * T * T;

        double sumL = 0, sumR = 0, sumB = 0;
        for (int[] t : LONGITUDE_TERMS) {
            // The row's argument is its integer combination of d, m, mp and f; the row 2, 0, -1,
            // 0, for example, gives 2d - mp.
            double arg = t[0] * d + t[1] * m + t[2] * mp + t[3] * f;
            double factor = Math.pow(e, Math.abs(t[1]));
            // Column 4 feeds the longitude sine sum and column 5 the distance cosine sum; a zero
            // in either column adds nothing to that sum.
            sumL += factor * t[4] * Math.sin(arg);
            sumR += factor * t[5] * Math.cos(arg);
        }
        for (int[] t : LATITUDE_TERMS) {
            double arg = t[0] * d + t[1] * m + t[2] * mp + t[3] * f;
            sumB += Math.pow(e, Math.abs(t[1])) * t[4] * Math.sin(arg);
        }
        double lpRad = Math.toRadians(lp);
        // These extra terms are in the same units of 1e-6 degree and are built from a1, a2, a3,
        // the mean longitude and the arguments; they are not in the tables.
        sumL += 3958 * Math.sin(a1) + 1962 * Math.sin(lpRad - f) + 318 * Math.sin(a2);
        sumB += -2235 * Math.sin(lpRad) + 382 * Math.sin(a3) + 175 * Math.sin(a1 - f)
                + 175 * Math.sin(a1 + f) + 127 * Math.sin(lpRad - mp) - 115 * Math.sin(lpRad + mp);

        // Scaling back: the longitude and latitude sums are in 1e-6 degree, and the distance sum
        // is in 1e-3 km and is added to the constant 385000.56 km.
        longitude = lp + sumL / 1000000.0;
        latitude = sumB / 1000000.0;
        distance = 385000.56 + sumR / 1000.0;
    }

    /**
     * Horner form of c[0] + c[1]T + c[2]T^2 + c[3]T^3 + c[4]T^4. With T = 1 it is the plain sum of
     * the five coefficients.
     */
    private static double polynomial(double[] c, double T) {
        return c[0] + T * (c[1] + T * (c[2] + T * (c[3] + T * c[4])));
    }

    /**
     * @return geocentric ecliptic longitude in radians, 0 to 2 pi
     */
    public double moonLongitude() throws AstroException {
        // A NaN or infinite T makes every sine and every sum NaN; this check turns that into an
        // AstroException instead of a NaN result.
        if (Double.isNaN(longitude)) throw new AstroException("moon longitude");
        return Math.toRadians(normalize(longitude));
    }

    double latitudeDegrees() {
        return latitude;
    }

    /**
     * Normalized to 0 up to 360 degrees, unlike the stored field; moonLongitude converts the same
     * value to radians.
     */
    double longitudeDegrees() {
        return normalize(longitude);
    }

    double distanceKm() {
        return distance;
    }

    /**
     * Java's % keeps the dividend's sign, so -30 % 360 is -30, which gets 360 added to give 330.
     * 725 becomes 5, and NaN passes through unchanged.
     */
    static double normalize(double degrees) {
        double d = degrees % 360.0;
        return d < 0 ? d + 360.0 : d;
    }
}

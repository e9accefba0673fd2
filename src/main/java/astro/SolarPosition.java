/*
 * Turns Julian days of UT into positions for ArcCalculator. equatorial gives right ascension,
 * declination and rise altitude for the body chosen in the constructor; eclipticLongitude and
 * earthLongitude return longitudes. Times move to TT through centuriesTT, which adds deltaT. The
 * Moon path instead passes UT centuries to MoonPosition, which adds delta T itself. siderealTime
 * and deltaT are package-level helpers that ArcCalculator and MoonPosition also call.
 */
package astro;

/**
 * Apparent geocentric position of a body seen from a place: body 0 is the Sun, body 10 the Moon.
 * Times are Julian days of UT; the ephemeris time is found by adding delta T.
 */
public class SolarPosition {

    public static final int MOON = 10;

    private final int body;
    private final double jd;
    private final Coordinates location;

    public SolarPosition(int body, double jd, Coordinates location) {
        this.body = body;
        this.jd = jd;
        this.location = location;
    }

    /**
     * @return apparent tropical ecliptic longitude of the body at the given UT, in radians
     */
    public double eclipticLongitude(int body, double jd) {
        // Reads its own body and jd arguments, not the fields, so one instance can serve any body
        // and any time.
        double T = centuriesTT(jd);
        double degrees;
        if (body == MOON) {
            degrees = new MoonPosition(centuriesUT(jd)).longitudeDegrees() + nutationInLongitude(T);
        } else {
            degrees = sunTrueLongitude(T) - 0.00569 + nutationInLongitude(T);
        }
        // Normalized in degrees before the conversion, so the result lies in 0 up to 2 pi.
        return Math.toRadians(MoonPosition.normalize(degrees));
    }

    /**
     * Heliocentric longitude of the Earth in radians (the Sun's geocentric longitude less pi),
     * with aberration, on the mean equinox of date as the Moon of MoonPosition.
     *
     * @param T Julian centuries of UT from J2000.0
     */
    public static double earthLongitude(double T) {
        // T is in UT centuries; it goes back to a Julian day so centuriesTT can add delta T. Then
        // 180 degrees are subtracted and the result is normalized.
        double tt = centuriesTT(T * 36525.0 + 2451545.0);
        return Math.toRadians(MoonPosition.normalize(sunTrueLongitude(tt) - 0.00569 - 180.0));
    }

    // Right ascension, declination and the standard altitude of rise/set in degrees, at the given UT.
    double[] equatorial(double jdUT) {
        double T = centuriesTT(jdUT);
        double lambda, beta, h0;
        if (body == MOON) {
            MoonPosition moon = new MoonPosition(centuriesUT(jdUT));
            lambda = moon.longitudeDegrees() + nutationInLongitude(T);
            beta = moon.latitudeDegrees();
            // Horizontal parallax in degrees from the distance in km. A nearer Moon gives a larger
            // parallax and so a higher h0.
            double parallax = Math.toDegrees(Math.asin(6378.14 / moon.distanceKm()));
            h0 = 0.7275 * parallax - 0.5667;
        } else {
            lambda = sunTrueLongitude(T) - 0.00569 + nutationInLongitude(T);
            // The Sun's latitude is taken as 0, so tan(b) and sin(b) vanish in the conversion
            // below.
            beta = 0;
            h0 = -0.8333;
        }
        double eps = Math.toRadians(obliquity(T));
        double l = Math.toRadians(lambda);
        double b = Math.toRadians(beta);
        // atan2 keeps the quadrant of the right ascension, which is then normalized from -180..180
        // to 0..360 degrees.
        double ra = Math.atan2(Math.sin(l) * Math.cos(eps) - Math.tan(b) * Math.sin(eps), Math.cos(l));
        double dec = Math.asin(Math.sin(b) * Math.cos(eps) + Math.cos(b) * Math.sin(eps) * Math.sin(l));
        return new double[] {MoonPosition.normalize(Math.toDegrees(ra)), Math.toDegrees(dec), h0};
    }

    // Sun's true geometric longitude in degrees (Meeus 25.2-25.4), T in centuries of TT
    private static double sunTrueLongitude(double T) {
        double l0 = 280.46646 + T * (36000.76983 + T * 0.0003032);
        double m = Math.toRadians(357.52911 + T * (35999.05029 - T * 0.0001537));
        double c = (1.914602 - T * (0.004817 + T * 0.000014)) * Math.sin(m)
                + (0.019993 - 0.000101 * T) * Math.sin(2 * m)
                + 0.000289 * Math.sin(3 * m);
        return l0 + c;
    }

    // Nutation in longitude in degrees (Meeus ch. 22, the 0.5" terms)
    private static double nutationInLongitude(double T) {
        double omega = Math.toRadians(125.04452 - 1934.136261 * T);
        double l = Math.toRadians(280.4665 + 36000.7698 * T);
        double lp = Math.toRadians(218.3165 + 481267.8813 * T);
        return (-17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * l) - 0.23 * Math.sin(2 * lp)
                + 0.21 * Math.sin(2 * omega)) / 3600.0;
    }

    // True obliquity of the ecliptic in degrees (Meeus 22.2 plus the main nutation term)
    private static double obliquity(double T) {
        double omega = Math.toRadians(125.04452 - 1934.136261 * T);
        return 23.4392911 - T * (46.8150 + T * (0.00059 - T * 0.001813)) / 3600.0
                + 0.00256 * Math.cos(omega);
    }

    /**
     * Greenwich mean sidereal time in degrees at the given UT (Meeus 12.4).
     */
    static double siderealTime(double jdUT) {
        double T = centuriesUT(jdUT);
        // Normalized to 0 up to 360. At jdUT 2451545.0, T and the day difference are both zero, so
        // the result is 280.46061837 degrees.
        return MoonPosition.normalize(280.46061837 + 360.98564736629 * (jdUT - 2451545.0)
                + T * T * (0.000387933 - T / 38710000.0));
    }

    private static double centuriesUT(double jdUT) {
        return (jdUT - 2451545.0) / 36525.0;
    }

    private static double centuriesTT(double jdUT) {
        // deltaT seconds divided by 86400 shift the UT Julian day into TT before dividing by
        // 36525.
        return centuriesUT(jdUT + deltaT(jdUT) / 86400.0);
    }

    // Observed delta T = TT - UT in seconds every ten years from 1890 to 2020.
    private static final double[] DELTA_T = {-6.1, -2.7, 10.4, 21.2, 24.0, 24.3, 29.1, 33.2, 40.2, 50.5, 56.9, 63.8, 66.1, 69.4};

    /**
     * TT - UT in seconds: linear between the decade values, outside them the polynomials of
     * Espenak and Meeus.
     */
    static double deltaT(double jdUT) {
        // Decimal year from the Julian day; 2451544.5 maps to 2000.0.
        double y = 2000.0 + (jdUT - 2451544.5) / 365.25;
        if (y >= 1890 && y < 2020) {
            // Decade index and fraction. For example, y = 1905 gives i = 1 and f = 0.5, so -2.7 +
            // 0.5 * 13.1 = 3.85 s. Any y below 2020 keeps i at 12 or less, so i + 1 stays inside
            // the array.
            int i = (int) ((y - 1890) / 10);
            double f = (y - 1890) / 10 - i;
            return DELTA_T[i] + f * (DELTA_T[i + 1] - DELTA_T[i]);
        }
        if (y >= 2020 && y < 2050) {
            double t = y - 2000;
            return 62.92 + 0.32217 * t + 0.005589 * t * t;
        }
        double u = (y - 1820) / 100;
        // Before 1890 and from 2050 on, a parabola in centuries from 1820 is used, with a linear
        // term subtracted only between 2050 and 2150. A NaN y fails every comparison and ends here
        // as NaN.
        return -20 + 32 * u * u - (y >= 2050 && y < 2150 ? 0.5628 * (2150 - y) : 0);
    }
}

/*
 * Finds a body's rise and set for one date. computeArc takes the position half a day after jd,
 * solves for the hour angle at the rise altitude, and places the transit from right ascension and
 * sidereal time. It then hands a rise guess and a set guess to refine. iterate recomputes the
 * position through SolarPosition.equatorial at every trial time and takes Newton steps. refine
 * retries one day later when the result fell before jd. No state is kept between calls.
 */
package astro;

/**
 * Rise and set of the Sun or the Moon after Meeus, "Astronomical Algorithms", chapter 15, with
 * the body's position recomputed at each trial time instead of interpolated.
 */
public final class ArcCalculator {

    private static final int ITERATIONS = 6;

    private ArcCalculator() {
    }

    /**
     * @param kind     0 for the Sun, 1 for the Moon; the body itself is the position's
     * @param jd       0h UT of the date
     * @param location the observer
     * @param position the body
     * @return rise and set as fractions of a day after jd, each -1 when the body stays above or
     * below the horizon
     */
    public static ArcBounds computeArc(int kind, double jd, Coordinates location, SolarPosition position) {
        double lat = location.getLatitude().getRadians();
        double lon = location.getLongitude().getDegrees();

        double[] noon = position.equatorial(jd + 0.5);
        double h0 = Math.toRadians(noon[2]);
        double dec = Math.toRadians(noon[1]);
        // Cosine of the hour angle at which the altitude equals h0. Outside -1..1 the body stays
        // up or down all day, so both events are -1.
        double cosH0 = (Math.sin(h0) - Math.sin(lat) * Math.sin(dec)) / (Math.cos(lat) * Math.cos(dec));
        if (cosH0 < -1 || cosH0 > 1) {
            return new ArcBounds(-1, -1);
        }
        // Half the time above the horizon, as a day fraction. For example, cosH0 = 0 gives 90
        // degrees, so rise and set lie 0.25 day either side of transit.
        double semiArc = Math.toDegrees(Math.acos(cosH0)) / 360.0;
        // transit (Meeus 15.2, longitude east positive)
        double transit = fraction((noon[0] - lon - SolarPosition.siderealTime(jd)) / 360.0);
        double rise = refine(fraction(transit - semiArc), jd, lat, lon, position);
        double set = refine(fraction(transit + semiArc), jd, lat, lon, position);
        return new ArcBounds(rise, set);
    }

    // The first event at or after jd: one that moved before jd is replaced by the next day's,
    // which lies after 1 when the body has no such event on the date (the Moon once a month).
    private static double refine(double m, double jd, double lat, double lon, SolarPosition position) {
        double event = iterate(m, jd, lat, lon, position);
        // A -1 from iterate is passed on unchanged. Any other negative value, say -0.02, puts the
        // event just before jd, so the search restarts from m + 1.
        if (event < 0 && event != -1) {
            event = iterate(m + 1, jd, lat, lon, position);
        }
        return event;
    }

    // Newton steps on the altitude (Meeus 15, delta m); -1 when the body no longer reaches h0
    private static double iterate(double m, double jd, double lat, double lon, SolarPosition position) {
        for (int i = 0; i < ITERATIONS; i++) {
            double[] eq = position.equatorial(jd + m);
            double dec = Math.toRadians(eq[1]);
            double hourAngle = Math.toRadians(SolarPosition.siderealTime(jd + m) + lon - eq[0]);
            double sinH = Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(hourAngle);
            double h = Math.toDegrees(Math.asin(sinH));
            double denominator = 360.0 * Math.cos(dec) * Math.cos(lat) * Math.sin(hourAngle);
            if (denominator == 0) {
                return -1;
            }
            double dm = (h - eq[2]) / denominator;
            m += dm;
            // The loop ends after six steps or once a step is below 1e-6 day, about 0.09 s.
            if (Math.abs(dm) < 1e-6) {
                break;
            }
        }
        return m;
    }

    private static double fraction(double x) {
        return x - Math.floor(x);
    }
}

/*
 * Immutable holder of one angle, stored in degrees and handed out either as degrees or converted
 * to radians.
 */
package astro;

// An angle, given in degrees.
public class Angle {

    private final double degrees;

    public Angle(double degrees) {
        this.degrees = degrees;
    }

    public double getDegrees() {
        return degrees;
    }

    public double getRadians() {
        return Math.toRadians(degrees);
    }
}

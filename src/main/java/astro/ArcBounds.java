/*
 * Mutable pair of rise and set day fractions that ArcCalculator fills in; the empty constructor
 * leaves both at zero, not at -1.
 */
package astro;

/**
 * Rise and set of a body as fractions of a day after the Julian day the arc was computed for
 * (0h UT of a date). A value may pass 1; -1 means the body neither rises nor sets that day.
 */
public class ArcBounds {

    public double rise;
    public double set;

    public ArcBounds() {
    }

    public ArcBounds(double rise, double set) {
        this.rise = rise;
        this.set = set;
    }
}

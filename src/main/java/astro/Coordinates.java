/*
 * Immutable pair of Angle values for the observer. ArcCalculator reads the latitude as radians and
 * the longitude as degrees.
 */
package astro;

// The observer's place on the Earth: latitude north positive, longitude east positive.
public class Coordinates {

    private final Angle latitude;
    private final Angle longitude;

    public Coordinates(Angle latitude, Angle longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Angle getLatitude() {
        return latitude;
    }

    public Angle getLongitude() {
        return longitude;
    }
}

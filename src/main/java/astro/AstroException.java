/*
 * Checked exception that carries only a message; MoonPosition.moonLongitude throws it.
 */
package astro;

// Raised when an astronomical quantity cannot be computed.
public class AstroException extends Exception {

    public AstroException(String message) {
        super(message);
    }
}

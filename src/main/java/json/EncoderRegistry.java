/*
 * Holds the type-to-encoder maps used when writing JSON. The constructor registers value encoders
 * for String, Boolean and Date, and registerObjectEncoder adds object encoders per class. Each
 * registration through these methods removes the class from the other map, so a class sits in at
 * most one of them. The maps, the fallback and skipNulls have the types the JsonObjectWriter
 * constructor takes.
 */
package json;

import encoding.ObjectTypeEncoder;
import encoding.ValueTypeEncoder;
import encoding.ValueWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class EncoderRegistry {

    public static final DateEncoder DATE_ENCODER = new DateEncoder();
    public final HashMap objectEncoders = new HashMap<Class<?>, ObjectTypeEncoder<?>>();
    public final HashMap valueEncoders = new HashMap<Class<?>, ValueTypeEncoder<?>>();
    public final UnsupportedEncoder fallbackEncoder = UnsupportedEncoder.INSTANCE;
    public boolean skipNulls = false;

    public EncoderRegistry() {
        valueEncoders.put(String.class, StringEncoder.INSTANCE);
        objectEncoders.remove(String.class);
        valueEncoders.put(Boolean.class, BooleanEncoder.INSTANCE);
        objectEncoders.remove(Boolean.class);
        valueEncoders.put(Date.class, DATE_ENCODER);
        objectEncoders.remove(Date.class);
    }

    /**
     * Returns this so registrations can be chained; a later call for the same class replaces the
     * earlier encoder.
     */
    public final EncoderRegistry registerObjectEncoder(Class cls, ObjectTypeEncoder encoder) {
        objectEncoders.put(cls, encoder);
        valueEncoders.remove(cls);
        return this;
    }

    /**
     * Writes a Date as an ISO-8601 UTC string with milliseconds; for example, epoch 0 gives
     * "1970-01-01T00:00:00.000Z".
     */
    public static final class DateEncoder implements ValueTypeEncoder {

        public static final SimpleDateFormat FORMATTER =
                new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        Locale.US);

        static {
            // The 'Z' in the pattern is a literal, so the formatter must run in UTC for that
            // suffix to be true.
            FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public final void encode(Object value, Object context) throws IOException {
            Date date = (Date) value;
            ((ValueWriter) context).value(FORMATTER.format(date));
        }
    }
}

/*
 * Writes a String as a bare JSON string through the ValueWriter passed as context; other types
 * fail both casts.
 */
package json;

import encoding.ValueTypeEncoder;
import encoding.ValueWriter;

import java.io.IOException;

public final class StringEncoder implements ValueTypeEncoder {
    public static final StringEncoder INSTANCE = new StringEncoder();

    @Override
    public final void encode(Object value, Object context) throws IOException {
        String str = (String) value;
        ValueWriter writer = (ValueWriter) context;
        writer.value(str);
    }
}

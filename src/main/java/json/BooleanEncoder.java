/*
 * Writes a Boolean as a bare JSON true or false through the ValueWriter passed as context; other
 * types fail both casts.
 */
package json;

import encoding.ValueTypeEncoder;
import encoding.ValueWriter;

import java.io.IOException;

public final class BooleanEncoder implements ValueTypeEncoder {
    public static final BooleanEncoder INSTANCE = new BooleanEncoder();

    @Override
    public final void encode(Object value, Object context) throws IOException {
        Boolean bool = (Boolean) value;
        ValueWriter writer = (ValueWriter) context;
        writer.value(bool.booleanValue());
    }
}

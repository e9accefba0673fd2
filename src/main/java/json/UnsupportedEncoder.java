/*
 * Fallback object encoder that always throws EncoderException naming the value's canonical class
 * name, so an unregistered type stops serialization.
 */
package json;

import encoding.EncoderException;
import encoding.ObjectTypeEncoder;

public final class UnsupportedEncoder implements ObjectTypeEncoder {
    public static final UnsupportedEncoder INSTANCE = new UnsupportedEncoder();

    @Override
    public final void encode(Object value, Object context) {
        throw new EncoderException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}

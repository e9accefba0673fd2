/*
 * Serializes Java values to JSON through android.util.JsonWriter over the given BufferedWriter,
 * acting both as the writer and as the context handed to encoders. writeValue picks a
 * representation by type: numbers, arrays, collections and String-keyed maps are written directly.
 * Any other class goes, in turn, to its exact-class object encoder (wrapped in a JSON object), its
 * value encoder, its enum name, or the fallback encoder. Encoders call back into value or
 * writeField, which recurse through writeNamedField and writeValue. The encoder maps come from
 * EncoderRegistry.
 */
package json;

import android.util.Base64;
import android.util.JsonWriter;

import encoding.EncoderException;
import encoding.FieldWriter;
import encoding.ObjectTypeEncoder;
import encoding.ValueTypeEncoder;
import encoding.ValueWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JsonObjectWriter implements FieldWriter, ValueWriter {
    public final Map<Class<?>, ObjectTypeEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueTypeEncoder<?>> valueEncoders;
    public final ObjectTypeEncoder<Object> fallbackEncoder;
    public final boolean skipNulls;
    public final JsonWriter jsonWriter;
    /**
     * While this is false, every method that calls checkOpen throws IllegalStateException.
     */
    public boolean open = true;

    public JsonObjectWriter(BufferedWriter writer, HashMap objectEncoders, HashMap valueEncoders, UnsupportedEncoder fallbackEncoder, boolean skipNulls) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.skipNulls = skipNulls;
    }

    @Override
    public final JsonObjectWriter value(String str) throws IOException {
        checkOpen();
        this.jsonWriter.value(str);
        return this;
    }

    @Override
    public final JsonObjectWriter value(boolean z) throws IOException {
        checkOpen();
        this.jsonWriter.value(z);
        return this;
    }

    /**
     * Writes a complete named field; for example, ("count", 3) emits "count":3 inside the current
     * object.
     */
    @Override
    public final JsonObjectWriter value(String name, long number) throws IOException {
        checkOpen();
        this.jsonWriter.name(name);
        checkOpen();
        this.jsonWriter.value(number);
        return this;
    }

    @Override
    public final JsonObjectWriter writeField(Object obj, String name) throws IOException {
        return writeNamedField(obj, name);
    }

    /**
     * The order of checks matters. Number, arrays, Collection and Map are matched before the
     * encoder maps, so an encoder registered for such a class is never consulted. A registered
     * value encoder for an enum class wins over the name fallback.
     */
    public final JsonObjectWriter writeValue(Object obj) throws IOException {
        if (obj == null) {
            this.jsonWriter.nullValue();
        } else if (obj instanceof Number) {
            this.jsonWriter.value((Number) obj);
        } else if (obj.getClass().isArray()) {
            if (obj instanceof byte[]) {
                // A byte array becomes one Base64 string without line breaks; for example, {1,2,3}
                // writes "AQID".
                value(Base64.encodeToString((byte[]) obj, Base64.NO_WRAP));
            } else {
                this.jsonWriter.beginArray();
                if (obj instanceof int[]) {
                    for (int i : (int[]) obj) {
                        this.jsonWriter.value(i);
                    }
                } else if (obj instanceof long[]) {
                    for (long j : (long[]) obj) {
                        checkOpen();
                        this.jsonWriter.value(j);
                    }
                } else if (obj instanceof double[]) {
                    for (double d : (double[]) obj) {
                        this.jsonWriter.value(d);
                    }
                } else if (obj instanceof boolean[]) {
                    for (boolean z : (boolean[]) obj) {
                        this.jsonWriter.value(z);
                    }
                } else if (obj instanceof Number[]) {
                    // Boxed elements go through writeValue, so null elements become JSON null.
                    for (Number number : (Number[]) obj) {
                        writeValue(number);
                    }
                } else {
                    // Any other array is treated as Object[], and each element is dispatched
                    // recursively.
                    for (Object element : (Object[]) obj) {
                        writeValue(element);
                    }
                }
                this.jsonWriter.endArray();
            }
        } else if (obj instanceof Collection) {
            this.jsonWriter.beginArray();
            for (Object item : (Collection) obj) {
                writeValue(item);
            }
            this.jsonWriter.endArray();
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            this.jsonWriter.beginObject();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();
                try {
                    // Keys are cast to String; a non-String key raises EncoderException naming the
                    // key and its type, with the cast failure as the cause.
                    writeNamedField(entry.getValue(), (String) key);
                } catch (ClassCastException e) {
                    throw new EncoderException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", new Object[]{key, key.getClass()}), e);
                }
            }
            this.jsonWriter.endObject();
        } else {
            // The lookup uses the exact runtime class, so subclasses of a registered class do not
            // match.
            ObjectTypeEncoder objectEncoder = (ObjectTypeEncoder) this.objectEncoders.get(obj.getClass());
            if (objectEncoder != null) {
                this.jsonWriter.beginObject();
                objectEncoder.encode(obj, this);
                this.jsonWriter.endObject();
            } else {
                ValueTypeEncoder valueEncoder = (ValueTypeEncoder) this.valueEncoders.get(obj.getClass());
                if (valueEncoder != null) {
                    // Value encoders write a single bare value, with no surrounding object.
                    valueEncoder.encode(obj, this);
                } else if (obj instanceof Enum) {
                    value(((Enum) obj).name());
                } else {
                    this.jsonWriter.beginObject();
                    this.fallbackEncoder.encode(obj, this);
                    this.jsonWriter.endObject();
                }
            }
        }
        return this;
    }

    /**
     * With skipNulls set, a null value omits the whole field, name included; otherwise the field
     * is written as "name":null.
     */
    public final JsonObjectWriter writeNamedField(Object obj, String name) throws IOException {
        JsonObjectWriter jsonObjectWriter = this;
        if (this.skipNulls && obj == null) {
            return jsonObjectWriter;
        }
        checkOpen();
        this.jsonWriter.name(name);
        if (obj == null) {
            this.jsonWriter.nullValue();
            return jsonObjectWriter;
        }
        jsonObjectWriter = writeValue(obj);
        return jsonObjectWriter;
    }

    public final void checkOpen() {
        if (!this.open) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }
}

/*
 * Kryo serializer that writes an enum as its constant name and reads it back with Enum.valueOf on
 * the class given to the constructor, ignoring the type passed to read.
 */
package app.core;

import io.Input;
import io.Output;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;

public class EnumSerializer extends ImmutableModel<Enum> {
    private final Class<? extends Enum> enumType;

    public EnumSerializer(Class<? extends Enum> enumClass) {
        enumType = enumClass;
    }

    @Override
    public void write(Kryo kryo, Output output, Enum object) {
        output.writeString(object.name());
    }

    @Override
    public Enum read(Kryo kryo, Input input, Class type) {
        String name = input.readString();
        try {
            return Enum.valueOf(enumType, name);
        } catch (IllegalArgumentException ex) {
            // A stored name with no matching constant surfaces as a KryoException that includes
            // the name.
            throw new KryoException("Enum value not found with name: " + name, ex);
        }
    }
}

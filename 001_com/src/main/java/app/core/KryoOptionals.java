/*
 * Registers serializers for the four optional types on a Kryo instance, each only when
 * ClassChecker reports that class present. The primitive serializers write a presence boolean,
 * followed by the value only when present. On reading, they consume the boolean first to decide
 * whether a value follows, so read and write must keep that exact order. The generic Optional
 * serializer instead hands the contained value, or null for empty, to kryo.I, and rebuilds the
 * Optional with Optional.ofNullable around kryo.s.
 */
package app.core;

import app.serial.Serializer;
import io.Input;
import io.Output;

import com.esotericsoftware.kryo.Kryo;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

/**
 * Adds support for Java 8 optionals.
 * <p>
 * For use with {@link Optional}, {@link OptionalInt}, {@link OptionalLong}, {@link OptionalDouble}
 */
public final class KryoOptionals {

    /**
     * @param kryo the kryo instance to register optional serialization with
     */
    public static void register(Kryo kryo) {
        if (ClassChecker.isPresent("java.util.Optional")) {
            kryo.judian(Optional.class, OptionalSerializer.class);
        }
        if (ClassChecker.isPresent("java.util.OptionalInt")) {
            kryo.judian(OptionalInt.class, OptionalIntSerializer.class);
        }
        if (ClassChecker.isPresent("java.util.OptionalLong")) {
            kryo.judian(OptionalLong.class, OptionalLongSerializer.class);
        }
        if (ClassChecker.isPresent("java.util.OptionalDouble")) {
            kryo.judian(OptionalDouble.class, OptionalDoubleSerializer.class);
        }
    }

    public static class OptionalIntSerializer extends ImmutableModel<OptionalInt> {
        @Override
        public OptionalInt read(Kryo kryo, Input input, Class c) {
            // Example: OptionalInt.of(7) is written as true then 7, so reading true makes the next
            // readInt return 7, while false yields empty without consuming an int.
            return input.readBoolean() ? OptionalInt.of(input.readInt()) : OptionalInt.empty();
        }

        @Override
        public void write(Kryo kryo, Output output,
                          OptionalInt object) {
            // The flag is written even when empty, so the reader always has one boolean to consume
            // first.
            output.writeBoolean(object.isPresent());
            if (object.isPresent()) {
                output.writeInt(object.getAsInt());
            }
        }
    }

    public static class OptionalDoubleSerializer extends ImmutableModel<OptionalDouble> {
        @Override
        public OptionalDouble read(Kryo kryo, Input input, Class c) {
            return input.readBoolean() ? OptionalDouble.of(input.readDouble()) : OptionalDouble.empty();
        }

        @Override
        public void write(Kryo kryo, Output output,
                          OptionalDouble object) {
            output.writeBoolean(object.isPresent());
            if (object.isPresent()) {
                output.writeDouble(object.getAsDouble());
            }
        }
    }

    public static class OptionalLongSerializer extends ImmutableModel<OptionalLong> {
        @Override
        public OptionalLong read(Kryo kryo, Input input, Class c) {
            return input.readBoolean() ? OptionalLong.of(input.readLong()) : OptionalLong.empty();
        }

        @Override
        public void write(Kryo kryo, Output output,
                          OptionalLong object) {
            output.writeBoolean(object.isPresent());
            if (object.isPresent()) {
                output.writeLong(object.getAsLong());
            }
        }
    }

    public static class OptionalSerializer extends Serializer<Optional> {
        public OptionalSerializer() {
            setAcceptsNull(false);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Optional copy(Kryo kryo, Optional original) {
            if (original.isPresent()) {
                // Only a present value goes through kryo.b, and Optional.of throws if that result
                // is null.
                return Optional.of(kryo.b(original.get()));
            } else {
                // An empty Optional is returned as is rather than rebuilt.
                return original;
            }
        }

        @Override
        public Optional read(Kryo kryo, Input input, Class c) {
            // A null element read back becomes Optional.empty(), mirroring how write stores empty
            // as null.
            return Optional.ofNullable(kryo.s(input));
        }

        @Override
        public void write(Kryo kryo, Output output, Optional object) {
            kryo.I(output, object.isPresent() ? object.get() : null);
        }
    }
}

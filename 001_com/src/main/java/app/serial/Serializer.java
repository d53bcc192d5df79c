/*
 * Base for per-type serializers: subclasses write an object to Output and read one back from Input
 * as the given type. The no-arg constructor leaves acceptsNull and immutable false, and the
 * one-argument form sets only acceptsNull.
 */
package app.serial;

import com.esotericsoftware.kryo.Kryo;

import com.esotericsoftware.kryo.KryoException;

import io.Input;
import io.Output;

public abstract class Serializer<T> {
    public boolean acceptsNull;
    public boolean immutable;

    public Serializer() {
    }

    public Serializer(boolean acceptsNull) {
        this.acceptsNull = acceptsNull;
    }

    /**
     * @param acceptsNull See {@link #getAcceptsNull()}.
     * @param immutable   See {@link #isImmutable()}.
     */
    public Serializer(boolean acceptsNull, boolean immutable) {
        this.acceptsNull = acceptsNull;
        this.immutable = immutable;
    }

    abstract public void write(Kryo kryo, Output output, T object);

    abstract public T read(Kryo kryo, Input input, Class<? extends T> type);

    /**
     * For immutable types the original is returned as its own copy; otherwise a KryoException
     * naming the serializer class is thrown, so copying mutable types needs an override.
     */
    public T copy(Kryo kryo, T original) {
        if (!isImmutable()) {
            throw new KryoException("Serializer does not support copy: " + getClass().getName());
        }
        return original;
    }

    public boolean getAcceptsNull() {
        return acceptsNull;
    }

    /**
     * @see #getAcceptsNull()
     */
    public void setAcceptsNull(boolean acceptsNull) {
        this.acceptsNull = acceptsNull;
    }

    /**
     * Returns true if instances of this class are immutable. Defaults to false.
     */
    public boolean isImmutable() {
        return immutable;
    }

    /**
     * @see #isImmutable()
     */
    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }
}

// Stand-in for Kryo's FieldSerializer (com.esotericsoftware.kryo.serializers.FieldSerializer): writes an object's instance fields in declaration order.
package com.esotericsoftware.kryo.serializers;

import com.esotericsoftware.kryo.Kryo;

import app.serial.Serializer;
import io.Input;
import io.Output;

public class FieldSerializer<T> extends Serializer<T> {
    protected final Class<T> type;
    protected final b config;

    public FieldSerializer(Kryo kryo, Class<T> type) {
        this(kryo, type, new b());
    }

    public FieldSerializer(Kryo kryo, Class<T> type, b config) {
        this.type = type;
        this.config = config;
    }

    @Override
    public void write(Kryo kryo, Output output, T object) {
        kryo.writeFields(output, object, config.serializeTransient);
    }

    @Override
    public T read(Kryo kryo, Input input, Class<? extends T> type) {
        T object = kryo.p(type);
        kryo.reference(object);
        kryo.readFields(input, object, config.serializeTransient);
        return object;
    }

    @Override
    public T copy(Kryo kryo, T original) {
        return kryo.b(original);
    }

    /** FieldSerializer settings. */
    public static class b implements Cloneable {
        /** Also write transient fields. */
        public boolean serializeTransient;

        @Override
        public b clone() {
            try {
                return (b) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

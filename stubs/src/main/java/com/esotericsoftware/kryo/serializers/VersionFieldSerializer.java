// Stand-in for Kryo's VersionFieldSerializer (com.esotericsoftware.kryo.serializers.VersionFieldSerializer): field writing preceded by a version number that must match on reading.
package com.esotericsoftware.kryo.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;

import io.Input;
import io.Output;

public class VersionFieldSerializer<T> extends FieldSerializer<T> {
    public VersionFieldSerializer(Kryo kryo, Class<T> type, a config) {
        super(kryo, type, config);
    }

    @Override
    public void write(Kryo kryo, Output output, T object) {
        output.writeInt(((a) config).version);
        super.write(kryo, output, object);
    }

    @Override
    public T read(Kryo kryo, Input input, Class<? extends T> type) {
        int version = input.readInt();
        if (version != ((a) config).version) {
            throw new KryoException("Version " + version + " of " + type.getName() + " cannot be read by version " + ((a) config).version);
        }
        return super.read(kryo, input, type);
    }

    /** VersionFieldSerializer settings. */
    public static class a extends FieldSerializer.b {
        public int version;

        @Override
        public a clone() {
            return (a) super.clone();
        }
    }
}

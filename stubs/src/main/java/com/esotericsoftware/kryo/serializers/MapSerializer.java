// Stand-in for Kryo's MapSerializer (com.esotericsoftware.kryo.serializers.MapSerializer): size, then each key and value.
package com.esotericsoftware.kryo.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.search;

import java.util.Map;

import app.serial.Serializer;
import io.Input;
import io.Output;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MapSerializer<T extends Map> extends Serializer<T> {
    @Override
    public void write(Kryo kryo, Output output, T map) {
        output.writeInt(map.size());
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            kryo.writeClassAndObject(output, entry.getKey());
            kryo.writeClassAndObject(output, entry.getValue());
        }
    }

    @Override
    public T read(Kryo kryo, Input input, Class<? extends T> type) {
        int size = input.readInt();
        T map = c(kryo, input, type, size);
        kryo.reference(map);
        for (int i = 0; i < size; i++) {
            Object key = kryo.readClassAndObject(input);
            map.put(key, kryo.readClassAndObject(input));
        }
        return map;
    }

    /** An empty map to read size entries into. */
    public T c(search kryo, Input input, Class<? extends T> type, int size) {
        return kryo.p(type);
    }

    /** An empty map for a copy of original. */
    public T d(search kryo, T original) {
        return (T) kryo.p(original.getClass());
    }

    @Override
    public T copy(Kryo kryo, T original) {
        T copy = d(kryo, original);
        for (Object o : original.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            copy.put(kryo.b(entry.getKey()), kryo.b(entry.getValue()));
        }
        return copy;
    }
}

// Stand-in for Kryo's TaggedFieldSerializer (com.esotericsoftware.kryo.serializers.TaggedFieldSerializer): field writing with its own settings type.
package com.esotericsoftware.kryo.serializers;

import com.esotericsoftware.kryo.Kryo;

public class TaggedFieldSerializer<T> extends FieldSerializer<T> {
    public TaggedFieldSerializer(Kryo kryo, Class<T> type, a config) {
        super(kryo, type, config);
    }

    /** TaggedFieldSerializer settings. */
    public static class a extends FieldSerializer.b {
        @Override
        public a clone() {
            return (a) super.clone();
        }
    }
}

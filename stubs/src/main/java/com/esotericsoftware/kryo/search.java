// Stand-in for Kryo's context under its shrunk name (com.esotericsoftware.kryo.search); the work is done by its subclass Kryo.
package com.esotericsoftware.kryo;

public abstract class search {
    /** A new instance of type, made without running constructors when it has no usable no-arg one. */
    public abstract <T> T p(Class<T> type);

    /** A deep copy of object. */
    public abstract <T> T b(T object);
}

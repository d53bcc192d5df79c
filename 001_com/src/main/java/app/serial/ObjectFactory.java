/*
 * Builds a new instance of T, given the Kryo it is for.
 */
package app.serial;

import com.esotericsoftware.kryo.Kryo;

public interface ObjectFactory<T> {

    public T create(Kryo kryo);
}

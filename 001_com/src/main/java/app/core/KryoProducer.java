/*
 * Factory that builds a value of type T using the Kryo instance it is given.
 */
package app.core;

import com.esotericsoftware.kryo.Kryo;

public interface KryoProducer<T> {
    T produce(Kryo kryo);
}

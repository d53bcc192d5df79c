/*
 * Declares operations on a pool of ObjectHolder entries, looked up by Class or by int, with a Kryo
 * instance supplied through setKryo.
 */
package app.core;

import io.Input;
import io.Output;

import com.esotericsoftware.kryo.Kryo;

public interface ObjectPool {
    void reset();


    ObjectHolder find(Class type);

    ObjectHolder create(Class type);

    ObjectHolder createWith(Output output, Class type);

    ObjectHolder register(Input input);

    ObjectHolder obtain(int type);

    ObjectHolder release(int type);

    void setKryo(Kryo kryo);

    ObjectHolder wrap(ObjectHolder holder);
}

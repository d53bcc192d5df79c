package app.core;

import com.esotericsoftware.kryo.Kryo;

/**
 * Holders are looked up either by Class or by an int type id, and the Kryo instance is supplied
 * through setKryo.
 */
public interface ObjectPool {
    void reset();


    ObjectHolder find(Class type);

    ObjectHolder create(Class type);

    ObjectHolder createWith(BaseOutput2 output, Class type);

    ObjectHolder register(BaseByteInput input);

    ObjectHolder obtain(int type);

    ObjectHolder release(int type);

    void setKryo(Kryo kryo);

    ObjectHolder wrap(ObjectHolder holder);
}

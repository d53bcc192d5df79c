package app.serial;

import com.esotericsoftware.kryo.Kryo;

/**
 * Assigns and looks up numeric ids for classes and objects within a Kryo.
 */
public interface IdRegistry {

    public void register(Kryo kryo);

    public int getClassId(Class type);

    public int getObjectId(Object object);

    public boolean hasClass(Class type);

    public void setObject(int objectID, Object object);

    public int getIdForObject(Object object);

    public Object getObject(Class type, int id);

    public void reset();
}

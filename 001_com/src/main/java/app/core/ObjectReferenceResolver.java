/*
 * Reference tracker for Kryo. During writing, register gives each object a sequential id keyed by
 * identity and getId looks it up. During reading, reserve appends an empty slot, set fills it, and
 * get returns it by id. reset clears both sides between object graphs.
 */
package app.core;

import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public class ObjectReferenceResolver implements ReferenceTracker {
    public Kryo kryo;
    /**
     * IdentityHashMap keys on ==, so two equal but distinct objects get separate ids.
     */
    public final IdentityHashMap<Object, Integer> referenceIds;
    public final ArrayList objectList;

    public ObjectReferenceResolver() {
        referenceIds = new IdentityHashMap<>();
        objectList = new ArrayList();
    }

    @Override
    public void set(int referenceId, Object object) {
        objectList.set(referenceId, object);
    }

    @Override
    public int getId(Object object) {
        Integer id = referenceIds.get(object);
        if (id == null) {
            // -1 signals an object that has not been registered yet.
            return -1;
        } else {
            return id.intValue();
        }
    }

    @Override
    public Object get(Class type, int referenceId) {
        return objectList.get(referenceId);
    }

    @Override
    public boolean isReferenceable(Class valueClass) {
        // Wrapper and enum values are never tracked as references.
        return !ClassChecker.isWrapperClass(valueClass) && !ClassChecker.isEnum(valueClass);
    }

    @Override
    public int register(Object object) {
        // The id is the count of entries so far, so the first object gets 0 and the second gets 1.
        int referenceId = referenceIds.size();
        this.referenceIds.put(object, referenceId);
        return referenceId;
    }

    @Override
    public void reset() {
        objectList.clear();
        referenceIds.clear();
    }

    @Override
    public int reserve(Class serializerClass) {
        // Returns the new slot's index, e.g. 0 for an empty list; set must target an index already
        // reserved, or ArrayList.set throws.
        int followedBy = objectList.size();
        objectList.add(null);
        return followedBy;
    }

    @Override
    public void setKryo(Kryo kryo) {
        this.kryo = kryo;
    }
}

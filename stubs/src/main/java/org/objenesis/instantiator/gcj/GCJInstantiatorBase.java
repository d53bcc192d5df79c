// Stand-in for Objenesis' GCJ instantiator base (org.objenesis.instantiator.gcj.GCJInstantiatorBase): finds GCJ's private ObjectInputStream.newObject, absent on other runtimes.
package org.objenesis.instantiator.gcj;

import org.objenesis.ObjenesisException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;

import app.core.Instantiator2;

public abstract class GCJInstantiatorBase<T> implements Instantiator2<T> {
    protected static Method newObjectMethod = null;
    protected static ObjectInputStream dummyStream;

    protected final Class<T> type;

    public GCJInstantiatorBase(Class<T> type) {
        this.type = type;
        initialize();
    }

    private static synchronized void initialize() {
        if (newObjectMethod != null) {
            return;
        }
        try {
            newObjectMethod = ObjectInputStream.class.getDeclaredMethod("newObject", Class.class, Class.class);
            newObjectMethod.setAccessible(true);
            dummyStream = new DummyStream();
        } catch (NoSuchMethodException | IOException e) {
            throw new ObjenesisException(e);
        }
    }

    @Override
    public abstract T newInstance();

    private static class DummyStream extends ObjectInputStream {
        DummyStream() throws IOException {
        }
    }
}

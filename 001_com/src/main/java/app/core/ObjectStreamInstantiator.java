/*
 * Creates instances of the class given at construction by reflectively invoking
 * ObjectInputStream's declared newInstance(Class, boolean). That method is looked up and made
 * accessible once, and any lookup or call failure is rethrown as ObjenesisException.
 */
package app.core;

import java.io.ObjectInputStream;
import java.lang.reflect.Method;

import org.objenesis.ObjenesisException;
import org.objenesis.instantiator.annotations.Instantiator;
import org.objenesis.instantiator.annotations.Typology;

@Instantiator(Typology.STANDARD)
public class ObjectStreamInstantiator<T> implements ObjectInstantiator<T> {

    private final Method method;
    /**
     * Shared by every newInstance call: slot 0 is the target class, slot 1 the constant false
     * argument.
     */
    private final Object[] args = {null, Boolean.FALSE};

    public ObjectStreamInstantiator(Class<T> type) {
        args[0] = type;
        try {
            method = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, boolean.class);
            method.setAccessible(true);
        } catch (RuntimeException e) {
            throw new ObjenesisException(e);
        } catch (NoSuchMethodException e) {
            throw new ObjenesisException(e);
        }
    }

    @Override
    public T newInstance() {
        try {
            // A null receiver works only because the method is invoked as static.
            return (T) method.invoke(null, args);
        } catch (Exception e) {
            throw new ObjenesisException(e);
        }
    }
}

/*
 * Creates instances of a type the way Java deserialization does, by invoking ObjectStreamClass's
 * non-public newInstance method through reflection. That path skips the type's own constructors
 * and runs only the no-argument constructor of its first non-serializable superclass. The Method
 * is looked up once and cached statically for every instance of this class. Any reflection failure
 * is wrapped in an ObjenesisException.
 */
package app.core;

import java.io.ObjectStreamClass;
import java.lang.reflect.Method;

import org.objenesis.ObjenesisException;
import org.objenesis.instantiator.annotations.Instantiator;
import org.objenesis.instantiator.annotations.Typology;

@Instantiator(Typology.SERIALIZATION)
public class SerializationInstantiator<T> implements ObjectInstantiator<T> {
    private static Method newInstanceMethod;

    private final ObjectStreamClass objectStreamClass;

    public SerializationInstantiator(Class<T> type) {
        initMethod();
        // ObjectStreamClass.lookup returns null for a type that is not Serializable; newInstance
        // then fails and throws an ObjenesisException.
        this.objectStreamClass = ObjectStreamClass.lookup(type);
    }

    private static void initMethod() {
        // The lookup runs only while the cache is empty, so later constructions reuse the same
        // Method.
        if (newInstanceMethod == null) {
            try {
                newInstanceMethod = ObjectStreamClass.class.getDeclaredMethod("newInstance");
                // Needed because newInstance is not public; without it invoke throws
                // IllegalAccessException.
                newInstanceMethod.setAccessible(true);
            } catch (RuntimeException e) {
                throw new ObjenesisException(e);
            } catch (NoSuchMethodException e) {
                throw new ObjenesisException(e);
            }
        }
    }

    @Override
    public T newInstance() {
        try {
            // The cast is unchecked; the instance comes from the descriptor built for the type
            // given to the constructor.
            return (T) newInstanceMethod.invoke(objectStreamClass);
        } catch (Exception e) {
            throw new ObjenesisException(e);
        }
    }
}

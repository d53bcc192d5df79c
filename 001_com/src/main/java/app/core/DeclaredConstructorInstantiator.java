/*
 * Instantiator that looks up the type's no-argument declared constructor once, at construction,
 * and invokes it on every newInstance call. A missing constructor, or any failure when it is
 * invoked, is rethrown wrapped in ObjenesisException.
 */
package app.core;

import java.lang.reflect.Constructor;

import org.objenesis.ObjenesisException;
import org.objenesis.instantiator.annotations.Instantiator;
import org.objenesis.instantiator.annotations.Typology;

@Instantiator(Typology.NOT_COMPLIANT)
public class DeclaredConstructorInstantiator<T> implements ObjectInstantiator<T> {
    public Constructor<T> constructor;

    public DeclaredConstructorInstantiator(Class<T> type) {
        try {
            // A null parameter-type array selects the no-argument constructor.
            // getDeclaredConstructor also finds non-public constructors.
            this.constructor = type.getDeclaredConstructor((Class<?>[]) null);
        } catch (Exception e) {
            throw new ObjenesisException(e);
        }
    }

    @Override
    public T newInstance() {
        try {
            return this.constructor.newInstance((Object[]) null);
        } catch (Exception e) {
            throw new ObjenesisException(e);
        }
    }
}

package app.core;

import java.lang.reflect.Constructor;

import org.objenesis.instantiator.annotations.Instantiator;

/**
 * Makes the wrapped constructor accessible so that non-public constructors can be used.
 */
@Instantiator(org.objenesis.instantiator.annotations.Typology.NOT_COMPLIANT)
public class ObjenesisInstantiator<T> extends DeclaredConstructorInstantiator<T> {

    public ObjenesisInstantiator(Class<T> type) {
        super(type);
        // Guarded because the superclass may leave constructor null; setAccessible on null would
        // throw.
        if (constructor != null) {
            constructor.setAccessible(true);
        }
    }

}

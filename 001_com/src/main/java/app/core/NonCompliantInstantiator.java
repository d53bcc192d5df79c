/*
 * An Objenesis instantiator annotated NOT_COMPLIANT: the constructor keeps nothing from the given
 * class, and no object is ever produced.
 */
package app.core;

import org.objenesis.instantiator.annotations.Instantiator;
import org.objenesis.instantiator.annotations.Typology;

/**
 * Instantiator that always returns null.
 */
@Instantiator(Typology.NOT_COMPLIANT)
public class NonCompliantInstantiator<T> implements ObjectInstantiator<T> {

    public NonCompliantInstantiator(final Class<T> clazz) {
    
    }

    @Override
    public T newInstance() {
        return null;
    }

}

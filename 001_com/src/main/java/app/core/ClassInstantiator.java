/*
 * Creates objects of one fixed class by calling its no-argument constructor through
 * Class.newInstance.
 */
package app.core;

import org.objenesis.ObjenesisException;
import org.objenesis.instantiator.annotations.Instantiator;
import org.objenesis.instantiator.annotations.Typology;

@Instantiator(Typology.NOT_COMPLIANT)
public class ClassInstantiator<T> implements ObjectInstantiator<T> {
    private final Class<T> clazz;

    public ClassInstantiator(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T newInstance() {
        // Any failure, such as the class having no accessible no-argument constructor, is rethrown
        // as an unchecked ObjenesisException with the cause kept.
        try {
            return (T)clazz.newInstance();
        } catch (final Exception e) {
            throw new ObjenesisException(e);
        }
    }
}

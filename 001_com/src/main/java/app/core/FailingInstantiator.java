/*
 * Objenesis instantiator marked non-compliant: the constructor ignores the type and newInstance
 * throws ObjenesisException, so no object is ever produced.
 */
package app.core;

import org.objenesis.ObjenesisException;
import org.objenesis.instantiator.annotations.Instantiator;
import org.objenesis.instantiator.annotations.Typology;

/**
 * Instantiator that always fails.
 *
 */
@Instantiator(value = Typology.NOT_COMPLIANT)
public class FailingInstantiator<T> implements ObjectInstantiator<T> {

	public FailingInstantiator(final Class<T> type) {
	}

	@Override
	public T newInstance() {
		throw new ObjenesisException("Always failing");
	}

}

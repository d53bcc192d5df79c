package app.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.objenesis.ObjenesisException;

/**
 * Creates instantiators by calling the given instantiator type's constructor that takes
 * the class to instantiate.
 */
public class ConstructorInstantiator implements InstantiatorProvider {

	/**
	 * The public constructor taking a Class, looked up once and reused for every instantiate call.
	 */
	private Constructor<?> constructor;

	/**
	 * Looks up the constructor taking a {@link Class} right away, so a missing one
	 * trips an {@link ObjenesisException}.
	 */
	public <T extends ObjectInstantiator<?>> ConstructorInstantiator(Class<T> clazz) {
		
		try {
			constructor = clazz.getConstructor(Class.class);
		}
		catch (NoSuchMethodException e) {
			throw new ObjenesisException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> ObjectInstantiator<T> instantiate(Class<T> clazz) {
		
		ObjectInstantiator<T> instance = null;
		
		try {
			// Builds a new instantiator on every call. Reflection failures, and exceptions thrown
			// by that constructor, come back wrapped in ObjenesisException.
			instance = (ObjectInstantiator<T>)constructor.newInstance(clazz);
		}
		catch (InstantiationException e) {
			throw new ObjenesisException(e);
		}
		catch (IllegalAccessException e) {
			throw new ObjenesisException(e);
		}
		catch (InvocationTargetException e) {
			throw new ObjenesisException(e);
		}
		
		return instance;
	}
}

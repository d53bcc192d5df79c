/*
 * Looks up an instance, or an instantiator, for a requested class.
 */
package app.core;

public interface ServiceLocator {
    <T> T get(Class<T> cls);

    <T> ObjectInstantiator<T> getInstantiator(Class<T> cls);
}

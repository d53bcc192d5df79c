package app.core;

/**
 * Returns an instantiator for the requested type.
 */
public interface InstantiatorProvider {
    <T> ObjectInstantiator<T> instantiate(Class<T> cls);
}

package app.core;

/**
 * Returns an instantiator for the requested type.
 */
public interface ServiceLocator2 {
    <T> Instantiator2<T> locate(Class<T> cls);
}

package app.core;

public interface ServiceLocator {
    <T> T get(Class<T> cls);

    <T> Instantiator2<T> getInstantiator(Class<T> cls);
}

/*
 * Offers static helpers that forward to two shared locators: a standard one, and a serializing one
 * that accepts only Serializable classes. Each helper either builds an instance at once or returns
 * an instantiator that can create instances later.
 */
package app.core;

import java.io.Serializable;

/**
 * Static access to a standard locator and a serializing locator, creating instances or instantiators
 * for a given class.
 */
public final class InstantiatorFactory {


    /**
     * Each locator is created once when the class loads, and every caller shares it.
     */
    private static final ServiceLocator standardLocator = new StandardServiceLocator();
    private static final ServiceLocator serializableLocator = new SerializingServiceLocator();

    private InstantiatorFactory() {
    }

    public static <T> T newInstance(Class<T> clazz) {
        return standardLocator.newInstance(clazz);
    }

    public static <T extends Serializable> T newSerializable(Class<T> clazz) {
        return serializableLocator.newInstance(clazz);
    }

    public static <T> ObjectInstantiator<T> newInstantiator(Class<T> clazz) {
        return standardLocator.getInstantiator(clazz);
    }

    public static <T extends Serializable> ObjectInstantiator<T> newSerializableInstantiator(Class<T> clazz) {
        return serializableLocator.getInstantiator(clazz);
    }
}

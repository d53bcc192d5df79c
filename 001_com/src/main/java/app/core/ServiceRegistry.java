/*
 * Holds one shared instance per class, created on first request by a registered factory.
 * getService reads instances without locking, then re-checks under the class lock so each
 * registered factory runs at most once; the factory is removed after that call even if it returned
 * null. Returns null when neither an instance nor a factory exists.
 */
package app.core;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
    public static final ConcurrentHashMap<Class, Object> instances = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Class, Factory<?>> factories = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Class, ServiceReadyCallback> callbacks = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> clazz) {
        Object service = instances.get(clazz);
        //如果不存在service，则加锁后通过工厂创建
        if (service == null) {
            synchronized (ServiceRegistry.class) {
                service = instances.get(clazz);
                // 查找工厂创建service
                Factory<?> factory = factories.get(clazz);
                if (service == null && factory != null) {
                    service = factory.create();
                    factories.remove(clazz);
                    if (service != null) {
                        //创建好的service放入instances中
                        instances.put(clazz, service);
                        //回调可能挂上去的监听
                        ServiceReadyCallback callback = callbacks.get(clazz);
                        if (callback != null) {
                            // A ready callback fires once, inside the lock, before the instance is
                            // returned.
                            callback.accept(service);
                            //回调完之后移除
                            callbacks.remove(clazz);
                        }
                        return (T) service;
                    }
                }
            }
        }
        return (T) service;
    }

}

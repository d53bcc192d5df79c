package app.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards each proxied call to the interface that the stub class's asInterface returns, notifying
 * the invoker first.
 */
public class BinderProxyHandler implements InvocationHandler {

    public Object service;
    public MethodInvoker invoker;
    public IBinder ownBinder = null;

    /**
     * If the reflection fails, the exception is dropped and service, invoker and ownBinder all
     * stay unset.
     */
    public BinderProxyHandler(IBinder binder, Class<?> clz, MethodInvoker methodInvoker, IBinder OwnBinder) {
        try {
            Method m = clz.getDeclaredMethod("asInterface", IBinder.class);
            service = m.invoke(null, binder);
            invoker = methodInvoker;
            ownBinder = OwnBinder;
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {

        // When ownBinder is set, asBinder returns it instead of the wrapped service's binder, and
        // the invoker is not notified.
        if (ownBinder != null) {
            if (method.getName().equals("asBinder")) {
                return ownBinder;
            }
        }

        // The invoker's return value is ignored; the caller gets the wrapped service's result.
        invoker.invoke(proxy, method, args);
        return method.invoke(service, args);
    }
}

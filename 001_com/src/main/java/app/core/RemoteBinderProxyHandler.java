/*
 * Handles calls on a proxy over a remote IBinder. It loads an interface class and its $Stub class
 * by the name from getMethodName. queryLocalInterface gets a new proxy of that interface backed by
 * BinderProxyHandler, and every other call is invoked reflectively on the remote binder.
 */
package app.core;

import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RemoteBinderProxyHandler implements InvocationHandler {
    public IBinder remoteBinder;
    public MethodInvoker interfaceInfo;
    public Class<?> stubClass;
    public Class<?> interfaceClass;

    /**
     * Not set by this class; passed unchanged to each BinderProxyHandler.
     */
    public IBinder ownBinder;

    public RemoteBinderProxyHandler(IBinder remoteBinder, MethodInvoker interfaceInfo) {
        this.remoteBinder = remoteBinder;
        this.interfaceInfo = interfaceInfo;
        try {
            String interfaceName = interfaceInfo.getMethodName();
            // If a class is missing, the error is only printed and that field stays null.
            stubClass = Class.forName(interfaceName + "$Stub");
            interfaceClass = Class.forName(interfaceName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        if ("queryLocalInterface".equals(method.getName())) {
            return Proxy.newProxyInstance(proxy.getClass().getClassLoader(), new Class[]{interfaceClass},
                    new BinderProxyHandler(remoteBinder, stubClass, interfaceInfo, ownBinder));
        }
        // An exception thrown by the binder method arrives wrapped in InvocationTargetException.
        return method.invoke(remoteBinder, args);
    }
}

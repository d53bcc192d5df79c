/*
 * Pairs a method name with a hook that takes a target, a reflected Method and its arguments.
 */
package app.core;

import java.lang.reflect.Method;

public interface MethodInvoker {
    String getMethodName();

    void invoke(Object target, Method method, Object[] args);
}

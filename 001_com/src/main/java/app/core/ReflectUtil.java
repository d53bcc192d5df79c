/*
 * Reflection lookups by name that return null instead of throwing. Candidate name lists are tried
 * in order, and the first class or field found wins. readFieldFromFirstClass chains
 * loadFirstClass, findDeclaredField and readField. Field lookups make the field accessible before
 * returning it.
 */
package app.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    public static <T> T readFieldFromFirstClass(String[] classNames, Object target,
                                                String... candidateFieldNames) {
        Class<?> cls = loadFirstClass(classNames);
        if (cls == null) {
            return null;
        }
        return readField(cls, target, candidateFieldNames);
    }

    /**
     * Looks only at fields declared by clazz itself, not inherited ones; returns null when no name
     * matches or any reflection error occurs.
     */
    public static Field findDeclaredField(Class<?> clazz, String... candidateFieldNames) {
        try {
            if (candidateFieldNames == null || candidateFieldNames.length == 0) {
                return null;
            }

            Field result = null;
            for (int i = 0; i < candidateFieldNames.length; i++) {
                try {
                    result = clazz.getDeclaredField(candidateFieldNames[i]);
                } catch (NoSuchFieldException e) {
                    result = null;
                }
                if (result != null) {
                    break;
                }
            }
            result.setAccessible(true);
            return result;
        } catch (Exception exception) {
            return null;
        }
    }

    public static Field findFieldInHierarchy(Class<?> clazz, String fieldName) {
        Class<?> current = clazz;
        // Walks superclasses up to, but not into, Object, so the nearest declaration of fieldName
        // wins over one it hides higher up.
        while (current != Object.class) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * target may be null for a static field; the cast to T is unchecked, so a wrong type surfaces
     * as a ClassCastException at the caller's assignment, not here.
     */
    public static <T> T readField(Class<?> clazz, Object target, String... candidateFieldNames) {
        Field field = findDeclaredField(clazz, candidateFieldNames);
        if (field == null) {
            return null;
        }

        try {
            return (T) field.get(target);
        } catch (Exception exception) {
            return null;
        }
    }

    public static <T> T getFieldValue(Object target, String fieldName) {
        // target must be non-null, since its runtime class is where the search starts.
        Field field = findFieldInHierarchy(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        try {
            return (T) field.get(target);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static Class<?> loadFirstClass(String[] classNames) {
        if (classNames == null || classNames.length == 0) {
            return null;
        }
        Class<?> cls = null;
        for (int i = 0; i < classNames.length; i++) {
            cls = null;
            try {
                // Class.forName also initializes the class; a failure just moves on to the next
                // name.
                cls = Class.forName(classNames[i]);
            } catch (Exception exception) {
            }
            if (cls != null) {
                break;
            }
        }
        return cls;
    }

    /**
     * Parameter types must match the declaration exactly, and unlike findFieldInHierarchy the
     * method found is not made accessible.
     */
    public static Method findMethodInHierarchy(Class<?> clazz, String methodName,
                                               Class<?>... parameterTypes) {
        Class<?> current = clazz;
        while (current != Object.class) {
            try {
                Method method = current.getDeclaredMethod(methodName, parameterTypes);
                if (method != null) {
                    return method;
                }
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * getMethod sees public methods, inherited ones included, and needs parameter types matching
     * the declaration exactly.
     */
    public static Method findPublicMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            method = clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException ex) {
            method = null;
        }
        return method;
    }

    public static <T> T invokeStatic(Class<?> clazz, String methodName, Object... args) {
        // Parameter types come from the arguments' runtime classes, so a method declared with int
        // is not found for an Integer argument, and each argument must be non-null; any exception
        // from the call yields null.
        Class<?>[] parameterTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            parameterTypes[i] = args[i].getClass();
        }
        Method method = null;
        if (clazz != null) {
            method = findPublicMethod(clazz, methodName, parameterTypes);
            if (method != null) {
                try {
                    return (T) method.invoke(null, args);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static <T> T invokeInstance(Object instance, String methodName, Object... args) {
        // Same lookup as invokeStatic but on the instance's runtime class; instance must be
        // non-null.
        Class<?>[] parameterTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            parameterTypes[i] = args[i].getClass();
        }
        Method method = null;
        method = findPublicMethod(instance.getClass(), methodName, parameterTypes);
        if (method != null) {
            try {
                return (T) method.invoke(instance, args);
            } catch (Exception e) {
            }
        }
        return null;
    }
}

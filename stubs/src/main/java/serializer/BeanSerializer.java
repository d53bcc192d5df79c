// Stand-in for Kryo's BeanSerializer (com.esotericsoftware.kryo.serializers.BeanSerializer, here serializer.BeanSerializer as the code names it): writes the properties that have a getter and a setter, by name order.
package serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.serial.Serializer;
import io.Input;
import io.Output;

public class BeanSerializer<T> extends Serializer<T> {
    private final Method[] getters;
    private final Method[] setters;

    public BeanSerializer(Kryo kryo, Class<T> type, Config config) {
        TreeMap<String, Method[]> properties = new TreeMap<>();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String property = null;
            boolean getter = method.getParameterTypes().length == 0 && method.getReturnType() != void.class;
            if (getter && name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (getter && name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
                property = name.substring(2);
            } else if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1) {
                property = name.substring(3);
                getter = false;
            } else {
                continue;
            }
            Method[] pair = properties.get(property);
            if (pair == null) {
                pair = new Method[2];
                properties.put(property, pair);
            }
            pair[getter ? 0 : 1] = method;
        }
        List<Method> gets = new ArrayList<>();
        List<Method> sets = new ArrayList<>();
        for (Method[] pair : properties.values()) {
            if (pair[0] != null && pair[1] != null && pair[1].getParameterTypes()[0] == pair[0].getReturnType()) {
                gets.add(pair[0]);
                sets.add(pair[1]);
            }
        }
        getters = gets.toArray(new Method[0]);
        setters = sets.toArray(new Method[0]);
    }

    @Override
    public void write(Kryo kryo, Output output, T object) {
        try {
            for (Method getter : getters) {
                kryo.writeClassAndObject(output, getter.invoke(object));
            }
        } catch (Exception e) {
            throw new KryoException("Error writing bean " + object.getClass().getName(), e);
        }
    }

    @Override
    public T read(Kryo kryo, Input input, Class<? extends T> type) {
        T object = kryo.p(type);
        kryo.reference(object);
        try {
            for (Method setter : setters) {
                setter.invoke(object, kryo.readClassAndObject(input));
            }
        } catch (Exception e) {
            throw new KryoException("Error reading bean " + type.getName(), e);
        }
        return object;
    }

    /** BeanSerializer settings. */
    public static class Config implements Cloneable {
        @Override
        public Config clone() {
            try {
                return (Config) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

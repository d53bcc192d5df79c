// Stand-in for Kryo (com.esotericsoftware.kryo.Kryo): writes object graphs to io.Output and reads them back, by reflection, with back-references.
package com.esotericsoftware.kryo;

import com.esotericsoftware.kryo.serializers.e;

import org.objenesis.instantiator.util.judian;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import app.serial.Serializer;
import io.Input;
import io.Output;

public class Kryo extends search {
    private static final int NULL = 0;
    private static final int REFERENCE = 1;
    private static final int OBJECT = 2;
    private static final e JAVA = new e();

    private final Map<Class<?>, Class<? extends Serializer>> defaultSerializers = new HashMap<>();
    private final Map<Class<?>, Serializer> serializers = new HashMap<>();
    private final IdentityHashMap<Object, Integer> written = new IdentityHashMap<>();
    private final List<Object> read = new ArrayList<>();
    private final List<Integer> pending = new ArrayList<>();
    private int depth;

    /** Serializes type (and its subclasses) with a new instance of serializerClass. */
    public void judian(Class<?> type, Class<? extends Serializer> serializerClass) {
        defaultSerializers.put(type, serializerClass);
    }

    public void register(Class<?> type, Serializer serializer) {
        serializers.put(type, serializer);
    }

    /** The serializer for type, or null when the built-in reflection handles it. */
    public Serializer getSerializer(Class<?> type) {
        Serializer serializer = serializers.get(type);
        if (serializer != null) {
            return serializer;
        }
        for (Map.Entry<Class<?>, Class<? extends Serializer>> entry : defaultSerializers.entrySet()) {
            if (entry.getKey().isAssignableFrom(type)) {
                serializer = newSerializer(entry.getValue(), type);
                serializers.put(type, serializer);
                return serializer;
            }
        }
        return null;
    }

    private Serializer newSerializer(Class<? extends Serializer> serializerClass, Class<?> type) {
        try {
            try {
                return serializerClass.getConstructor(Kryo.class, Class.class).newInstance(this, type);
            } catch (NoSuchMethodException ignored) {
            }
            try {
                return serializerClass.getConstructor(Class.class).newInstance(type);
            } catch (NoSuchMethodException ignored) {
            }
            Constructor<? extends Serializer> constructor = serializerClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new KryoException("Unable to create serializer " + serializerClass.getName() + " for " + type.getName(), e);
        }
    }

    /** How deep the current write or read is nested; 0 between top-level calls. */
    public int getDepth() {
        return depth;
    }

    public void writeClassAndObject(Output output, Object object) {
        depth++;
        try {
            if (object == null) {
                output.writeByte(NULL);
                return;
            }
            Integer id = written.get(object);
            if (id != null) {
                output.writeByte(REFERENCE);
                output.writeInt(id);
                return;
            }
            written.put(object, written.size());
            output.writeByte(OBJECT);
            output.writeString(object.getClass().getName());
            writeContent(output, object);
        } finally {
            if (--depth == 0) {
                written.clear();
            }
        }
    }

    /** Same as writeClassAndObject. */
    public void I(Output output, Object object) {
        writeClassAndObject(output, object);
    }

    public Object readClassAndObject(Input input) {
        depth++;
        try {
            int tag = input.readByte();
            if (tag == NULL) {
                return null;
            }
            if (tag == REFERENCE) {
                int id = input.readInt();
                if (id < 0 || id >= read.size()) {
                    throw new KryoException("Unknown reference id: " + id);
                }
                return read.get(id);
            }
            if (tag != OBJECT) {
                throw new KryoException("Bad object tag: " + tag);
            }
            Class<?> type = classForName(input.readString());
            int id = read.size();
            read.add(null);
            pending.add(id);
            try {
                Object object = readContent(input, type);
                read.set(id, object);
                return object;
            } finally {
                pending.remove(pending.size() - 1);
            }
        } finally {
            if (--depth == 0) {
                read.clear();
                pending.clear();
            }
        }
    }

    /** Same as readClassAndObject. */
    public Object s(Input input) {
        return readClassAndObject(input);
    }

    /** Makes object, still being read, the target of back-references to it. */
    public void reference(Object object) {
        if (!pending.isEmpty()) {
            read.set(pending.get(pending.size() - 1), object);
        }
    }

    private Class<?> classForName(String name) {
        try {
            return Class.forName(name, false, Kryo.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new KryoException("Unable to find class: " + name, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void writeContent(Output output, Object object) {
        Class<?> type = object.getClass();
        Serializer serializer = getSerializer(type);
        if (serializer != null) {
            serializer.write(this, output, object);
        } else if (type.isEnum() || (type.getSuperclass() != null && type.getSuperclass().isEnum())) {
            output.writeString(((Enum<?>) object).name());
        } else if (type == Class.class) {
            output.writeString(((Class<?>) object).getName());
        } else if (isValue(type)) {
            writeValue(output, type, object);
        } else if (type.isArray()) {
            int length = Array.getLength(object);
            output.writeInt(length);
            Class<?> component = type.getComponentType();
            for (int i = 0; i < length; i++) {
                writeField(output, component, Array.get(object, i));
            }
        } else if (object instanceof Collection && hasNoArgConstructor(type)) {
            Collection<Object> collection = (Collection<Object>) object;
            output.writeInt(collection.size());
            for (Object element : collection) {
                writeClassAndObject(output, element);
            }
        } else if (object instanceof Map && hasNoArgConstructor(type)) {
            Map<Object, Object> map = (Map<Object, Object>) object;
            output.writeInt(map.size());
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                writeClassAndObject(output, entry.getKey());
                writeClassAndObject(output, entry.getValue());
            }
        } else if (isJdkSerializable(type)) {
            JAVA.a(this, output, object);
        } else {
            writeFields(output, object, false);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object readContent(Input input, Class<?> type) {
        Serializer serializer = getSerializer(type);
        if (serializer != null) {
            return serializer.read(this, input, type);
        }
        if (type.isEnum() || (type.getSuperclass() != null && type.getSuperclass().isEnum())) {
            Class enumType = type.isEnum() ? type : type.getSuperclass();
            return Enum.valueOf(enumType, input.readString());
        }
        if (type == Class.class) {
            return classForName(input.readString());
        }
        if (isValue(type)) {
            return readValue(input, type);
        }
        if (type.isArray()) {
            int length = input.readInt();
            Class<?> component = type.getComponentType();
            Object array = Array.newInstance(component, length);
            reference(array);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, readField(input, component));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(type) && hasNoArgConstructor(type)) {
            Collection<Object> collection = (Collection<Object>) p(type);
            reference(collection);
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                collection.add(readClassAndObject(input));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(type) && hasNoArgConstructor(type)) {
            Map<Object, Object> map = (Map<Object, Object>) p(type);
            reference(map);
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                Object key = readClassAndObject(input);
                map.put(key, readClassAndObject(input));
            }
            return map;
        }
        if (isJdkSerializable(type)) {
            return JAVA.cihai(this, input, type);
        }
        Object object = p(type);
        reference(object);
        readFields(input, object, false);
        return object;
    }

    /** JDK classes keep their state their own way (Date's is transient), so they go through Java serialization. */
    private static boolean isJdkSerializable(Class<?> type) {
        return type.getName().startsWith("java.") && Serializable.class.isAssignableFrom(type);
    }

    /** Writes the instance fields of object (static ones never; transient ones only when asked). */
    public void writeFields(Output output, Object object, boolean withTransient) {
        for (Field field : fieldsOf(object.getClass(), withTransient)) {
            try {
                writeField(output, field.getType(), field.get(object));
            } catch (IllegalAccessException e) {
                throw new KryoException("Unable to read field " + field, e);
            }
        }
    }

    /** Reads into object the fields writeFields wrote. */
    public void readFields(Input input, Object object, boolean withTransient) {
        for (Field field : fieldsOf(object.getClass(), withTransient)) {
            try {
                field.set(object, readField(input, field.getType()));
            } catch (IllegalAccessException e) {
                throw new KryoException("Unable to set field " + field, e);
            }
        }
    }

    private void writeField(Output output, Class<?> declared, Object value) {
        if (declared.isPrimitive()) {
            writeValue(output, declared, value);
        } else {
            writeClassAndObject(output, value);
        }
    }

    private Object readField(Input input, Class<?> declared) {
        return declared.isPrimitive() ? readValue(input, declared) : readClassAndObject(input);
    }

    private static List<Field> fieldsOf(Class<?> type, boolean withTransient) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || field.isSynthetic() || (!withTransient && Modifier.isTransient(modifiers))) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean isValue(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Boolean.class || type == Byte.class || type == Short.class
                || type == Character.class || type == Integer.class || type == Long.class || type == Float.class || type == Double.class;
    }

    private static void writeValue(Output output, Class<?> type, Object value) {
        if (type == String.class) {
            output.writeString((String) value);
        } else if (type == boolean.class || type == Boolean.class) {
            output.writeBoolean((Boolean) value);
        } else if (type == byte.class || type == Byte.class) {
            output.writeByte((Byte) value);
        } else if (type == short.class || type == Short.class) {
            output.writeShort((Short) value);
        } else if (type == char.class || type == Character.class) {
            output.writeChar((Character) value);
        } else if (type == int.class || type == Integer.class) {
            output.writeInt((Integer) value);
        } else if (type == long.class || type == Long.class) {
            output.writeLong((Long) value);
        } else if (type == float.class || type == Float.class) {
            output.writeFloat((Float) value);
        } else {
            output.writeDouble((Double) value);
        }
    }

    private static Object readValue(Input input, Class<?> type) {
        if (type == String.class) {
            return input.readString();
        } else if (type == boolean.class || type == Boolean.class) {
            return input.readBoolean();
        } else if (type == byte.class || type == Byte.class) {
            return input.readByte();
        } else if (type == short.class || type == Short.class) {
            return input.readShort();
        } else if (type == char.class || type == Character.class) {
            return input.readChar();
        } else if (type == int.class || type == Integer.class) {
            return input.readInt();
        } else if (type == long.class || type == Long.class) {
            return input.readLong();
        } else if (type == float.class || type == Float.class) {
            return input.readFloat();
        }
        return input.readDouble();
    }

    private static boolean hasNoArgConstructor(Class<?> type) {
        try {
            type.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T p(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            try {
                return (T) judian.getUnsafe().allocateInstance(type);
            } catch (InstantiationException ex) {
                throw new KryoException("Unable to create an instance of " + type.getName(), ex);
            }
        } catch (Exception e) {
            throw new KryoException("Unable to create an instance of " + type.getName(), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T b(T object) {
        if (object == null) {
            return null;
        }
        Output output = new Output();
        writeClassAndObject(output, object);
        return (T) readClassAndObject(new Input(output.toBytes()));
    }
}

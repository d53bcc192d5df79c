/*
 * Kryo serializer for Externalizable objects. write calls writeExternal, and read takes the object
 * kryo.p returns for the type and calls its readExternal. Both go through ObjectOutput and
 * ObjectInput wrappers that are created once and pointed at each new stream. Types that declare or
 * inherit a writeReplace or readResolve returning Object are sent to a serializer of type e
 * instead, through its a and cihai methods. Any exception on the Externalizable path is rethrown
 * as KryoException.
 */
package app.core;

import app.serial.Serializer;
import io.Input;
import io.Output;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;

public class ExternalizableSerializer extends Serializer {
    private com.esotericsoftware.kryo.util.b<Class, com.esotericsoftware.kryo.serializers.e> serializerCache;
    private ObjectInputWrapper objectInput = null;
    private ObjectOutputWrapper objectOutput = null;

    /**
     * On the first call this only creates the cache field and returns null without a lookup. Later
     * calls look the type up with m.
     */
    private com.esotericsoftware.kryo.serializers.e getCachedSerializer(Class type) {
        if (this.serializerCache == null) {
            this.serializerCache = new com.esotericsoftware.kryo.util.b<>();
            return null;
        }
        return this.serializerCache.m(type);
    }

    // 带有 writeReplace/readResolve 的类改用单独的序列化器
    private com.esotericsoftware.kryo.serializers.e getSerializer(Class type) {
        // A cached serializer takes priority. Otherwise the replace-method check chooses between a
        // new e and null, and null selects the Externalizable path.
        com.esotericsoftware.kryo.serializers.e serializer = this.getCachedSerializer(type);
        if (serializer == null && this.hasReplaceMethods(type)) {
            return new com.esotericsoftware.kryo.serializers.e();
        }
        return serializer;
    }

    /**
     * The wrapper keeps the Kryo passed on its first creation. Later calls only swap in the
     * current input, so one instance is shared across every read.
     */
    private ObjectInput getObjectInput(Kryo kryo, Input input) {
        if (this.objectInput == null) {
            this.objectInput = new ObjectInputWrapper(kryo, input);
        } else {
            this.objectInput.setInput(input);
        }

        return this.objectInput;
    }

    private ObjectOutput getObjectOutput(Kryo kryo, Output output) {
        if (this.objectOutput == null) {
            this.objectOutput = new ObjectOutputWrapper(kryo, output);
        } else {
            this.objectOutput.setOutput(output);
        }

        return this.objectOutput;
    }

    /**
     * Walks up from type through its superclasses and stops at the first class that declares a
     * no-argument method with this name, whatever its visibility. The method counts only if its
     * return type is exactly Object. For example, a subclass's String writeReplace() hides an
     * Object one in a superclass and gives false. Running out of superclasses leaves method null,
     * which also gives false.
     */
    private static boolean hasMethodReturningObject(Class type, String methodName) {
        Method method = null;

        while (type != null) {
            try {
                method = type.getDeclaredMethod(methodName);
                break;
            } catch (NoSuchMethodException e) {
                type = type.getSuperclass();
            }
        }

        return method != null && method.getReturnType() == Object.class;
    }

    private boolean hasReplaceMethods(Class type) {
        return hasMethodReturningObject(type, "writeReplace") || hasMethodReturningObject(type, "readResolve");
    }

    private Object readExternal(Kryo kryo, Input input, Class type) {
        try {
            // The value from kryo.p must implement Externalizable; a failed cast is wrapped like
            // any other error.
            Externalizable object = (Externalizable)kryo.p(type);
            object.readExternal(this.getObjectInput(kryo, input));
            return object;
        } catch (Exception e) {
            throw new KryoException(e);
        }
    }

    private void writeExternal2(Kryo kryo, Output output, Object object) {
        try {
            ((Externalizable)object).writeExternal(this.getObjectOutput(kryo, output));
        } catch (Exception e) {
            throw new KryoException(e);
        }
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        // Routing uses the object's runtime class, so a subclass with its own replace methods
        // takes the e path even when its parent would not.
        com.esotericsoftware.kryo.serializers.e serializer = this.getSerializer(object.getClass());
        if (serializer == null) {
            this.writeExternal2(kryo, output, object);
        } else {
            serializer.a(kryo, output, object);
        }

    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        com.esotericsoftware.kryo.serializers.e serializer = this.getSerializer(type);
        // Here the requested type chooses the path, so it must resolve the same way the runtime
        // class did on write, or the bytes are read with the wrong format.
        return serializer == null ? this.readExternal(kryo, input, type) : serializer.cihai(kryo, input, type);
    }
}

// Stand-in for Kryo's JavaSerializer under its shrunk name (com.esotericsoftware.kryo.serializers.e): Java serialization inside the Kryo stream.
package com.esotericsoftware.kryo.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.serial.Serializer;
import io.Input;
import io.Output;

public class e extends Serializer<Object> {
    @Override
    public void write(Kryo kryo, Output output, Object object) {
        a(kryo, output, object);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class<?> type) {
        return cihai(kryo, input, type);
    }

    /** Writes object with ObjectOutputStream, length first. */
    public void a(Kryo kryo, Output output, Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            byte[] data = bytes.toByteArray();
            output.writeInt(data.length);
            output.writeBytes(data, 0, data.length);
        } catch (IOException ex) {
            throw new KryoException("Error during Java serialization.", ex);
        }
    }

    /** Reads an object a wrote. */
    public Object cihai(Kryo kryo, Input input, Class<?> type) {
        byte[] data = input.readBytes(input.readInt());
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new KryoException("Error during Java deserialization.", ex);
        }
    }
}

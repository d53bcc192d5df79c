// Stand-in for Kryo's output stream (com.esotericsoftware.kryo.io.Output, here in package io as the code names it): big-endian primitives and UTF-8 strings.
package io;

import com.esotericsoftware.kryo.KryoException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Output extends OutputStream {
    private final ByteArrayOutputStream memory;
    private final DataOutputStream out;

    /** Writes into memory; see toBytes. */
    public Output() {
        memory = new ByteArrayOutputStream();
        out = new DataOutputStream(memory);
    }

    public Output(OutputStream target) {
        memory = null;
        out = new DataOutputStream(target);
    }

    /** bufferSize is a hint; writes go straight to the stream. */
    public Output(OutputStream target, int bufferSize) {
        this(target);
    }

    @Override
    public void write(int b) {
        writeByte(b);
    }

    @Override
    public void write(byte[] bytes, int offset, int count) {
        writeBytes(bytes, offset, count);
    }

    public void writeByte(int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }

    public void writeBytes(byte[] bytes, int offset, int count) {
        try {
            out.write(bytes, offset, count);
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public void writeShort(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeChar(char value) {
        writeShort(value);
    }

    public void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    public void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    /** A null string is written as length -1. */
    public void writeString(String value) {
        if (value == null) {
            writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        writeInt(bytes.length);
        writeBytes(bytes, 0, bytes.length);
    }

    /** The bytes written so far, when writing into memory. */
    public byte[] toBytes() {
        flush();
        return memory == null ? null : memory.toByteArray();
    }

    @Override
    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }

    @Override
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }
}

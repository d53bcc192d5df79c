// Stand-in for Kryo's input stream (com.esotericsoftware.kryo.io.Input, here in package io as the code names it): reads what io.Output wrote.
package io;

import com.esotericsoftware.kryo.KryoException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Input extends InputStream {
    private final DataInputStream in;

    public Input(byte[] bytes) {
        this(new ByteArrayInputStream(bytes));
    }

    public Input(InputStream source) {
        in = new DataInputStream(source);
    }

    /** bufferSize is a hint; reads go through the stream's own buffering. */
    public Input(InputStream source, int bufferSize) {
        this(source);
    }

    @Override
    public int read() {
        try {
            return in.read();
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (EOFException e) {
            throw new KryoException("Buffer underflow.", e);
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }

    public byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        try {
            in.readFully(bytes);
        } catch (EOFException e) {
            throw new KryoException("Buffer underflow.", e);
        } catch (IOException e) {
            throw new KryoException(e);
        }
        return bytes;
    }

    public void readBytes(byte[] bytes, int offset, int count) {
        try {
            in.readFully(bytes, offset, count);
        } catch (EOFException e) {
            throw new KryoException("Buffer underflow.", e);
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }

    public int readUnsignedByte() {
        return readByte() & 0xff;
    }

    public int readUnsignedShort() {
        return readShort() & 0xffff;
    }

    @Override
    public long skip(long count) {
        try {
            return in.skip(count);
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        return (short) (((readByte() & 0xff) << 8) | (readByte() & 0xff));
    }

    public char readChar() {
        return (char) readShort();
    }

    public int readInt() {
        return ((readShort() & 0xffff) << 16) | (readShort() & 0xffff);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public String readString() {
        int length = readInt();
        return length < 0 ? null : new String(readBytes(length), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }
}

package app.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A packet the socket client sends: after its type and command id bytes, writeBody puts its
 * fields into the frame buffer. Strings are a 2-byte length and UTF-8, byte blocks a 4-byte
 * length and the bytes.
 */
public abstract class DataWriter {
    private ByteBuffer out;

    public abstract String name();

    public abstract byte commandId();

    public abstract byte type();

    public abstract void writeBody();

    public void setOut(ByteBuffer out) {
        this.out = out;
    }

    public void write() {
        writeBody();
    }

    public void writeByte(byte value) {
        out.put(value);
    }

    public void writeBoolean(boolean value) {
        out.put((byte) (value ? 1 : 0));
    }

    public void writeLong(long value) {
        out.putLong(value);
    }

    public void writeString(String value) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        out.putShort((short) bytes.length);
        out.put(bytes);
    }

    public void writeBytes(byte[] bytes) {
        out.putInt(bytes.length);
        out.put(bytes);
    }
}

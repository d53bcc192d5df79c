package app.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A packet the socket client received; decode reads its fields from the frame body, in the
 * layout DataWriter writes.
 */
public abstract class DataReader {
    private final ByteBuffer in;

    public DataReader(ByteBuffer in) {
        this.in = in;
    }

    public abstract byte type();

    public abstract byte opcode();

    public abstract String name();

    public abstract void decode();

    /** The packet kind the client dispatches on: its opcode. */
    public int getType() {
        return opcode();
    }

    public void read() {
        decode();
    }

    public byte readByte() {
        return in.get();
    }

    public boolean readBoolean() {
        return in.get() != 0;
    }

    public short readShort() {
        return in.getShort();
    }

    /** An element count (2 bytes). */
    public short readCount() {
        return in.getShort();
    }

    public int readInt() {
        return in.getInt();
    }

    public long readLong() {
        return in.getLong();
    }

    public String readString() {
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] readBytes() {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }
}

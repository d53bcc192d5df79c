/*
 * Serializes values for Kryo by storing each primitive directly into the byte buffer with Unsafe
 * puts in native byte order, and each primitive array with one or more copyMemory calls.
 * Single-value writes call require for their width first, or, for one-byte writes, only once the
 * buffer is full, and then advance position. Array writes convert an element offset and count to
 * byte amounts and pass them to writeArray, which fills the rest of the buffer and calls require
 * before each further chunk.
 */
package app.core;

import com.esotericsoftware.kryo.KryoException;

import java.io.OutputStream;

import sun.misc.Unsafe;

/** Output that writes primitives and arrays straight into its buffer through {@link Unsafe}. */
public class UnsafeByteOutput extends BaseOutput2 {

    public UnsafeByteOutput() {
        super();
    }

    public UnsafeByteOutput(int bufferSize) {
        // Uses bufferSize as both the initial and the maximum size.
        this(bufferSize, bufferSize);
    }

    public UnsafeByteOutput(int bufferSize, int maxBufferSize) {
        super(bufferSize, maxBufferSize);
    }

    public UnsafeByteOutput(byte[] buffer) {
        // The array's length becomes the maximum size.
        this(buffer, buffer.length);
    }

    public UnsafeByteOutput(byte[] buffer, int maxBufferSize) {
        super(buffer, maxBufferSize);
    }

    public UnsafeByteOutput(OutputStream outputStream) {
        super(outputStream);
    }

    public UnsafeByteOutput(OutputStream outputStream, int bufferSize) {
        super(outputStream, bufferSize);
    }

    @Override
    public void writeLongs(long[] values, int offset, int length) throws KryoException {
        // Offset and length are scaled to bytes by 8: offset 2 and length 3 start 16 bytes past
        // the array base and copy 24 bytes. The offset is widened to long before shifting.
        writeArray(values, UnsafeAccess.LONG_ARRAY_BASE_OFFSET + ((long)offset << 3), length << 3);
    }

    @Override
    public void writeShort(int value) throws KryoException {
        require(2);
        UnsafeAccess.unsafe.putShort(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position, (short)value);
        position += 2;
    }

    @Override
    public void writeShorts(short[] values, int offset, int length) throws KryoException {
        // Shorts use a shift by 1, for two bytes per element.
        writeArray(values, UnsafeAccess.SHORT_ARRAY_BASE_OFFSET + ((long)offset << 1), length << 1);
    }

    /** Copies bytesCount bytes of array, starting at valueOffset, into the buffer in chunks that fit it. */
    public void writeArray(Object array, long valueOffset, int bytesCount) throws KryoException {
        // With capacity 8, position 6 and 10 bytes, 2 bytes fill the buffer first, then require(8)
        // is called and the remaining 8 are copied. A count of 0 copies nothing and returns.
        int chunkBytesCount = Math.min(capacity - position, bytesCount);
        while (true) {
            UnsafeAccess.unsafe.copyMemory(array, valueOffset, buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position,
                    chunkBytesCount);
            position += chunkBytesCount;
            bytesCount -= chunkBytesCount;
            if (bytesCount == 0) return;
            valueOffset += chunkBytesCount;

            // Later chunks are at most capacity bytes, so a single require never asks for more
            // than the buffer holds.
            chunkBytesCount = Math.min(capacity, bytesCount);
            require(chunkBytesCount);
        }
    }

    @Override
    public void writeBoolean(boolean value) throws KryoException {
        // One-byte writes call require only when the buffer is completely full.
        if (position == capacity) require(1);
        // position++ inside the address writes at the old position and then advances it.
        UnsafeAccess.unsafe.putByte(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position++, value ? (byte)1 : 0);
    }

    @Override
    public void writeBooleans(boolean[] value, int offset, int count) throws KryoException {
        // Passing offset and count as byte values assumes one byte per boolean element.
        writeArray(value, UnsafeAccess.BOOLEAN_ARRAY_BASE_OFFSET + offset, count);
    }

    @Override
    public void writeByte(byte value) throws KryoException {
        if (position == capacity) require(1);
        UnsafeAccess.unsafe.putByte(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position++, value);
    }

    @Override
    public void writeLowByte(int value) throws KryoException {
        if (position == capacity) require(1);
        UnsafeAccess.unsafe.putByte(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position++, (byte)value);
    }

    @Override
    public void writeBytes(byte[] bytes, int offset, int count) throws KryoException {
        // The caller's offset is added to the source address.
        writeArray(bytes, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + offset, count);
    }

    @Override
    public void writeChar(char value) throws KryoException {
        require(2);
        UnsafeAccess.unsafe.putChar(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position, value);
        position += 2;
    }

    @Override
    public void writeChars(char[] value, int offset, int count) throws KryoException {
        // Chars are two bytes, so offset and count are doubled.
        writeArray(value, UnsafeAccess.CHAR_ARRAY_BASE_OFFSET + ((long)offset << 1), count << 1);
    }

    @Override
    public void writeDouble(double value) throws KryoException {
        require(8);
        UnsafeAccess.unsafe.putDouble(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position, value);
        position += 8;
    }

    @Override
    public void writeDoubles(double[] values, int offset, int length) throws KryoException {
        // Doubles, like longs, are scaled by 8 bytes per element.
        writeArray(values, UnsafeAccess.DOUBLE_ARRAY_BASE_OFFSET + ((long)offset << 3), length << 3);
    }

    @Override
    public void writeFloat(float value) throws KryoException {
        require(4);
        UnsafeAccess.unsafe.putFloat(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position, value);
        position += 4;
    }

    @Override
    public void writeFloats(float[] values, int offset, int length) throws KryoException {
        // Floats take 4 bytes each, so shifts by 2 scale the offset and length.
        writeArray(values, UnsafeAccess.FLOAT_ARRAY_BASE_OFFSET + ((long)offset << 2), length << 2);
    }

    @Override
    public void writeInt(int value) throws KryoException {
        require(4);
        UnsafeAccess.unsafe.putInt(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position, value);
        position += 4;
    }

    @Override
    public void writeInts(int[] values, int offset, int length) throws KryoException {
        // Ints are scaled by 4 bytes per element, as with floats.
        writeArray(values, UnsafeAccess.INT_ARRAY_BASE_OFFSET + ((long)offset << 2), length << 2);
    }

    @Override
    public void write(int value) throws KryoException {
        if (position == capacity) require(1);
        UnsafeAccess.unsafe.putByte(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position++, (byte)value);
    }

    @Override
    public void writeLong(long value) throws KryoException {
        require(8);
        UnsafeAccess.unsafe.putLong(buffer, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + position, value);
        position += 8;
    }
}

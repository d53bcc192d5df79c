/*
 * Reads Kryo input values straight from the byte buffer with sun.misc.Unsafe at
 * byteArrayBaseOffset plus position, so multi-byte values come out in the platform's native byte
 * order. Scalar reads make sure enough bytes are buffered, then advance position by the value's
 * size. Array reads turn the element count into a byte count and pass it to copyToArray, which
 * copies in chunks and refills between them. buffer, position, limit and capacity are state shared
 * with BaseByteInput.
 */
package app.core;

import com.esotericsoftware.kryo.KryoException;

import java.io.InputStream;

import sun.misc.Unsafe;

public class UnsafeByteInput extends BaseByteInput {
    public UnsafeByteInput() {
    }

    public UnsafeByteInput(int bufferSize) {
        super(bufferSize);
    }

    public UnsafeByteInput(byte[] buffer) {
        super(buffer);
    }

    public UnsafeByteInput(byte[] buffer, int offset, int count) {
        super(buffer, offset, count);
    }

    public UnsafeByteInput(InputStream inputStream) {
        super(inputStream);
    }

    public UnsafeByteInput(InputStream inputStream, int bufferSize) {
        super(inputStream, bufferSize);
    }

    @Override
    public short[] readShorts(int length) throws KryoException {
        short[] shorts = new short[length];
        // Element counts become byte counts by shifting: by 1 for shorts and chars, by 2 for ints
        // and floats, by 3 for longs and doubles.
        copyToArray(shorts, UnsafeAccess.shortArrayBaseOffset, length << 1);
        return shorts;
    }

    /**
     * length is in bytes and p is the Unsafe offset inside the destination array. The first copy
     * takes whatever is already buffered, possibly zero bytes; each later chunk is at most
     * capacity bytes and is requested through require before it is copied. Example: 12 bytes
     * wanted with 5 buffered copies 5, then requires and copies the other 7.
     */
    public void copyToArray(Object array, long p, int length) throws KryoException {
        int copyCount = Math.min(this.limit - this.position, length);
        while (true) {
            Unsafe unsafe = UnsafeAccess.unsafe;
            unsafe.copyMemory(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position, array, p, (long) copyCount);
            this.position += copyCount;
            length -= copyCount;
            if (length == 0) {
                return;
            }
            p += (long) copyCount;
            copyCount = Math.min(length, this.capacity);
            require(copyCount);
        }
    }

    @Override
    public int readUnsignedByte() throws KryoException {
        // Single-byte reads call require only when the buffer is used up, that is when position
        // equals limit.
        if (this.position == this.limit) {
            require(1);
        }
        // Masking with 0xFF maps the signed byte to 0..255, so byte -1 reads as 255.
        return UnsafeAccess.unsafe.getByte(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position++) & 0xFF;
    }

    @Override
    public boolean readBoolean() throws KryoException {
        if (this.position == this.limit) {
            require(1);
        }
        // Any nonzero byte reads as true.
        return UnsafeAccess.unsafe.getByte(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position++) != 0;
    }

    @Override
    public boolean[] readBooleans(int length) throws KryoException {
        boolean[] booleans = new boolean[length];
        copyToArray(booleans, UnsafeAccess.booleanArrayBaseOffset, length);
        return booleans;
    }

    @Override
    public void readBytes(byte[] b, int off, int len) throws KryoException {
        // The caller's offset off is added to the byte-array base, so copying starts at b[off].
        copyToArray(b, (long) UnsafeAccess.byteArrayBaseOffset + ((long) off), len);
    }

    @Override
    public char readChar() throws KryoException {
        // Multi-byte scalars always call require with their full size before reading, then advance
        // position by that size.
        require(2);
        char result = UnsafeAccess.unsafe.getChar(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position);
        this.position += 2;
        return result;
    }

    @Override
    public char[] readChars(int length) throws KryoException {
        char[] chars = new char[length];
        copyToArray(chars, UnsafeAccess.charArrayBaseOffset, length << 1);
        return chars;
    }

    @Override
    public long readLong() throws KryoException {
        require(8);
        long result = UnsafeAccess.unsafe.getLong(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position);
        this.position += 8;
        return result;
    }

    @Override
    public short readShort() throws KryoException {
        require(2);
        short result = UnsafeAccess.unsafe.getShort(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position);
        this.position += 2;
        return result;
    }

    @Override
    public float readFloat() throws KryoException {
        require(4);
        float result = UnsafeAccess.unsafe.getFloat(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position);
        this.position += 4;
        return result;
    }

    @Override
    public float[] readFloats(int length) throws KryoException {
        float[] floats = new float[length];
        copyToArray(floats, UnsafeAccess.floatArrayBaseOffset, length << 2);
        return floats;
    }

    @Override
    public double readDouble() throws KryoException {
        require(8);
        double result = UnsafeAccess.unsafe.getDouble(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position);
        this.position += 8;
        return result;
    }

    @Override
    public double[] readDoubles(int length) throws KryoException {
        double[] doubles = new double[length];
        copyToArray(doubles, UnsafeAccess.doubleArrayBaseOffset, length << 3);
        return doubles;
    }

    @Override
    public int readInt() throws KryoException {
        require(4);
        int result = UnsafeAccess.unsafe.getInt(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position);
        this.position += 4;
        return result;
    }

    @Override
    public int[] readInts(int length) throws KryoException {
        int[] ints = new int[length];
        copyToArray(ints, UnsafeAccess.intArrayBaseOffset, length << 2);
        return ints;
    }

    @Override
    public byte readByte() throws KryoException {
        if (this.position == this.limit) {
            require(1);
        }
        return UnsafeAccess.unsafe.getByte(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position++);
    }

    @Override
    public long[] readLongs(int length) throws KryoException {
        long[] longs = new long[length];
        copyToArray(longs, UnsafeAccess.longArrayBaseOffset, length << 3);
        return longs;
    }

    @Override
    public int read() throws KryoException {
        // Follows InputStream.read: -1 when optional reports no byte available, otherwise the next
        // byte as 0..255.
        if (optional(1) <= 0) {
            return -1;
        }
        return UnsafeAccess.unsafe.getByte(this.buffer, UnsafeAccess.byteArrayBaseOffset + this.position++) & 0xFF;
    }
}

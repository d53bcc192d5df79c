/*
 * Kryo output that writes primitives and primitive arrays straight into a direct ByteBuffer's
 * native memory through Unsafe, addressing it via the cached bufferAddress. Single values call
 * require to make room, put at bufferAddress + position, then mirror position into the ByteBuffer.
 * Array writes go through copyMemory, which copies in chunks and calls require between them.
 * Whenever require or setBuffer switches to another buffer, the old one is freed and the address
 * reread, so bufferAddress must always match buffer; release frees the memory and ends use of the
 * object.
 */
package app.core;

import com.esotericsoftware.kryo.KryoException;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.nio.ch.DirectBuffer;

/**
 * 基于 Unsafe API、写入直接内存的输出。
 */
public class DirectMemoryOutput extends BaseOutput {

    /**
     * Native start address of buffer; every put and copy is relative to it, so it has to be reread
     * by updateAddress whenever buffer changes.
     */
    private long bufferAddress;

    /**
     * 创建实例。
     */
    public DirectMemoryOutput() {
        // This constructor does not call updateAddress itself, unlike the others.
        super();
    }

    /**
     * 创建指定容量的实例。
     */
    public DirectMemoryOutput(int bufferSize) {
        super(bufferSize);
        updateAddress();
    }

    /**
     * 创建指定初始容量、要求最大容量的实例。
     */
    public DirectMemoryOutput(int bufferSize, int maxBufferSize) {
        super(bufferSize, maxBufferSize);
        updateAddress();
    }

    public DirectMemoryOutput(OutputStream outputStream) {
        super(outputStream);
        updateAddress();
    }

    public DirectMemoryOutput(OutputStream outputStream, int bufferSize) {
        super(outputStream, bufferSize);
        updateAddress();
    }

    /**
     * 以指定的地址和容量拼装输出对象。
     */
    public DirectMemoryOutput(long address, int maxBufferSize) {
        // Wraps memory at the caller's address as a direct buffer of maxBufferSize bytes, so
        // writes go to memory the caller supplies.
        super(UnsafeAccess.wrapAddress(address, maxBufferSize));
        updateAddress();
    }

    private void setPosition(Buffer buffer, int p) {
        buffer.position(p);
    }

    private void updateAddress() {
        // The cast needs a direct buffer; setBuffer rejects anything else before reaching this.
        bufferAddress = ((DirectBuffer) buffer).address();
    }

    @Override
    public void writeLongs(long[] value, int offset, int length) throws KryoException {
        // Source offset in bytes is the array base plus offset times 8; offset 3 gives base + 24,
        // and length 4 copies 32 bytes.
        long byteIndex = UnsafeAccess.LONG_ARRAY_BASE_OFFSET + ((long) offset << 3);
        int sizeInByte = length << 3;
        copyMemory(value, byteIndex, sizeInByte);
    }

    @Override
    public void writeShort(int value) throws KryoException {
        require(2);
        UnsafeAccess.unsafe.putShort(bufferAddress + position, (short) value);
        position += 2;
        // Copies the field position into the ByteBuffer so both agree on where data ends; every
        // write method finishes this way.
        setPosition(this.buffer, position);
    }

    @Override
    public void writeShorts(short[] value, int offset, int length) throws KryoException {
        long byteIndex = UnsafeAccess.SHORT_ARRAY_BASE_OFFSET + ((long) offset << 1);
        int sizeInByte = length << 1;
        copyMemory(value, byteIndex, sizeInByte);
    }


    @Override
    public void setBuffer(ByteBuffer buffer, int maxBufferSize) {
        // Only a direct buffer has a native address for updateAddress to read.
        if (!(buffer instanceof DirectBuffer)) {
            throw new IllegalArgumentException("buffer must be direct.");
        }

        // 释放原来的内存。
        if (buffer != this.buffer) {
            // The old memory is freed only when a different buffer is passed, so setting the same
            // buffer again keeps its memory alive.
            UnsafeAccess.freeBuffer(this.buffer);
        }

        super.setBuffer(buffer, maxBufferSize);
        updateAddress();
    }

    /**
     * 释放内存资源。
     */
    public void release() {
        // After this buffer is null and the address 0, so the output must not be written to again.
        UnsafeAccess.freeBuffer(this.buffer);
        this.buffer = null;
        this.bufferAddress = 0l;
    }

    /**
     * Copies sizeInByte bytes from the array, starting at the Unsafe offset byteIndex, in chunks:
     * first what fits before capacity, then up to capacity per round after require. With capacity
     * 16, position 10 and 20 bytes, it copies 6, then calls require(14) and copies the remaining
     * 14.
     */
    public void copyMemory(Object value, long byteIndex, int sizeInByte) throws KryoException {
        int p = this.position;
        // 剩余的空间
        int remain = capacity - p;
        remain = Math.min(remain, sizeInByte);
        while (true) {
            UnsafeAccess.unsafe.copyMemory(value, byteIndex, null, bufferAddress + position, remain);
            this.position += remain;

            sizeInByte -= remain;
            if (sizeInByte == 0) {
                break;
            }
            byteIndex += remain;
            remain = Math.min(capacity, sizeInByte);
            // require may flush or swap the buffer, which is why position and bufferAddress are
            // reread for the next copy.
            this.require(remain);
        }

        setPosition(this.buffer, this.position);
    }

    @Override
    public boolean require(int required) throws KryoException {
        // Keeps the old buffer so that, if super.require switched to a new allocation, the old
        // direct memory is freed and bufferAddress refreshed.
        ByteBuffer prevBuffer = this.buffer;
        boolean success = super.require(required);
        // 有新的内存分配。
        if (this.buffer != prevBuffer) {
            // 把原来的释放掉。
            UnsafeAccess.freeBuffer(prevBuffer);

            // 更新最新的直接内存地址。
            updateAddress();
        }
        return success;
    }

    @Override
    public void writeBoolean(boolean value) throws KryoException {
        // Single-byte writes call require only when the buffer is full; multi-byte writes always
        // call it.
        if (position == capacity) {
            this.require(1);
        }
        // Stores 1 for true and 0 for false.
        UnsafeAccess.unsafe.putByte(bufferAddress + position++, value ? (byte) 1 : 0);
        setPosition(this.buffer, this.position);
    }

    @Override
    public void writeBooleans(boolean[] value, int offset, int length) throws KryoException {
        // Booleans and bytes take one byte each, so offset is added without a shift.
        long byteIndex = UnsafeAccess.BOOLEAN_ARRAY_BASE_OFFSET + offset;
        int sizeInByte = length;
        copyMemory(value, byteIndex, sizeInByte);
    }

    @Override
    public void writeByte(byte value) throws KryoException {
        if (position == capacity) {
            this.require(1);
        }

        UnsafeAccess.unsafe.putByte(bufferAddress + position++, value);
        setPosition(this.buffer, this.position);
    }

    @Override
    public void writeByteInt(int value) throws KryoException {
        if (position == capacity) {
            this.require(1);
        }

        UnsafeAccess.unsafe.putByte(bufferAddress + position++, (byte) value);
        setPosition(this.buffer, this.position);
    }

    @Override
    public void writeBytes(byte[] value, int offset, int length) throws KryoException {
        long byteIndex = UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + offset;
        int sizeInByte = length;
        copyMemory(value, byteIndex, sizeInByte);
    }

    @Override
    public void writeChar(char value) throws KryoException {
        this.require(2);
        UnsafeAccess.unsafe.putChar(bufferAddress + position, value);
        position += 2;
        setPosition(this.buffer, this.position);
    }

    @Override
    public void writeChars(char[] value, int offset, int length) throws KryoException {
        // Chars take two bytes: offset 4 starts 8 bytes past the array base.
        long byteIndex = UnsafeAccess.CHAR_ARRAY_BASE_OFFSET + ((long) offset << 1);
        int sizeInByte = length << 1;
        copyMemory(value, byteIndex, sizeInByte);
    }

    @Override
    public void writeDouble(double value) throws KryoException {
        this.require(8);
        UnsafeAccess.unsafe.putDouble(bufferAddress + position, value);
        position += 8;
        setPosition(this.buffer, this.position);
    }

    @Override
    public void writeDoubles(double[] value, int offset, int length) throws KryoException {
        // Doubles take eight bytes, so offset and length are shifted left by 3.
        long byteIndex = UnsafeAccess.DOUBLE_ARRAY_BASE_OFFSET + ((long) offset << 3);
        int sizeInByte = length << 3;
        copyMemory(value, byteIndex, sizeInByte);
    }

    @Override
    public void writeFloat(float value) throws KryoException {
        this.require(4);
        UnsafeAccess.unsafe.putFloat(bufferAddress + position, value);
        position += 4;
        setPosition(this.buffer, this.position);
    }

    @Override
    public void writeFloats(float[] value, int offset, int length) throws KryoException {
        // Floats take four bytes: offset 5 starts 20 bytes past the array base.
        long byteIndex = UnsafeAccess.FLOAT_ARRAY_BASE_OFFSET + ((long) offset << 2);
        int sizeInByte = length << 2;
        copyMemory(value, byteIndex, sizeInByte);
    }

    @Override
    public void writeInt(int value) throws KryoException {
        this.require(4);
        UnsafeAccess.unsafe.putInt(bufferAddress + position, value);
        position += 4;
        setPosition(this.buffer, this.position);
    }

    @Override
    public void writeInts(int[] value, int offset, int length) throws KryoException {
        // Ints take four bytes, so offset and length are shifted left by 2.
        long byteIndex = UnsafeAccess.INT_ARRAY_BASE_OFFSET + ((long) offset << 2);
        int sizeInByte = length << 2;
        copyMemory(value, byteIndex, sizeInByte);
    }

    @Override
    public void write(int value) throws KryoException {
        if (position == capacity) {
            this.require(1);
        }

        // Only the low 8 bits are kept: 0x1FF is stored as 0xFF.
        UnsafeAccess.unsafe.putByte(bufferAddress + position++, (byte) value);
        setPosition(this.buffer, this.position);
    }

    @Override
    public void writeLong(long value) throws KryoException {
        this.require(8);
        UnsafeAccess.unsafe.putLong(bufferAddress + position, value);
        position += 8;
        setPosition(this.buffer, this.position);
    }

}

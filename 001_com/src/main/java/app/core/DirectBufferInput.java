/*
 * Reads Kryo primitives and arrays straight from the native memory of the direct ByteBuffer held
 * by the base class, through Unsafe. Each read checks or requests the bytes it needs, reads at
 * bufferAddress + position, advances the inherited position, then copies that position back into
 * the ByteBuffer. Array reads go through copyFromBuffer, which copies in chunks and asks for more
 * data between them. updateAddress must run after every change of buffer, or reads would address
 * the old memory. Multi-byte values come in the platform's native byte order.
 */
package app.core;

import com.esotericsoftware.kryo.KryoException;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.nio.ch.DirectBuffer;

/** Reads primitives directly from the memory of a direct {@link ByteBuffer}. A new buffer can be set using
 * {@link #setBuffer(ByteBuffer)}. */
public class DirectBufferInput extends ByteInputBase {

	/**
	 * Native start address of the current buffer. Every read adds position to it.
	 */
	private long bufferAddress;

	public DirectBufferInput() {
		super();
	}

	/**
	 * Reads from maxBufferSize bytes at the given native address, through the buffer that
	 * UnsafeAccess.wrapAddress returns.
	 */
	public DirectBufferInput(long address, int maxBufferSize) {
		super(UnsafeAccess.wrapAddress(address, maxBufferSize));
		updateAddress();
	}

	public DirectBufferInput(int bufferSize) {
		super(bufferSize);
		updateAddress();
	}

	public DirectBufferInput(byte[] buffer) {
		super(buffer);
		updateAddress();
	}

	public DirectBufferInput(byte[] buffer, int offset, int count) {
		super(buffer, offset, count);
		updateAddress();
	}

	public DirectBufferInput(ByteBuffer buffer) {
		super(buffer);
		updateAddress();
	}

	public DirectBufferInput(InputStream inputStream) {
		super(inputStream);
		updateAddress();
	}

	public DirectBufferInput(InputStream inputStream, int bufferSize) {
		super(inputStream, bufferSize);
		updateAddress();
	}

	/**
	 * Keeps the ByteBuffer's own position equal to the bytes this reader has consumed.
	 */
	private void setPosition(Buffer buffer, int position) {
		buffer.position(position);
	}

	/**
	 * The cast needs the base class's buffer to be a DirectBuffer, otherwise it throws
	 * ClassCastException.
	 */
	private void updateAddress() {
		this.bufferAddress = ((DirectBuffer) this.buffer).address();
	}

	@Override
	public short[] readShorts(int length) throws KryoException {
		short[] array = new short[length];
		// Two bytes per short, so length 3 copies 6 bytes into the array from its base offset.
		copyFromBuffer(array, UnsafeAccess.SHORT_ARRAY_BASE_OFFSET, length << 1);
		return array;
	}

	/**
	 * Copies {@code length} bytes from the buffer into {@code target}, starting at {@code offset}, refilling as needed.
	 */
	public void copyFromBuffer(Object target, long offset, int length) throws KryoException {
		// The first chunk is whatever is left before limit. Later chunks are capped at capacity,
		// with require called first. Example: length 20, capacity 8, 3 bytes left: it copies 3,
		// then 8, 8 and 1.
		int chunk;
		int remaining = Math.min(this.limit - this.position, length);

		while (true) {

			UnsafeAccess.UNSAFE.copyMemory(
					null,
					this.bufferAddress + this.position,
					target,
					offset,
					chunk = remaining);

			this.position += chunk;
			// The loop ends only when every requested byte has been copied. offset moves on so the
			// next chunk lands after the last one.
			if ((length -= chunk) == 0)
				break;

			offset += chunk;
			remaining = Math.min(length, this.capacity);

			// Runs before the next copy, so that copy reads from the position require leaves
			// behind.
			require(remaining);

		}

		setPosition(buffer, this.position);
	}

	@Override
	public boolean readBoolean() throws KryoException {
		if (this.position == this.limit) {
			require(1);
		}

		// Any nonzero byte reads as true. require is called only once position has reached limit.
		final boolean result = UnsafeAccess.UNSAFE.getByte(this.bufferAddress + this.position++) != 0;

		setPosition(buffer, this.position);

		return result;
	}

	@Override
	public boolean[] readBooleans(int length) throws KryoException {
		boolean[] value = new boolean[length];
		copyFromBuffer(value, UnsafeAccess.BOOLEAN_ARRAY_BASE_OFFSET, length);
		return value;
	}

	@Override
	public int readUnsignedByte() throws KryoException {
		if (this.position == this.limit) {
			require(1);
		}

		// The mask maps the signed byte to 0..255, e.g. byte -1 gives 255.
		final int result =
				UnsafeAccess.UNSAFE.getByte(this.bufferAddress + this.position++) &
						0xFF;

		setPosition(this.buffer, this.position);

		return result;
	}

	@Override
	public void readBytes(byte[] output, int offset, int len) throws KryoException {
		// offset is added to the byte array base offset, so the copy starts at output[offset].
		copyFromBuffer(output, UnsafeAccess.BYTE_ARRAY_BASE_OFFSET + offset, len);
	}

	@Override
	public char readChar() throws KryoException {
		// Unlike the single-byte reads, this always calls require for both bytes before reading at
		// the current position.
		require(2);

		final char result = UnsafeAccess.UNSAFE.getChar(this.bufferAddress + this.position);
		position += 2;
		setPosition(this.buffer, position);

		return result;
	}

	@Override
	public char[] readChars(int length) throws KryoException {
		char[] array = new char[length];
		copyFromBuffer(array, UnsafeAccess.CHAR_ARRAY_BASE_OFFSET, length << 1);
		return array;
	}

	@Override
	public double readDouble() throws KryoException {
		require(8);

		final double result = UnsafeAccess.UNSAFE.getDouble(this.bufferAddress + this.position);
		position += 8;
		setPosition(this.buffer, position);

		return result;
	}

	@Override
	public double[] readDoubles(int length) throws KryoException {
		double[] array = new double[length];
		copyFromBuffer(array, UnsafeAccess.DOUBLE_ARRAY_BASE_OFFSET, length << 3);
		return array;
	}

	@Override
	public int read() throws KryoException {
		// Returns -1 when fill reports no byte available, otherwise a value from 0 to 255.
		if (fill(1) <= 0) {
			return -1;
		}

		final int result =
				UnsafeAccess.UNSAFE.getByte(this.bufferAddress + (this.position++)) & 0xFF;

		setPosition(this.buffer, this.position);
		return result;
	}

	@Override
	public byte readByte() throws KryoException {
		if (this.position == this.limit) {
			require(1);
		}

		final byte result = UnsafeAccess.UNSAFE.getByte(this.bufferAddress + this.position++);

		setPosition(this.buffer, this.position);
		return result;
	}

	@Override
	public int readInt() throws KryoException {
		require(4);

		final int result = UnsafeAccess.UNSAFE.getInt(this.bufferAddress + this.position);
		position += 4;
		setPosition(this.buffer, position);

		return result;
	}

	@Override
	public long readLong() throws KryoException {
		require(8);

		final long result = UnsafeAccess.UNSAFE.getLong(this.bufferAddress + this.position);
		position += 8;
		setPosition(this.buffer, position);

		return result;
	}

	@Override
	public short readShort() throws KryoException {
		require(2);

		final short result = UnsafeAccess.UNSAFE.getShort(this.bufferAddress + this.position);
		position += 2;
		setPosition(this.buffer, position);
		return result;
	}

	@Override
	public float readFloat() throws KryoException {
		require(4);

		final float result = UnsafeAccess.UNSAFE.getFloat(this.bufferAddress + this.position);
		position += 4;
		setPosition(this.buffer, position);

		return result;
	}

	@Override
	public void setBuffer(ByteBuffer buffer) {
		// Only direct buffers are accepted. The old buffer is freed only when a different one is
		// given, so passing the current buffer again does not free it. updateAddress runs after
		// the base class stores the new buffer.
		if (!(buffer instanceof DirectBuffer)) {
			throw new IllegalArgumentException("buffer must be direct.");
		}
		if (buffer != this.buffer) {
			UnsafeAccess.freeBuffer(this.buffer);
		}
		super.setBuffer(buffer);
		updateAddress();
	}

	@Override
	public float[] readFloats(int length) throws KryoException {
		float[] array = new float[length];
		copyFromBuffer(array, UnsafeAccess.FLOAT_ARRAY_BASE_OFFSET, length << 2);
		return array;
	}

	@Override
	public int[] readInts(int length) throws KryoException {
		int[] array = new int[length];
		copyFromBuffer(array, UnsafeAccess.INT_ARRAY_BASE_OFFSET, length << 2);
		return array;
	}

	@Override
	public long[] readLongs(int length) throws KryoException {
		long[] array = new long[length];
		copyFromBuffer(array, UnsafeAccess.LONG_ARRAY_BASE_OFFSET, length << 3);
		return array;
	}

}

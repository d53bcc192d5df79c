/*
 * Adapts an OutputStream onto a ByteBuffer so that stream writers put bytes straight into it at
 * its current position. The buffer can be passed in, allocated with a given capacity, or swapped
 * and read back through the accessors.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {
    private ByteBuffer buffer;

    /**
     * Leaves the buffer null, so setByteBuffer must be called before any write.
     */
    public ByteBufferOutputStream() {
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    public void setByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) throws IOException {
        if (!buffer.hasRemaining()) {
            flush();
        }
        buffer.put((byte) b);
    }

    public ByteBufferOutputStream(int capacity) {
        this(ByteBuffer.allocate(capacity));
    }

    public ByteBufferOutputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(final byte[] bytes, final int offset, final int length) throws IOException {
        if (buffer.remaining() < length) {
            flush();
        }
        buffer.put(bytes, offset, length);
    }
}

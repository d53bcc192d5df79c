/*
 * Exposes a ByteBuffer as an InputStream, reading from its position up to its limit and advancing
 * the position; setByteBuffer can swap in a different buffer.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {
    
	private ByteBuffer buffer;
	private void flip(Buffer buffer){
		buffer.flip();
	}
    /**
     * Leaves buffer null, so setByteBuffer must be called before available or any read.
     */
    public ByteBufferInputStream() {
    	
    }

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }


    @Override
    public int available() throws IOException {
        return buffer.remaining();
    }
    

    public ByteBuffer getByteBuffer() {
        return buffer;
    }


    @Override
    public int read() throws IOException {
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // Masking gives 0 to 255, so a stored byte of -1 is not mistaken for end of stream.
        return buffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }

        int count = Math.min(buffer.remaining(), length);
        // Reached only when length is above 0, so a zero count means the buffer is drained.
        if (count == 0) {
            return -1;
        }
        buffer.get(bytes, offset, count);
        return count;
    }

    public void setByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

	/**
	 * A new buffer has position 0, so flipping sets its limit to 0 and the stream reads as empty
	 * until the buffer is filled.
	 */
	public ByteBufferInputStream(int internal_buf_default_size) {
		this(ByteBuffer.allocate(internal_buf_default_size));
		//调整指针
		this.flip(buffer);
	}

}

/*
 * Lets a byte stream take its buffers from a shared pool: the first buffer comes from the pool,
 * each growth swaps in a larger pooled buffer and returns the old one, and close hands the current
 * buffer back.
 */
package app.volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {

    public static final int DEFAULT_SIZE = 256;

    public final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool pool) {
        this(pool, DEFAULT_SIZE);
    }

    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // The initial buffer is never smaller than 256 bytes, even for a smaller requested size.
        this.buf = pool.obtain(Math.max(size, DEFAULT_SIZE));
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

    @Override
    public void close() throws IOException {
        pool.release(buf);
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.release(buf);
    }

    /** Swaps in a pooled buffer twice the needed size when delta more bytes do not fit. */
    private void ensureCapacity(int delta) {
        if (count + delta <= buf.length) {
            return;
        }
        // Doubles the needed size rather than the old length: with 250 of 256 bytes used, writing
        // 10 requests 520, copies 250 bytes and releases the 256-byte buffer.
        byte[] newbuf = pool.obtain((count + delta) * 2);
        System.arraycopy(buf, 0, newbuf, 0, count);
        pool.release(buf);
        buf = newbuf;
    }

}

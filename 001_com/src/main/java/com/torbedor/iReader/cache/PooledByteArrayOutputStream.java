/*
 * A ByteArrayOutputStream whose backing array is borrowed from a ByteArrayPool. The array is
 * handed back when the stream grows, closes or is finalized. Every write first calls
 * ensureCapacity, which swaps in a larger pooled array when needed.
 */
package com.torbedor.iReader.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import app.volley.ByteArrayPool;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    private static final int DEFAULT_CAPACITY = 256;

    private final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool pool) {
        this(pool, DEFAULT_CAPACITY);
    }

    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // Capacity is at least 256, so a request for 64 asks the pool for 256.
        this.buf = this.pool.obtain(Math.max(size, DEFAULT_CAPACITY));
    }

    private void ensureCapacity(int extra) {
        if(count + extra<=this.buf.length){
            return;
        }
        // Growth asks for twice the needed size. With count 200 and a 256-byte buf, a 100-byte
        // write needs 300, so 600 bytes are requested; the old array is copied and then released.
        byte[] newBuf = pool.obtain((count + extra) * 2);
        System.arraycopy(buf,0,newBuf,0,count);
        pool.release(this.buf);
        this.buf = newBuf;


    }

    @Override
    public void close() throws IOException {
        this.pool.release(this.buf);
        // The buffer goes back to the pool, so the stream must not be written after close.
        this.buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        this.pool.release(this.buf);
    }

    @Override
    public synchronized void write(byte buffer[], int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}

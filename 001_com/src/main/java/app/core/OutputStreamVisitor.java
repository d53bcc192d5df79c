/*
 * Turns listener callbacks into bytes. Named and pair events become records tagged 1 and 2 on out,
 * while dispatchers made by createDispatcher write their records into the in-memory buffer
 * instead. The count from the latest forwardEvent is kept in lastValue and appended by dispatchers
 * to their type-1 records. I/O failures are rethrown unchecked.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class OutputStreamVisitor extends ChainedListener {
    public final OutputStream out;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Shared with every BufferDispatcher: it holds the count from the most recent forwardEvent, or
     * 0 before any.
     */
    public int lastValue = 0;

    public OutputStreamVisitor(final OutputStream out) {
        super(null);
        this.out = out;
    }

    @Override
    public void forwardBatch(final int mode, final int flags, final ByteArrayKey[] keys, final int batchCount, final long seed) {

    }

    @Override
    public void forwardEvent(final String type, final int count, final long events) {
        try {
            this.lastValue = count;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void forwardBytes(final int event, final int index, final long bytes, final byte[] hashes) {
        try {
            // Only event 44 produces output, as a single byte; all other events are dropped.
            if (event == 44) {
                this.out.write(event);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void forwardQuad(final ByteArrayKey a, final ByteArrayKey b, final ByteArrayKey c, final ByteArrayKey d,
                               final int count, final int first, final int second, final long bytes) {

    }

    @Override
    public void forwardNamed(final ByteArrayKey event, final String index, final int keys, final long hashes) {
        try {
            // Record layout: tag byte 1, the low 32 bits of hashes via StreamUtil.writeInt, the
            // raw key bytes, then the UTF-8 bytes of index with no length prefix or terminator.
            out.write(1);
            StreamUtil.writeInt(out, (int) hashes);
            this.out.write(event.key);
            byte[] bytes = index.getBytes(Charset.forName("UTF-8"));
            this.out.write(bytes, 0, bytes.length);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void forwardPair(final int event, final ByteArrayKey keys, final int index, final ByteArrayKey hashes,
                               final int flags, final long count) {
        try {
            // Tag byte 2, then the two key arrays back to back; event, index, flags and count are
            // not written.
            out.write(2);
            out.write(keys.key);
            out.write(hashes.key);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void flush() {
        try {
            out.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An inner, non-static class, so each instance writes into its outer object's buffer and reads
     * its lastValue.
     */
    public class BufferDispatcher extends Dispatcher {
        public final int index;

        /**
         * Only the first argument is kept; the other two are accepted and dropped.
         */
        public BufferDispatcher(final int index, final int index3, final long index4) {
            super(null);
            this.index = index;
        }

        @Override
        public void dispatch(final int event, final ByteArrayKey count) {
            try {
                // write(int) keeps only the low 8 bits of event. For event 1, lastValue is read at
                // dispatch time, so it reflects the forwardEvent calls made before this dispatch.
                buffer.write(event);
                buffer.write(count.key);
                if (event == 1) {
                    StreamUtil.appendInt(buffer, lastValue);
                }
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Dispatcher createDispatcher(final int events, final int index, final long bytes) {
        try {
            return new BufferDispatcher(events, index, bytes);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}

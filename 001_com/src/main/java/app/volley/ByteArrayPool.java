/*
 * Pools byte arrays for reuse, with a cap on the total bytes held. Each pooled buffer sits in two
 * lists: insertionOrder, oldest first, is used for eviction, and sortedBySize, in ascending
 * length, is used for lookup. obtain hands out the smallest buffer that is long enough, which may
 * be longer than asked for, or else allocates a new one. release adds a buffer to both lists and
 * then evicts from the oldest end. For example, with maxSize 100 and buffers of 60 then 30 held,
 * releasing 40 brings the total to 130, and evicting the 60 leaves 70.
 */
package app.volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool {
    public final static Comparator<byte[]> sizeComparator = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            // Array lengths are never negative, so the subtraction cannot overflow.
            return lhs.length - rhs.length;
        }
    };

    public List<byte[]> insertionOrder = new LinkedList<byte[]>();

    public List<byte[]> sortedBySize = new ArrayList<byte[]>(BUF_COUNT);

    public final int maxSize;

    private final static int BUF_COUNT = 64;

    public int totalSize = 0;

    public ByteArrayPool(int maxSize) {
        this.maxSize = maxSize;
    }

    private synchronized void evict() {
        while (totalSize > maxSize) {
            byte[] buffer = insertionOrder.remove(0);
            sortedBySize.remove(buffer);
            totalSize -= buffer.length;
        }
    }

    public synchronized byte[] obtain(int minLen) {
        for (int i = 0; i < sortedBySize.size(); ++i) {
            byte[] buffer = sortedBySize.get(i);
            if (buffer.length >= minLen) {
                // Found buffer to reuse
                totalSize -= buffer.length;
                sortedBySize.remove(i);
                // TODO: Should use hashtable
                insertionOrder.remove(buffer);
                return buffer;
            }
        }
        return new byte[minLen];
    }

    public synchronized void release(byte[] buffer) {
        // Buffers longer than maxSize are never pooled.
        if (buffer == null || buffer.length > maxSize) {
            return;
        }

        insertionOrder.add(buffer);

        int pos = Collections.binarySearch(sortedBySize, buffer, sizeComparator);
        if (pos < 0) {
            // A missing length yields minus the insertion point minus one; for example, -3 gives
            // index 2. A found index holds an equal length, and inserting there keeps the list
            // sorted.
            pos = -pos - 1;
        }
        sortedBySize.add(pos, buffer);
        totalSize += buffer.length;
        evict();
    }
}

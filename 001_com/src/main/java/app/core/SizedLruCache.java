/*
 * Size-bounded cache kept in access order: the third LinkedHashMap argument, true, moves each read
 * or write to the tail, so iteration starts at the least recently used entry. Subclasses define
 * sizeOf. put adds the new item's size and subtracts any replaced value's size, then evictTo
 * removes entries from the head until the total fits, calling onEntryEvicted for each. clearMemory
 * empties the cache and calls onTrimmed instead of the per-entry callback.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SizedLruCache<T, Y> {
    private final LinkedHashMap<T, Y> map = new LinkedHashMap(100, 0.75f, true);
    private int size = 0;
    private final int initialMaxSize;
    private int currentMaxSize;

    public SizedLruCache(int size) {
        this.initialMaxSize = size;
        this.currentMaxSize = size;
    }

    private void trimToCurrentSize() {
        evictTo(currentMaxSize, false);
    }

    public synchronized Y get(T key) {
        return this.map.get(key);
    }

    public synchronized void onTrimmed() {
    }

    public void clearMemory() {
        evictTo(0, true);
    }

    public synchronized Y put(T key, Y item) {
        // An item at least as large as the whole limit is never stored: it goes straight to
        // onEntryEvicted, null is returned, and any value already held for the key stays.
        if (sizeOf(item) >= this.currentMaxSize) {
            onEntryEvicted(key, item);
            return null;
        }
        Y result = this.map.put(key, item);
        if (item != null) {
            this.size += sizeOf(item);
        }
        if (result != null) {
            this.size -= sizeOf(result);
        }
        trimToCurrentSize();
        return result;
    }

    public synchronized Y remove(T key) {
        Y value = this.map.remove(key);
        if (value != null) {
            this.size -= sizeOf(value);
        }
        return value;
    }

    public synchronized void evictTo(int targetSize, boolean isClear) {
        while (this.size > targetSize && this.map.entrySet().iterator().hasNext()) {
            // Despite its name, this is the head entry, the least recently used one.
            Map.Entry<T, Y> last = (Map.Entry) this.map.entrySet().iterator().next();
            Y toRemove = last.getValue();
            this.size -= sizeOf(toRemove);
            T key = last.getKey();
            this.map.remove(key);
            if (!isClear) {
                onEntryEvicted(key, toRemove);
            }
        }
        if (isClear) {
            onTrimmed();
        }
    }

    public void onEntryEvicted(T key, Y value) {
    }

    public synchronized int getCurrentSize() {
        return this.size;
    }

    public synchronized int getMaxSize() {
        return this.currentMaxSize;
    }

    public synchronized boolean contains(T key) {
        return this.map.containsKey(key);
    }

    public synchronized void setSizeMultiplier(float multiplier) {
        if (multiplier < 0.0f) {
            throw new IllegalArgumentException("Multiplier 必须大于或等于0");
        }
        // The limit is always scaled from the initial size. For example, an initial 100 with
        // multiplier 0.5 gives 50 and evicts down to it, and 0 evicts every entry.
        this.currentMaxSize = Math.round(((float) this.initialMaxSize) * multiplier);
        trimToCurrentSize();
    }

    public abstract int sizeOf(Y y);
}

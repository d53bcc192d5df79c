/*
 * Holds one shared map from integer keys to boolean flags, reached through a lazily created single
 * instance.
 */
package app.core;

import androidx.collection.ArrayMap;

public class FlagStore {
    private static FlagStore instance;
    private ArrayMap<Integer, Boolean> flags = new ArrayMap<>();
    private FlagStore() {
    }
    public static FlagStore getInstance() {
        if (instance == null) {
            synchronized (FlagStore.class) {
                if (instance == null) {
                    instance = new FlagStore();
                    return instance;
                }
            }
        }
        return instance;
    }

    public boolean hasFlag(int key) {
        return flags.containsKey(key);
    }

    public void updateFlag(int key, boolean flag) {
        // A false value is stored only when the key already exists, so updateFlag(k, false) on a
        // new key leaves it absent and hasFlag(k) stays false.
        if (flag || flags.containsKey(key)) {
            flags.put(key, flag);
        }
    }

    public boolean getFlag(int key) {
        // Check hasFlag first: an absent key yields null, and unboxing it throws.
        return flags.get(key);
    }

    public void clear() {
        flags.clear();
    }

    public void setFlag(int key, boolean flag) {
        if (flags.containsKey(key)) {
            flags.remove(key);
        }
        flags.put(key, flag);
    }
}

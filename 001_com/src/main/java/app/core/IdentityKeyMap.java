/*
 * Makes a map whose keys are placed and matched by object identity, using System.identityHashCode
 * for placement and == for comparison.
 */
package app.core;

import com.esotericsoftware.kryo.util.a;

public class IdentityKeyMap<K> extends a<K> {
    public IdentityKeyMap() {
    }

    public IdentityKeyMap(int initialCapacity) {
        super(initialCapacity);
    }

    public IdentityKeyMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public IdentityKeyMap(IdentityKeyMap<K> map) {
        super(map);
    }

    @Override
    public int hashCode() {
        // Starts from search and adds identityHashCode plus the int stored beside each occupied
        // slot, so the total does not depend on slot order.
        int h = this.search;
        K[] keyTable = this.judian;
        int[] valueTable = this.cihai;
        int n = keyTable.length;
        for (int i = 0; i < n; i++) {
            K key = keyTable[i];
            if (key != null) {
                h += System.identityHashCode(key) + valueTable[i];
            }
        }
        return h;
    }

    @Override
    public int r(K key) {
        // Multiplies the identity hash by a fixed 64-bit constant and keeps the high bits through
        // the unsigned shift by c, which gives the first slot to probe.
        return (int) ((((long) System.identityHashCode(key)) * -7046029254386353131L) >>> this.c);
    }

    /**
     * Probes linearly from r(key), wrapping with d, until it finds the same reference and returns
     * its index, or finds an empty slot i and returns -i-1 (slot 3 gives -4).
     */
    @Override
    public int p(K key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null.");
        }
        K[] keyTable = this.judian;
        int i = r(key);
        while (true) {
            K other = keyTable[i];
            if (other == null) {
                return (-i) - 1;
            }
            if (other == key) {
                return i;
            }
            i = (i + 1) & this.d;
        }
    }
}

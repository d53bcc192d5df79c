/*
 * Map variant keyed by reference identity: keys are hashed with System.identityHashCode and
 * compared with ==, so two equal but distinct objects are separate keys.
 */
package app.core;

public class IdentityMap<K,V> extends com.esotericsoftware.kryo.util.b<K, V> {
    public IdentityMap() {
    }

    public IdentityMap(int initialCapacity) {
        super(initialCapacity);
    }

    public IdentityMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public IdentityMap(IdentityMap<K, V> map) {
        super(map);
    }

    @Override
    public int t(K key) {
        // Bucket index: the identity hash times a fixed 64-bit constant, shifted right without
        // sign by this.c and cast to int.
        return (int) (System.identityHashCode(key) * -7046029254386353131L >>> this.c);
    }

    /**
     * Linear probing from t(key), stepping by one and anding with this.d. It returns the slot
     * index on an identity match, or -(slot + 1) at the first empty slot, so an empty slot 5 gives
     * -6. Null keys throw IllegalArgumentException.
     */
    @Override
    public int q(K key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null.");
        } else {
            K[] keyTable = this.judian;
            int hashCode = t(key);

            while(true) {
                K other = keyTable[hashCode];
                if (other == null) {
                    return -(hashCode + 1);
                }

                if (other == key) {
                    return hashCode;
                }

                hashCode = hashCode + 1 & this.d;
            }
        }
    }

    /**
     * Sums this.search, each key's identity hash and each non-null value's hashCode. Because the
     * parts are added, the result does not depend on slot order.
     */
    @Override
    public int hashCode() {
        int h = this.search;
        K[] k = this.judian;
        V[] v = this.cihai;
        int i = 0;

        for(int n = k.length; i < n; ++i) {
            K key = k[i];
            if (key != null) {
                h += System.identityHashCode(key);
                V value = v[i];
                if (value != null) {
                    h += value.hashCode();
                }
            }
        }

        return h;
    }

}

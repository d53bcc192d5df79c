// Stand-in for Kryo's ObjectMap under its shrunk name (com.esotericsoftware.kryo.util.b): open-addressing hash table with linear probing (the parts the code uses).
package com.esotericsoftware.kryo.util;

@SuppressWarnings("unchecked")
public class b<K, V> {
    /** Number of entries. */
    public int search;
    public K[] judian;
    public V[] cihai;
    /** 64 minus log2 of the table size, for Fibonacci hashing. */
    public int c;
    /** Table size minus one. */
    public int d;
    private final float loadFactor;

    public b() {
        this(51, 0.8f);
    }

    public b(int initialCapacity) {
        this(initialCapacity, 0.8f);
    }

    public b(int initialCapacity, float loadFactor) {
        if (loadFactor <= 0f || loadFactor >= 1f) {
            throw new IllegalArgumentException("loadFactor must be > 0 and < 1: " + loadFactor);
        }
        this.loadFactor = loadFactor;
        allocate(tableSize(initialCapacity, loadFactor));
    }

    public b(b<? extends K, ? extends V> map) {
        this((int) (map.judian.length * map.loadFactor), map.loadFactor);
        System.arraycopy(map.judian, 0, judian, 0, map.judian.length);
        System.arraycopy(map.cihai, 0, cihai, 0, map.cihai.length);
        search = map.search;
    }

    static int tableSize(int capacity, float loadFactor) {
        int size = Integer.highestOneBit(Math.max(2, (int) Math.ceil(capacity / loadFactor)) - 1) << 1;
        if (size > 1 << 30) {
            throw new IllegalArgumentException("The required capacity is too large: " + capacity);
        }
        return size;
    }

    private void allocate(int size) {
        d = size - 1;
        c = Long.numberOfLeadingZeros(d);
        judian = (K[]) new Object[size];
        cihai = (V[]) new Object[size];
    }

    /** The table slot where key starts its probe. */
    public int t(K key) {
        return (int) (key.hashCode() * 0x9E3779B97F4A7C15L >>> c);
    }

    /** The slot of key, or -(slot + 1) of the empty slot where it would go. */
    public int q(K key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null.");
        }
        for (int i = t(key); ; i = (i + 1) & d) {
            K other = judian[i];
            if (other == null) {
                return -(i + 1);
            }
            if (other.equals(key)) {
                return i;
            }
        }
    }
}

// Stand-in for Kryo's ObjectIntMap under its shrunk name (com.esotericsoftware.kryo.util.a): open-addressing object-to-int table (the parts the code uses).
package com.esotericsoftware.kryo.util;

@SuppressWarnings("unchecked")
public class a<K> {
    /** Number of entries. */
    public int search;
    public K[] judian;
    public int[] cihai;
    /** 64 minus log2 of the table size, for Fibonacci hashing. */
    public int c;
    /** Table size minus one. */
    public int d;
    private final float loadFactor;

    public a() {
        this(51, 0.8f);
    }

    public a(int initialCapacity) {
        this(initialCapacity, 0.8f);
    }

    public a(int initialCapacity, float loadFactor) {
        if (loadFactor <= 0f || loadFactor >= 1f) {
            throw new IllegalArgumentException("loadFactor must be > 0 and < 1: " + loadFactor);
        }
        this.loadFactor = loadFactor;
        allocate(b.tableSize(initialCapacity, loadFactor));
    }

    public a(a<? extends K> map) {
        this((int) (map.judian.length * map.loadFactor), map.loadFactor);
        System.arraycopy(map.judian, 0, judian, 0, map.judian.length);
        System.arraycopy(map.cihai, 0, cihai, 0, map.cihai.length);
        search = map.search;
    }

    private void allocate(int size) {
        d = size - 1;
        c = Long.numberOfLeadingZeros(d);
        judian = (K[]) new Object[size];
        cihai = new int[size];
    }

    /** The table slot where key starts its probe. */
    public int r(K key) {
        return (int) (key.hashCode() * 0x9E3779B97F4A7C15L >>> c);
    }

    /** The slot of key, or -(slot + 1) of the empty slot where it would go. */
    public int p(K key) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null.");
        }
        for (int i = r(key); ; i = (i + 1) & d) {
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

package app.core;

public class CacheEntry3 {
    public String key;
    public byte[] data;
    public int flags;
    public long expiryTime;
    public long lastModified;

    public CacheEntry3() {
    }

    /**
     * Leaves flags and both times at zero.
     */
    public CacheEntry3(String str, byte[] bytes) {
        key = str;
        data = bytes;
    }
}

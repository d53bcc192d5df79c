/*
 * Mutable record pairing a string key with bytes, plus flag and time fields.
 */
package app.core;

public class ByteCacheEntry {
    public String key;
    public byte[] data;
    public int flags;
    public long expiryTime;
    public long lastModified;

    public ByteCacheEntry() {
    }

    public ByteCacheEntry(String str, byte[] bytes) {
        key = str;
        data = bytes;
    }
}

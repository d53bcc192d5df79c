/*
 * Pairs a string key with an integer version and prints them as a small JSON-style object.
 */
package app.core;

public class KeyVersion {
    public String key;
    public int version;

    public KeyVersion(String key, int version) {

        this.key = key;
        this.version = version;
    }

    @Override
    public String toString() {
        // The key is placed between quotes as it is; key abc with version 3 prints
        // {"key":"abc","version":3}.
        return "{" +
                "\"key\":" + "\"" + key + "\"" +
                ",\"version\":" + version +
                '}';
    }
}

package app.core;

/**
 * Plain holder; until set, key is null and value is 0.
 */
public class KeyValueItem {
    public String key;
    public int value;
}

package app.core;

/**
 * Plain holder; until set, type is 0 and content is null.
 */
public class KeyValueItem {
    public int type;
    public String content;
}

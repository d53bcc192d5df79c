package app.core;

/**
 * One push subscription tag: its key (t1..t6) and value.
 */
public class SubscribeInfo {
    public String key;
    public String value;
}

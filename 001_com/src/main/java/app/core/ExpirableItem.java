/*
 * Contract for a named item with a long time value that can be reset.
 */
package app.core;

public interface ExpirableItem {
    long getTime();
    String getName();

    void setTime(long value);
}

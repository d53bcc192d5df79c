/*
 * Read-only contract for objects exposing a string key and value.
 */
package app.core;

public interface KeyValuePair {
    String getKey();

    String getValue();
}

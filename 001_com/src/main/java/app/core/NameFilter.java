/*
 * Single-method contract that takes a phone string and an int type and returns a boolean.
 */
package app.core;

public interface NameFilter {
    boolean requestPcode(String phone, int type);
}

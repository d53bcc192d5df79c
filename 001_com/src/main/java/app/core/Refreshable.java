package app.core;

/**
 * Single-method contract with no arguments or result.
 */
public interface Refreshable {
    void refresh();
}

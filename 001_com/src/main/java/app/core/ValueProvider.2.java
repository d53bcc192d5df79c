package app.core;

/**
 * Supplies one int on demand. Its meaning is set by each caller.
 */
public interface ValueProvider {
    int getValue();
}

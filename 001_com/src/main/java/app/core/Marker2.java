package app.core;

/**
 * Marker interface with no methods.
 */
public interface Marker2 {
}

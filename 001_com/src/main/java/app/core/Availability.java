/*
 * Single-method contract reporting whether something is currently available.
 */
package app.core;

public interface Availability {
    boolean isAvailable();
}

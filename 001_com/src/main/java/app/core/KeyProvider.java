/*
 * Supplies a string key through a single getter that implementers provide.
 */
package app.core;

public interface KeyProvider {
    String getKey();
}

/*
 * Empty abstract base with no members or behavior of its own.
 */
package app.core;

public abstract class PlaceholderBase {
}

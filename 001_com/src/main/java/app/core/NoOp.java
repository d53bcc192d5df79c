/*
 * A final class with no fields, methods or declared constructor.
 */
package app.core;

public final class NoOp {
}

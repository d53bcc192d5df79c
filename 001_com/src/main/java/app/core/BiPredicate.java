/*
 * Generic two-argument boolean test over independent types A and B.
 */
package app.core;

public interface BiPredicate<A, B> {
    boolean test(A a, B b);
}

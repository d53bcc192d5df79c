/*
 * Empty utility holder; its private constructor blocks instantiation.
 */
package app.core;

public final class AdUtil {

    private AdUtil() {
        // prevent instantiation
    }
}

/*
 * Holds the URL scheme that ApmInitTask puts before ApiConfig.host.
 */
package app.core;

public class ApmUrlScheme {

    /**
     * Mutable static, read each time ApmInitTask builds its URIs.
     */
    public static String scheme = "https://";
}

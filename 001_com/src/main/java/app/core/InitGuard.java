/*
 * Sets a static flag on the first init call; every later call returns early.
 */
package app.core;

public class InitGuard {
    private static boolean initialized;

    public static void init() {
        if (initialized) return;
        initialized = true;

    }
}

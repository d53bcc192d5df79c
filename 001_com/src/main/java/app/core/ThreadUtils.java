/*
 * Holds a single static run method whose body is empty.
 */
package app.core;

public class ThreadUtils {
    public static void run() {
    }
}

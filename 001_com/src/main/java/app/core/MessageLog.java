package app.core;

/**
 * Logging hooks that do nothing.
 */
public class MessageLog {
    /**
     * The argument is ignored, so any cost of building the message brings no output.
     */
    public static void logMessage(String message) {
    }

    public static void clear() {
    }
}

package app.core;

/** Whether the built-in books have been put on the shelf in this run (cleared when their list is reloaded). */
public class InternalBookState {
    private static volatile boolean inserted;

    public static boolean isInserted() {
        return inserted;
    }

    public static void setInserted(boolean value) {
        inserted = value;
    }
}

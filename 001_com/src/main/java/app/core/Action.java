package app.core;

/**
 * Takes no arguments and returns nothing; results come only through side effects.
 */
public interface Action {
    /**
     * Performs the action.
     */
    void run();
}

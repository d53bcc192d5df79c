package app.core;

/**
 * Single-method contract with no arguments or result.
 */
public interface Refreshable {
    void refresh();

    /** The same refresh under the name a reader screen overrides; it then answers refresh() with it. */
    default void onRefresh() {
        refresh();
    }
}

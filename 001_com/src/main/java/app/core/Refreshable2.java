package app.core;

/**
 * Single callback asking the implementer to refresh.
 */
public interface Refreshable2 {

    void refresh();

}

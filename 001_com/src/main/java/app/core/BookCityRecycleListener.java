/*
 * Declares a single no-argument refresh callback.
 */
package app.core;

public interface BookCityRecycleListener {

    void refresh();

}

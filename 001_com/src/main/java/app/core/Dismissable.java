package app.core;

/**
 * A request that can be superseded by a newer one: markActive makes it the latest, and isActive
 * tells whether it still is (results of a superseded request are dropped).
 */
public interface Dismissable {

    void markActive();

    boolean isActive();

}

/*
 * Contract for objects that do their work when tick is called.
 */
package app.duration;

public interface Ticker {
    void tick();
}

/*
 * Exposes dispatch(), which takes an integer priority and a DispatchTask.
 */
package app.core;

public class Dispatcher {
    public Dispatcher(Dispatcher dispatcher) {}

    public void dispatch(int priority, DispatchTask task) {
        throw null;
    }
}

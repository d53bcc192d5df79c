/*
 * Delivers a single outcome, loaded or error, to the registered TaskListeners, and only the first
 * dispatch does so. checkAndSetDone flips done under the object's lock, so later dispatches find
 * it set and return. drainListeners then copies and empties the list under the list's own lock,
 * and the listeners are called outside both locks.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotifierGroup {
    public boolean done = false;
    public ArrayList<TaskListener> listeners = new ArrayList();

    public void dispatchLoaded(ErrorEvent errorEvent) {
        if (!checkAndSetDone()) {
            Iterator it = ((ArrayList) drainListeners()).iterator();
            while (it.hasNext()) {
                ((TaskListener) it.next()).onLoaded(errorEvent);
            }
        }
    }

    public boolean isDone() {
        boolean result;
        synchronized (this) {
            result = this.done;
        }
        return result;
    }

    public final List<TaskListener> drainListeners() {
        List<TaskListener> copyOfListeners;
        synchronized (this.listeners) {
            copyOfListeners = new ArrayList<>(this.listeners);
            this.listeners.clear();
        }
        return copyOfListeners;
    }

    /**
     * Returns the earlier done value: false for the first caller, which also sets done, and true
     * for each later caller.
     */
    public final boolean checkAndSetDone() {
        synchronized (this) {
            // isDone locks this again, which works because Java monitors are reentrant.
            boolean isDone = isDone();
            if (isDone) {
                return isDone;
            }
            this.done = true;
            return isDone;
        }
    }

    public void dispatchError(ErrorEvent errorEvent) {
        if (!checkAndSetDone()) {
            Iterator it = ((ArrayList) drainListeners()).iterator();
            while (it.hasNext()) {
                ((TaskListener) it.next()).onError(errorEvent);
            }
        }
    }
}

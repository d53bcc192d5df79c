/*
 * Wraps a PushConnectionListener and forwards each callback to it. Any Throwable the wrapped
 * listener throws is caught and discarded without logging, so a failing listener never reaches the
 * code that fired the event.
 */
package app.core;

import java.util.List;
import java.util.Set;

public class SafeListener implements PushConnectionListener {
    /**
     * Never null-checked; with a null listener each forwarded call raises a NullPointerException
     * that is swallowed.
     */
    private PushConnectionListener listener;

    public SafeListener(PushConnectionListener l) {
        this.listener = l;
    }

    @Override
    public void onStart() {
        try {
            this.listener.onStart();
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        try {
            this.listener.onStop();
        } catch (Throwable th) {
        }
    }

    @Override
    public void onItemUpdated(MessageInfo mi) {
        try {
            this.listener.onItemUpdated(mi);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onTagsChanged(Set<String> tags) {
        try {
            this.listener.onTagsChanged(tags);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onActive() {
        try {
            this.listener.onActive();
        } catch (Throwable th) {
        }
    }

    @Override
    public void onMessages(List<MessageInfo> mis) {
        try {
            this.listener.onMessages(mis);
        } catch (Throwable th) {
        }
    }
}

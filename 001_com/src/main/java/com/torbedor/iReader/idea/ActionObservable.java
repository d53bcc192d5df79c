/*
 * Keeps receivers through weak references, each paired with its own IntentFilter. It delivers
 * Intents to receivers whose filter holds the intent's action by calling onReceive directly, on
 * the sender's thread, with a null Context. Every method that reads or changes mObservers holds
 * the map's lock, so delivery runs while the lock is held. Ordered delivery sorts matching
 * receivers by their filter priority and stops at the first one that calls abortBroadcastImp.
 */
package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ActionObservable {
    /**
     * The keys are weak, so registration does not keep a receiver alive. Entries whose receiver
     * was collected stay in the map until an unregister call clears them.
     */
    public final ArrayMap<WeakReference<ActionReceiver>, IntentFilter> mObservers = new ArrayMap();

    /**
     * Compares by identity, not equals. Callers hold the map lock.
     */
    private boolean containsReceiver(ActionReceiver actionReceiver) {
        Iterator iterator = this.mObservers.keySet().iterator();
        while (iterator.hasNext()) {
            WeakReference weakReference = (WeakReference) iterator.next();
            if (weakReference != null && weakReference.get() == actionReceiver) {
                return true;
            }
        }
        return false;
    }

    public void registerBroadcastReceiver(ActionReceiver actionReceiver, IntentFilter intentFilter) {
        // Both checks share one error, so a null filter is also reported as a null observer.
        if (actionReceiver != null && intentFilter != null) {
            ArrayMap arrayMap = this.mObservers;
            synchronized (arrayMap) {
                if (!this.containsReceiver(actionReceiver)) {
                    this.mObservers.put(new WeakReference<ActionReceiver>(actionReceiver), intentFilter);
                } else {
                    // Each receiver holds at most one filter; to change it, unregister first and
                    // then register again.
                    throw new IllegalStateException("Observer " + actionReceiver + " is already registered.");
                }
            }
            return;
        }
        throw new IllegalArgumentException("The observer is null.");
    }

    public void sendBroadcast(Intent intent) {
        if (intent != null) {
            ArrayMap arrayMap = this.mObservers;
            synchronized (arrayMap) {
                Iterator iterator = this.mObservers.keySet().iterator();
                while (iterator.hasNext()) {
                    WeakReference weakReference = (WeakReference) iterator.next();
                    // Receivers get a null Context and run synchronously under the map lock, one
                    // after another, in map iteration order.
                    if (weakReference != null && weakReference.get() != null && this.mObservers.get(weakReference).hasAction(intent.getAction()) && weakReference.get() != null) {
                        ((ActionReceiver) weakReference.get()).onReceive(null, intent);
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException(" intent \u4e0d\u80fd\u4e3anull");
    }

    public boolean sendOrderedBroadcast(Intent intent) {
        if (intent != null) {
            ArrayMap arrayMap = this.mObservers;
            synchronized (arrayMap) {
                IntentFilter intentFilter;
                WeakReference weakReference;
                Iterator iterator = this.mObservers.keySet().iterator();
                // Strong references gathered here keep the matching receivers reachable between
                // sorting and delivery.
                ArrayList<ActionReceiver> receivers = new ArrayList<ActionReceiver>();
                while (iterator.hasNext()) {
                    weakReference = (WeakReference) iterator.next();
                    if (weakReference == null || weakReference.get() == null || (intentFilter = this.mObservers.get(weakReference)) == null || !intentFilter.hasAction(intent.getAction())) continue;
                    // The priority is copied from the filter on every ordered send, so compareTo
                    // always sees the filter's current priority.
                    ActionReceiver.setPriority((ActionReceiver) weakReference.get(), intentFilter.getPriority());
                    receivers.add((ActionReceiver) weakReference.get());
                }
                // Highest priority first; receivers sharing a priority are all kept
                Collections.sort(receivers);
                for (ActionReceiver actionReceiver : receivers) {
                    actionReceiver.abortBroadcast = false;
                    actionReceiver.onReceive(null, intent);
                    // The abort flag is cleared before each delivery, so only an abort made
                    // during this broadcast stops it.
                    if (actionReceiver.getAbortBroadcastImp()) {
                        // Receivers after the one that aborted are not called.
                        return true;
                    }
                }
                return false;
            }
        }
        throw new IllegalArgumentException(" intent \u4e0d\u80fd\u4e3anull");
    }

    public void unregisterAll() {
        ArrayMap arrayMap = this.mObservers;
        synchronized (arrayMap) {
            this.mObservers.clear();
            return;
        }
    }

    public void unregisterBroadcastReceiver(ActionReceiver actionReceiver) {
        if (actionReceiver != null) {
            ArrayMap arrayMap = this.mObservers;
            synchronized (arrayMap) {
                Iterator iterator = this.mObservers.keySet().iterator();
                while (iterator.hasNext()) {
                    WeakReference weakReference = (WeakReference) iterator.next();
                    // Besides the given receiver, this also removes entries whose referent was
                    // collected. Apart from unregisterAll, this is the only place such entries
                    // leave the map.
                    if (weakReference == null || weakReference.get() == null || weakReference.get() == actionReceiver) {
                        iterator.remove();
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("The observer is null.");
    }

    /**
     * Subclasses stop an ordered send by calling abortBroadcastImp. The sender reads that flag,
     * not BroadcastReceiver's own abort state.
     */
    public static abstract class ActionReceiver
            extends BroadcastReceiver
            implements Comparable<ActionReceiver> {
        private boolean abortBroadcast;
        private int priority;

        public static int setPriority(ActionReceiver actionReceiver, int n) {
            actionReceiver.priority = n;
            return n;
        }

        public void abortBroadcastImp() {
            this.abortBroadcast = true;
        }

        public boolean getAbortBroadcastImp() {
            return this.abortBroadcast;
        }

        @Override
        public int compareTo(ActionReceiver actionReceiver) {
            int n = this.priority;
            int n2 = actionReceiver.priority;
            if (n > n2) {
                return -1;
            }
            if (n == n2) {
                return 0;
            }
            return 1;
        }
    }

}

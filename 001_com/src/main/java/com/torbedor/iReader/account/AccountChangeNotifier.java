/*
 * Keeps one process-wide set of account-change listeners and sends them before-change and
 * after-change events. Listeners are held through weak references, so registering one does not
 * keep it alive; entries whose referent is gone are skipped when notifying and pruned by
 * removeListener. All writes to the list go through the single lock object. Each notify call
 * returns at once and posts the callbacks to the application's handler, where they run later while
 * holding that lock.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AccountChangeNotifier {

    private static AccountChangeNotifier INSTANCE = new AccountChangeNotifier();

    /**
     * Entries may hold cleared references, so hasListener, removeListener and both notify loops
     * check get() for null before using one.
     */
    private List<WeakReference<IAccountChangeCallback>> listeners = new ArrayList<WeakReference<IAccountChangeCallback>>();

    private Object lock = new Object();

    private AccountChangeNotifier() {
    }

    public static AccountChangeNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * These static accessors hand out the live list and lock; outside code that touches the list
     * should synchronize on the returned lock, as this class does.
     */
    public static List getListeners(AccountChangeNotifier accountChangeNotifier) {
        return accountChangeNotifier.listeners;
    }

    public static Object getLock(AccountChangeNotifier accountChangeNotifier) {
        return accountChangeNotifier.lock;
    }

    //清理监听者
    public void clearListeners() {
        synchronized (lock) {
            if (listeners != null) {
                listeners.clear();
            }
        }
    }

    /**
     * Matches by identity, not equals, and expects the caller to hold lock; addListener calls it
     * inside its synchronized block.
     */
    private boolean hasListener(IAccountChangeCallback listener) {
        for (WeakReference<IAccountChangeCallback> l : listeners) {
            if (l == null) {
                continue;
            }

            IAccountChangeCallback o = l.get();
            if (o != null && o == listener) {
                return true;
            }
        }

        return false;
    }

    public void addListener(IAccountChangeCallback listener) {
        if (listener == null) {
            return;
        }

        synchronized (lock) {
            // Adding the same object twice leaves one entry, because the duplicate check and the
            // add run under the same lock.
            if (!hasListener(listener)) {
                listeners.add(new WeakReference<IAccountChangeCallback>(listener));
            }
        }
    }

    public void removeListener(final IAccountChangeCallback listener) {
        if (listener == null) {
            return;
        }

        synchronized (lock) {
            // Walks backwards so removing index i does not shift entries not yet visited. For
            // example, [A, cleared, B] with listener A removes index 1, then index 0, leaving [B].
            // Any cleared reference it passes is dropped too.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference<IAccountChangeCallback> l = listeners.get(i);
                if (l == null || l.get() == null || l.get() == listener) {
                    listeners.remove(i);
                }
            }
        }
    }

    public void notifyBeforeAccountChange(final String oldUser, final String newUser) {
        // The emptiness check runs on the caller's thread without the lock; when the list is empty
        // nothing is posted, so no listener sees this change.
        if (listeners.size() == 0) {
            return;
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The lock is held during callbacks, and Java locks are reentrant. A listener that
                // adds or removes listeners from its callback modifies the live list, so the loop
                // walks a copy.
                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> l : new ArrayList<WeakReference<IAccountChangeCallback>>(listeners)) {
                        if (l == null || l.get() == null) {
                            continue;
                        }

                        l.get().onBeforeAccountChange(oldUser, newUser);
                    }
                }
            }
        });
    }

    public void notifyAfterAccountChange(final String oldUser, final String newUser) {
        if (listeners.size() == 0) {
            return;
        }
        // The switch-user flag is set only when at least one listener is registered, and before
        // the callbacks are posted.
        APP.setSwitchUser(true);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> l : new ArrayList<WeakReference<IAccountChangeCallback>>(listeners)) {
                        if (l == null || l.get() == null) {
                            continue;
                        }

                        l.get().onAfterAccountChange(oldUser, newUser);
                    }
                }
            }
        });
    }
}

package com.torbedor.iReader.task.serial;

import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.LinkedList;
import java.util.Objects;

import app.core.TaskCallback;

/**
 * Observer list with a pending flag. Notifications go out only after setPending, and only once per
 * setPending.
 */
public class SerialTask {
    public boolean pending = false;
    public LinkedList<TaskCallback> observers = new LinkedList<TaskCallback>();

    public boolean isPending() {
        return pending;
    }

    public void clearPending() {
        pending = false;
    }

    public void setPending() {
        pending = true;
    }

    public int getObserverCount() {
        return observers.size();
    }

    /**
     * Duplicates are ignored, so adding an existing observer again does not move it.
     */
    public void addObserverAtFront(TaskCallback observer) {
        Objects.requireNonNull(observer, "observer == null");
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.addFirst(observer);
            }
        }
    }

    public void appendObserver(TaskCallback observer) {
        Objects.requireNonNull(observer, "observer == null");
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.addLast(observer);
            }
        }
    }

    public void prependObserver(TaskCallback observer) {
        Objects.requireNonNull(observer, "observer == null");
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.addFirst(observer);
            }
        }
    }

    public synchronized void removeObserver(TaskCallback observer) {
        observers.remove(observer);
    }

    public synchronized void clearObservers() {
        observers.clear();
    }

    /**
     * Reports success as true and delivers on the main thread.
     */
    public void notifyObserversOnMain() {
        notifyObservers(true, null);
    }

    /**
     * Reports success as false. Like every notifyObservers call, it still delivers on the main
     * thread.
     */
    public void notifyObserversDefault() {
        notifyObservers(false, null);
    }

    public void notifyObservers(boolean success, final Object data) {
        dispatchNotify(success, data, true);
    }

    /**
     * Nothing is sent unless pending. The flag is cleared under the lock, so two concurrent calls
     * notify at most once per setPending.
     */
    public void dispatchNotify(final boolean success, final Object data, boolean useMainThread) {
        TaskCallback[] observersArray = null;

        synchronized (SerialTask.this) {
            if (isPending()) {
                clearPending();
                int N = observers.size();
                if (N == 0) {
                    return;
                } else {
                    // Observers are copied under the lock and called outside it, so a callback may
                    // add or remove observers without disturbing this loop.
                    observersArray = new TaskCallback[N];
                    observers.toArray(observersArray);
                }
            }
        }

        if (observersArray == null) {
            return;
        }

        for (final TaskCallback observer : observersArray) {
            // Off the main thread, each observer is posted separately to the UI thread. On the
            // main thread, or when useMainThread is false, observers run synchronously on the
            // caller's thread in list order.
            if (useMainThread && Looper.myLooper() != Looper.getMainLooper()) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (observer != null) {
                            observer.onResult(SerialTask.this, success, data);
                        }
                    }
                });
            } else {
                if (observer != null) {
                    observer.onResult(SerialTask.this, success, data);
                }
            }
        }
    }
}

package com.torbedor.iReader.ui.extension.pop.item;

import java.util.ArrayList;

/** Passes an event to every registered IWatched observer. */
public class Watcher implements IWatched {

    private static final Watcher INSTANCE = new Watcher();

    private final ArrayList<IWatched> mObservers = new ArrayList<IWatched>();

    public static Watcher getInstance() {
        return INSTANCE;
    }

    public synchronized void registerDataSetObserver(IWatched observer) {
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public synchronized void unregisterObserver(IWatched observer) {
        mObservers.remove(observer);
    }

    @Override
    public void notifyWatcher(final int what, final Object param) {
        ArrayList<IWatched> observers;
        synchronized (this) {
            observers = new ArrayList<IWatched>(mObservers);
        }
        for (IWatched observer : observers) {
            observer.notifyWatcher(what, param);
        }
    }
}

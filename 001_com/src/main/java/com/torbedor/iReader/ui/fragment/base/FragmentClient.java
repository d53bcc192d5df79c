package com.torbedor.iReader.ui.fragment.base;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Holds a hand-run fragment, or the state it saved when its view was torn down, so the page can
 * be built again with that state. Also caches classes loaded from plugins by name.
 */
public class FragmentClient {

    private static final HashMap<String, Class<?>> CLASS_CACHE = new HashMap<String, Class<?>>();

    private BaseFragment fragment;
    private Bundle saveState;

    public FragmentClient() {
    }

    public FragmentClient(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setfragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public Bundle getSaveState() {
        return saveState;
    }

    public void setSaveState(Bundle saveState) {
        this.saveState = saveState;
    }

    /** Keeps the fragment's current state as the state to build it with next time. */
    public void setInitialSavedState(BaseFragment fragment) {
        if (fragment == null) {
            return;
        }
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        saveState = state;
    }

    public static synchronized Class<?> getCacheClass(String name) {
        return CLASS_CACHE.get(name);
    }

    public static synchronized void putCacheClass(String name, Class<?> cls) {
        CLASS_CACHE.put(name, cls);
    }

    /** Drops the cached classes, e.g. when the plugins they came from are unloaded. */
    public static synchronized void clearCache() {
        CLASS_CACHE.clear();
    }
}

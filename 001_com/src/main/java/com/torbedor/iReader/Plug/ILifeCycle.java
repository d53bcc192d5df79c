package com.torbedor.iReader.Plug;

/**
 * Lifecycle calls a loaded plugin receives from the activity or fragment that hosts it; host is
 * that activity or fragment.
 */
public interface ILifeCycle {
    void onCreate(Object host);

    void onStart(Object host);

    void onResume(Object host);

    void onPause(Object host);

    void onStop(Object host);

    void onDestory(Object host);
}

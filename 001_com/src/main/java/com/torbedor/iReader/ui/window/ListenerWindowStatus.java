package com.torbedor.iReader.ui.window;

public interface ListenerWindowStatus {
    void onOpened(int windowId);

    void onClosed(int windowId);
}

package com.torbedor.iReader.ui.window;

public interface ListenerWindow {
    void onOpen(int key, AbsWindow currWindow);

    void onClose(int key, AbsWindow currWindow);
}

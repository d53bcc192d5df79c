package com.torbedor.iReader.ui.window;

public interface ListenerAutoScroll {
    void changeSpeed(int percentage);

    void changeScrollStatus(boolean stop);
}

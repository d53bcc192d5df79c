package com.torbedor.iReader.ui.extension.view.listener;

public interface ListenerTTSTimeout {
    void onChangeTTSTimeout(int timeout);
}

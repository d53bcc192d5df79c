package com.torbedor.iReader.ui.window;

public interface ListenerBright {
    void onChangeBright(float value);

    void onSwitchSys(boolean isAuto);

    void onSwitchNight(boolean isNight);
}

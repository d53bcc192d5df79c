package app.core;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

public interface TTSListener {
    void onTimeoutChanged(int statTime);

    void onExit();

    void onStatusChanged(TTSStatus ttsStatus);

    void onHideWindow();

    void onModeChanged(int type);

    void onShowWindow();

    void onStart();
}

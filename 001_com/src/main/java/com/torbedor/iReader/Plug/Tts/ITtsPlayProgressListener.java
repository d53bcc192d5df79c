package com.torbedor.iReader.Plug.Tts;

public interface ITtsPlayProgressListener {
    void onSpeakProgress(TTSContent content, float percent);
}

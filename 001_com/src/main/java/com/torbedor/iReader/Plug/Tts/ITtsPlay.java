package com.torbedor.iReader.Plug.Tts;

import java.util.List;

/** A read-aloud player: it speaks the pushed contents one after another. */
public interface ITtsPlay {
    void init(ITtsPlayListener listener);

    void setPlayProgressListener(ITtsPlayProgressListener listener);

    TTSStatus getStatus();

    void pushContent(List<TTSContent> contents);

    void play();

    void pause();

    void resume();

    void stop();

    void cancel(boolean clearContent);

    void nextSentence();

    void preSentence();

    void setSpeed(int speed);

    void setVoice(String voiceId);

    void setVolume(int volume);

    void setTTSMode(boolean online);

    int getSupplier();
}

package app.core;

import com.torbedor.iReader.voice.entity.ChapterBean;

public interface VoicePlayer {
    void stop();

    void pause();

    int getPlayState();

    void seekTo(int i, int i2, int i3);

    /**
     * Returns the ChapterBean of the task currently being played.
     */
    ChapterBean getCurPlayTasker();
}

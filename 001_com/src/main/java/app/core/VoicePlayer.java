/*
 * Voice playback control: play by book, chapter and type, pause, stop, and query state and the
 * current chapter.
 */
package app.core;

import com.torbedor.iReader.voice.entity.ChapterBean;

public interface VoicePlayer {
    void stop();

    void pause();

    int getPlayState();

    void play(int bookId, int chapterId, int type);

    ChapterBean getCurPlayTasker();
}

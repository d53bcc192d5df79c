package app.core;

import com.torbedor.iReader.voice.entity.ChapterBean;

public interface PlaybackListener {
    int getWeight();

    void setWeight(int value);

    void cancel(int code, int errorCode);

    void loadFeeTasker(ChapterBean chapter);

    void loadFeeTaskerFinish(ChapterBean chapter);

    void loadPlayTasker(int index, int size);

    void loadPlayTaskerFinish(ChapterBean chapter, String message);

    void onBufferingProgressChanged(ChapterBean chapter, int progress);

    void onCompletion(ChapterBean chapter);

    void onMediaError(int what, int extra, Exception error);

    void onMediaParepared(ChapterBean chapter, int duration);

    void onPlayPositionChanged(ChapterBean chapter, int position);

    void onPlayerStateChanged(ChapterBean chapter, String state, int error);
}

/*
 * Gives PlaybackListener implementers empty bodies for every playback, buffering, fee-loading and
 * error callback, so a subclass overrides only the events it handles. weight is the only state,
 * read and written through getWeight and setWeight.
 */
package app.core;

import com.torbedor.iReader.voice.entity.ChapterBean;

public abstract class PlayerListenerAdapter implements PlaybackListener {
    /**
     * Starts at 1; setWeight stores any int without a range check.
     */
    private int weight = 1;

    @Override
    public int getWeight() {
        return this.weight;
    }

    @Override
    public void setWeight(int value) {
        this.weight = value;
    }

    @Override
    public void cancel(int code, int errorCode) {
    }

    @Override
    public void loadFeeTasker(ChapterBean chapter) {
    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean chapter) {
    }

    @Override
    public void loadPlayTasker(int index, int size) {
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapter, String message) {
    }

    @Override
    public void onBufferingProgressChanged(ChapterBean chapter, int progress) {
    }

    @Override
    public void onCompletion(ChapterBean chapter) {
    }

    @Override
    public void onMediaError(int what, int extra, Exception error) {
    }

    @Override
    public void onMediaParepared(ChapterBean chapter, int duration) {
    }

    @Override
    public void onPlayPositionChanged(ChapterBean chapter, int position) {
    }

    @Override
    public void onPlayerStateChanged(ChapterBean chapter, String state, int error) {
    }
}

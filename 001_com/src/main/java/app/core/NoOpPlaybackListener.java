/*
 * Implements PlaybackListener with empty bodies, so an instance can be registered and ignore every
 * buffering, position, state, media, completion, task, fee and cancel callback.
 */
package app.core;

import com.torbedor.iReader.voice.entity.ChapterBean;

public class NoOpPlaybackListener implements PlaybackListener {
    public NoOpPlaybackListener() {

    }

    @Override
    public void onBufferingProgressChanged(ChapterBean chapterBean, int position) {

    }

    @Override
    public void onPlayPositionChanged(ChapterBean chapterBean, int position) {

    }

    /**
     * This is the only method that returns a value: it reports the largest int as its weight.
     */
    @Override
    public int getWeight() {
        return Integer.MAX_VALUE;
    }

    /**
     * The argument is ignored, so getWeight keeps returning Integer.MAX_VALUE.
     */
    @Override
    public void setWeight(int weight) {

    }

    @Override
    public void onPlayerStateChanged(ChapterBean chapterBean, String rtcPosition, int state) {

    }

    @Override
    public void onMediaParepared(ChapterBean chapterBean, int timeElapse) {

    }

    @Override
    public void onCompletion(ChapterBean chapterBean) {

    }

    @Override
    public void onMediaError(int what, int extra, Exception e) {

    }

    @Override
    public void loadPlayTasker(int id, int status) {

    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapterBean, String path) {

    }

    @Override
    public void loadFeeTasker(ChapterBean chapterBean) {

    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean chapterBean) {

    }

    @Override
    public void cancel(int buttonId, int entryPoint) {

    }
}

/*
 * Posted task that cancels playback for the book and chapter ids held by the given fee callback's
 * chapter, reading them when it runs.
 */
package com.torbedor.iReader.voice.media;

class FeeCallback$CancelPlaybackRunnable implements Runnable {
    private final FeeCallback feeCallback;

    public FeeCallback$CancelPlaybackRunnable(FeeCallback feeCallback) {
        this.feeCallback = feeCallback;
    }

    @Override
    public void run() {
        FeeCallback callback = feeCallback;
        VoicePlayManager.cancelPlayback(callback.manager, callback.chapter.mBookId, callback.chapter.mChapterId);
    }
}

/*
 * Posted task that cancels playback for the book and chapter the manager holds as current when the
 * task runs, not ids captured when it was posted.
 */
package com.torbedor.iReader.voice.media;

class TokenResponseListener$CancelPlaybackRunnable implements Runnable {
    private final TokenResponseListener listener;

    public TokenResponseListener$CancelPlaybackRunnable(TokenResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        VoicePlayManager manager = listener.manager;
        VoicePlayManager.cancelPlayback(manager, VoicePlayManager.getBookId(manager),
                VoicePlayManager.getChapterId(listener.manager));
    }
}

package com.torbedor.iReader.voice.media;

/** A player the audio focus manager pauses and resumes. */
public interface IFocusPlayer {
    boolean isPlaying();

    void start();

    void pause();

    void stop();
}

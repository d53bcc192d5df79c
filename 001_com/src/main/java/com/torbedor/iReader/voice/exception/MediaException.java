package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/** A playback failure whose message is shown to the user. */
public class MediaException extends Exception {
    private final AacError error;

    public MediaException(String message, AacError error) {
        super(message);
        this.error = error;
    }

    public AacError getError() {
        return error;
    }
}

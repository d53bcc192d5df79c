package com.torbedor.iReader.voice.exception;

import com.torbedor.aac.player.AacError;

/** A playback failure caused by the chapter's protection or a broken file. */
public class DrmException extends Exception {
    private final AacError error;

    public DrmException(String message, AacError error) {
        super(message);
        this.error = error;
    }

    public AacError getError() {
        return error;
    }
}

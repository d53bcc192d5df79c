package com.torbedor.aac.player;

import com.torbedor.iReader.JNI.engine.ZLError;

/** Why the player or its downloader stopped with an error. */
public class AacError {
    public final EnumError mErrorType;
    /** The core's error behind a protection failure, when there is one. */
    public ZLError mZLError;

    public AacError(EnumError type) {
        mErrorType = type;
    }

    @Override
    public String toString() {
        return String.valueOf(mErrorType);
    }
}

package com.torbedor.iReader.voice.down;

/** Download state of an audio chapter. */
public enum DownloadStatus {
    DEFAULT,
    WAIT,
    RUN,
    LOADING,
    STOP,
    FINISH,
    ERROR
}

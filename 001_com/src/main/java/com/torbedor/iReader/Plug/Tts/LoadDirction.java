package com.torbedor.iReader.Plug.Tts;

/** Where the player wants more text from; the ordinal is the core's TTS mode. */
public enum LoadDirction {
    next_here, next, pre
}

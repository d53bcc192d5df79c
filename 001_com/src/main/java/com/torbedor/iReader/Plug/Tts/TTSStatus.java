package com.torbedor.iReader.Plug.Tts;

public enum TTSStatus {
    Uninit, Stop, Play, Pause
}

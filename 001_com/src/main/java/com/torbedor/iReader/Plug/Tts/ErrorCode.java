package com.torbedor.iReader.Plug.Tts;

public enum ErrorCode {
    InitFailed, SpeakFailed, NoContent
}

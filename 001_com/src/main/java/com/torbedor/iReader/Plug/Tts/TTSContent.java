package com.torbedor.iReader.Plug.Tts;

/** A piece of text to read aloud with the place in the book it comes from. */
public class TTSContent {
    public Object mPos;
    public String mContent;

    public TTSContent(Object pos, String content) {
        mPos = pos;
        mContent = content;
    }
}

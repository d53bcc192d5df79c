package com.torbedor.iReader.JNI.ui;

/** Gives the core the DRM token of a book. */
public interface JNITokenLoader {
    byte[] loadToken(int bookId, int type);
}

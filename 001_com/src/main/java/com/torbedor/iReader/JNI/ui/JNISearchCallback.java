package com.torbedor.iReader.JNI.ui;

/** Told by the core as a text search starts, finds a hit and ends. */
public interface JNISearchCallback {
    void onSearchStart();

    void onFind(String start, String end, String summary);

    void onSearchEnd(boolean canceled);
}

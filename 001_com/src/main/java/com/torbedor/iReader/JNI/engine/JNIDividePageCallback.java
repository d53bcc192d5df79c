package com.torbedor.iReader.JNI.engine;

/** Told when the core starts, goes on with and ends dividing the book into pages. */
public interface JNIDividePageCallback {
    void onStart();

    void onChange(int status);

    void onEnd();
}

package com.torbedor.iReader.JNI;

import android.os.Handler;

/** Gives the core the handler its messages go to. */
public abstract class JNIHandler {
    public abstract Handler getHandler();
}

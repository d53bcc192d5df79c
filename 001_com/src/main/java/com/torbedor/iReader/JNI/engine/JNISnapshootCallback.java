package com.torbedor.iReader.JNI.engine;

public interface JNISnapshootCallback {
}

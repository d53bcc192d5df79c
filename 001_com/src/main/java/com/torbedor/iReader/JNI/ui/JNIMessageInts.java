package com.torbedor.iReader.JNI.ui;

public class JNIMessageInts {
    public int x;
    public int y;
}

package com.torbedor.iReader.JNI.ui;

/** Four float values carried by a core message. */
public class JNIMessageFloats {
    public float f1;
    public float f2;
    public float f3;
    public float f4;

    public JNIMessageFloats(float f1, float f2, float f3, float f4) {
        this.f1 = f1;
        this.f2 = f2;
        this.f3 = f3;
        this.f4 = f4;
    }
}

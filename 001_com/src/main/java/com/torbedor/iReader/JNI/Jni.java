package com.torbedor.iReader.JNI;

import android.content.pm.Signature;

/** Values the app hands to the engine at start-up. */
public class Jni {
    public static Signature appSignature;
}

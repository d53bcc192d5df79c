package com.torbedor.iReader.JNI.reflect;

/** Paint settings of the info bar the core draws. */
public class JNIPaintInfobar {
    public static float mColorLightPercent;
}

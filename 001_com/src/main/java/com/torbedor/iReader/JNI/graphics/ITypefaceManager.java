package com.torbedor.iReader.JNI.graphics;

import android.graphics.Typeface;

/** Where the core gets the typefaces it lays text out with. */
public interface ITypefaceManager {
    Typeface getTypeFace(String fontName, int style);

    boolean isHyFontSupport(String name);

    String getHyFontPath(String name);

    boolean isSystemFontSupport(String name);
}

package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;

/** A loaded typeface kept in the manager's cache. */
public class TypefaceItem {
    public String name;
    public Typeface typeface;
}

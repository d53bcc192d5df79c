package com.torbedor.iReader.JNI.ui;

import android.graphics.Point;

/** Two int values (x, y) carried by a core message. */
public class JNIMessageInts extends Point {
}

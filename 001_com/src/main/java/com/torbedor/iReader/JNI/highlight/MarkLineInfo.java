package com.torbedor.iReader.JNI.highlight;

import android.graphics.RectF;

/** The first and last line of a selection, where its handles are drawn. */
public class MarkLineInfo {
    public RectF topLineRect = new RectF();
    public RectF topMarkRect = new RectF();
    public RectF bottomLineRect = new RectF();
    public RectF bottomMarkRect = new RectF();
    public boolean isVerticalLayout;
}

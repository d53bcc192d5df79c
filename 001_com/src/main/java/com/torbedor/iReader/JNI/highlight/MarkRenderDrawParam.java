package com.torbedor.iReader.JNI.highlight;

import android.graphics.RectF;

/** One line of a mark as the core draws it: the mark's rect on the line and what it belongs to. */
public class MarkRenderDrawParam {
    public int markType;
    public long markId;
    public int lineState;
    public RectF markRect = new RectF();
    public RectF lineRect = new RectF();
    public int chapterIndex;
    public int paragraphID;
    public int paragraphSrcOffset;
}

package com.torbedor.iReader.View.box;

import com.torbedor.iReader.app.APP;

/** One button of an aliquot row: its text, icon, colours, tip and the value a click adds. */
public class Aliquot {

    public int mAliquotId;
    public String mContent;
    public int mSrcRightDrawableId;
    public int mSrcLeftDrawableId;
    public int mBackgroundId;
    public int mGravity;
    public float mTextSize = -1;
    public int mTextColor;
    public int mAliquotColor;
    public String mTipContent;
    public int mTipBackgroundId;
    public int mAliquotValue;

    /** contentResId 0 means no text. */
    public Aliquot(int contentResId, int backgroundId, int aliquotId) {
        this(contentResId == 0 ? "" : APP.getString(contentResId), backgroundId, aliquotId);
    }

    public Aliquot(String content, int backgroundId, int aliquotId) {
        mContent = content;
        mBackgroundId = backgroundId;
        mAliquotId = aliquotId;
    }
}

package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 
 * @Description :   封面加载控件
 *
 */
public class CoverView extends View {
    public CoverView(Context context) {
        super(context);
    }

    public CoverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageDefault(Bitmap defaultBitmap) {

    }

    public void setImageDefault(BitmapDrawable defaultDrawable) {

    }

    public void reset() {

    }

    /**
     * The needAnim flag selects between an animated and a direct image change for callers that go
     * through this method.
     */
    public void setImageBitmapInternal(Bitmap defaultBitmap, boolean needAnim) {

    }

    /**
     * Always passes needAnim as false, so this entry point never requests the animated path of
     * setImageBitmapInternal.
     */
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmapInternal(bitmap, false);
    }

    public void clearImage(){

    }
}

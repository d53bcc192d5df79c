package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.request.target.CustomViewTarget;

/**
 * Bitmap target bound to a view; callers implement what happens with the bitmap.
 */
public abstract class BitmapCustomViewTarget7400<T extends View> extends CustomViewTarget<T, Bitmap> {

    public BitmapCustomViewTarget7400(T view) {
        super(view);
    }
}

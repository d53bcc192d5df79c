package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Glide target that hands the loaded bitmap to a ZyImageTargetView.
 */
public class BitmapCustomViewTarget790Compat extends CustomViewTarget<View, Bitmap> {

    private final ZyImageTargetView target;

    public BitmapCustomViewTarget790Compat(ZyImageTargetView target) {
        super(target.getView());
        this.target = target;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        target.setImageBitmap(resource);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        target.setImageDrawable(errorDrawable);
    }

    @Override
    protected void onResourceCleared(@Nullable Drawable placeholder) {
        target.setImageDrawable(placeholder);
    }
}

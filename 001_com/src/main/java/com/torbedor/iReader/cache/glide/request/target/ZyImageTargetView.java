package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A view that shows the bitmap a Glide load delivers (or the placeholder/error drawable).
 */
public interface ZyImageTargetView {
    View getView();

    void setImageBitmap(Bitmap bitmap);

    void setImageDrawable(Drawable drawable);
}

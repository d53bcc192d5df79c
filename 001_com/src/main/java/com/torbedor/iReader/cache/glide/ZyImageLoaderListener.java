package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ZyImageLoaderListener {
    void onResponse(Bitmap bitmap, String url, boolean fromCache);

    void onError(Exception error, String url, Drawable errorDrawable);
}

package app.core;

import android.graphics.Bitmap;

public interface OnGiftLoadListener {
    void onGiftLoaded(GiftInfo getGiftOK, Bitmap bitmap);
}

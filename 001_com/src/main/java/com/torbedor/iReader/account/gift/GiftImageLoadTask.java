/*
 * Runnable that GiftRequest posts to the application handler to fetch a gift's imageUrl as an
 * ARGB_8888 bitmap, with GiftImageListener handing the result to the stored callback.
 */
package com.torbedor.iReader.account.gift;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;

import app.core.OnGiftLoadListener;
import app.core.GiftInfo;

class GiftImageLoadTask implements Runnable {
    public final GiftInfo gift;
    public final OnGiftLoadListener callback;

    public GiftImageLoadTask(GiftInfo gift, OnGiftLoadListener callback){
        this.gift = gift;
        this.callback = callback;
    }

    @Override
    public void run(){
        VolleyLoader.getInstance().get(gift.imageUrl, gift.name, new GiftImageListener(this), Bitmap.Config.ARGB_8888);
    }
}

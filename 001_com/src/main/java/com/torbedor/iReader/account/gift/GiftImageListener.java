/*
 * Receives the image download result for a GiftImageLoadTask and passes the task's gift and the
 * loaded bitmap to its callback; a download error is only logged and never reaches the callback.
 */
package com.torbedor.iReader.account.gift;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;

class GiftImageListener implements ImageListener {
    public final GiftImageLoadTask owner;

    public GiftImageListener(GiftImageLoadTask owner){
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(ErrorVolley error){
        LOG.e("user gift download error");
    }

    @Override
    public void onResponse(ImageContainer resp,boolean isImmediate){
        // Replies that carry no bitmap are ignored, so the callback fires only with a real image.
        if(resp.getBitmap() == null){
            return;
        }

        if(owner.callback != null){
            owner.callback.onGiftLoaded(owner.gift,resp.getBitmap());
        }
    }
}

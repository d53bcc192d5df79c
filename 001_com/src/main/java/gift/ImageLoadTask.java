package gift;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;

/**
 * Runnable that asks VolleyLoader to fetch the gift image into the gift's localPath as ARGB_8888.
 * It reports through an ImageLoadListener that reads this task's gift and callback.
 */
public final class ImageLoadTask implements Runnable {

    public final GiftInfo gift;
    public final BitmapCallback callback;

    public ImageLoadTask(GiftInfo giftInfo, BitmapCallback callback) {
        this.gift = giftInfo;
        this.callback = callback;
    }


    @Override
    public void run() {
        VolleyLoader
                .getInstance()
                .get(gift.imgUrl, gift.localPath, new ImageLoadListener(this), Bitmap.Config.ARGB_8888);
    }
}

package gift;

import android.graphics.Bitmap;

/**
 * Called with the gift only once its image has loaded as a non-null bitmap.
 */
public interface BitmapCallback {

    /**
     * 图片加载完成回调
     * @param giftInfo 活动信息
     * @param bitmap 图片
     * */
    void onGiftImageReady(GiftInfo giftInfo, Bitmap bitmap);
}

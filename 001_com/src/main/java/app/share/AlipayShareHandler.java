/*
 * Shares a request to Alipay through its share SDK. startShare first stops with result code 10 and
 * a tip when the Alipay app is missing or too old. Otherwise it picks one send method by the
 * runtime type of messageReq, and each method fills the APMediaMessage and SendMessageToZFB.Req
 * created in startShare before handing them to the API from ZfbApiHolder. Any exception thrown
 * while building or sending is only logged, so no finish callback runs for it. Missing bitmaps
 * fall back to the default cover loaded through VolleyLoader.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alipay.share.sdk.openapi.APImageObject;
import com.alipay.share.sdk.openapi.APMediaMessage;
import com.alipay.share.sdk.openapi.APTextObject;
import com.alipay.share.sdk.openapi.APWebPageObject;
import com.alipay.share.sdk.openapi.IAPApi;
import com.alipay.share.sdk.openapi.SendMessageToZFB;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.read.edu.R;

import app.support.BitmapUtils;
import app.core.StringUtil;
import app.thirdauth.ZfbApiHolder;

/**
 * 支付宝
 */
public class AlipayShareHandler extends ShareHandler {
    public static final String TAG = "l";
    /**
     * Edge in pixels of the square thumbnail; bitmaps are scaled to 106 by 106 without keeping
     * their aspect ratio.
     */
    public static final int THUMB_SIZE = 106;

    public AlipayShareHandler(Context context, MessageReq messageReq) {
        super(context, messageReq);
    }

    @Override
    public void startShare() {
        // Installation is checked before API support, so a missing app reports the not-installed
        // tip rather than the low-version one.
        if (!ZfbApiHolder.isZfbInstalled()) {
            onShareFinished(10, APP.getString(R.string.app_not_installed_tip));
            return;
        }
        if (!ZfbApiHolder.isZfbApiSupported()){
            onShareFinished(10, APP.getString(R.string.app_version_low_tip));
            return;
        }
        IAPApi api = ZfbApiHolder.getApi();
        APMediaMessage message = new APMediaMessage();
        SendMessageToZFB.Req req = new SendMessageToZFB.Req();
        try {
            // The instanceof checks run in this order and the first match wins, so a request of
            // several of these types goes to the earliest branch; anything else is sent as plain
            // text.
            if (messageReq instanceof LocalImageShareRequest) {
                sendLinkMessage(api, req, message);
            } else if (messageReq instanceof ShareImageRequest) {
                sendWebPageMessage(api, req, message);
            } else if (messageReq instanceof MessageReqNote) {
                sendNoteMessage(api, req, message);
            } else if (messageReq instanceof MessageReqImage){
                sendImageMessage(api, req, message);
            } else {
                sendTextMessage(api, req, message);
            }
        } catch (Exception e) {
            Log.e(TAG, "share to zhifubao fail", e);
        }
    }

    @Override
    public void doShare() {

    }

    @Override
    public boolean canShare() {
        return true;
    }

    private void sendTextMessage(IAPApi api, SendMessageToZFB.Req req, APMediaMessage message) {
        //文字分享
        APTextObject textObject = new APTextObject();
        textObject.text = messageReq.mContent;
        message.mediaObject = textObject;
        message.title = messageReq.mTitle;
        // The description repeats the content, which is also the shared text.
        message.description = textObject.text;

        req.message = message;
        api.sendReq(req);
    }

    private void sendImageMessage(IAPApi api, SendMessageToZFB.Req req, APMediaMessage message) {
        //图片分享
        MessageReqImage messageReqImage = (MessageReqImage) messageReq;
        Bitmap image = messageReqImage.getImage();
        if (BitmapUtils.isEmpty(image)) {
            image = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
        }
        APImageObject imageObject = new APImageObject(image);
        // A local request passes mImageURL as a file path and any other request passes it as a
        // remote URL; the bitmap given to the constructor is set either way.
        if (messageReqImage.isLocal()) {
            imageObject.imagePath = messageReqImage.mImageURL;
        } else {
            imageObject.imageUrl = messageReqImage.mImageURL;
        }
        message.mediaObject = imageObject;
        message.title = messageReq.mTitle;
        message.description = messageReq.mContent;

        req.message = message;
        req.transaction = buildTransaction("image");
        BitmapUtils.recycleBitmap(image);
        api.sendReq(req);
    }

    /**
     * The cast below needs a note request to also be a MessageReqImage; otherwise the
     * ClassCastException reaches the catch in startShare and is only logged. Unlike
     * sendImageMessage, this method sets no path or URL, only the bitmap.
     */
    private void sendNoteMessage(IAPApi api, SendMessageToZFB.Req req, APMediaMessage message) {
        //分享书摘显示成图片
        Bitmap image = ((MessageReqImage) messageReq).getImage();
        if (BitmapUtils.isEmpty(image)) {
            image = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
        }
        APImageObject imageObject = new APImageObject(image);
        message.mediaObject = imageObject;
        message.title = messageReq.mTitle;
        message.description = messageReq.mContent;

        req.message = message;
        req.transaction = buildTransaction("image");
        BitmapUtils.recycleBitmap(image);
        api.sendReq(req);
    }

    private void sendWebPageMessage(IAPApi api, SendMessageToZFB.Req req, APMediaMessage message) {
        //网页分享
        ShareImageRequest request = (ShareImageRequest) messageReq;
        APWebPageObject webpageObject = new APWebPageObject();
        // The page URL is read from the request's description field.
        webpageObject.webpageUrl = request.description;
        message.mediaObject = webpageObject;
        //将缩略图转化为byte数组
        Bitmap thumb = request.getImage();
        // A thumbnail is attached only when the request has a usable bitmap; otherwise the message
        // goes out without thumbData.
        if (!BitmapUtils.isEmpty(thumb)) {
            thumb = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
            message.thumbData = BitmapUtils.toByteArray(thumb, true);
        }
        BitmapUtils.recycleBitmap(thumb);
        message.title = messageReq.mTitle;
        message.description = messageReq.mContent;

        req.message = message;
        req.transaction = buildTransaction("webpage");
        api.sendReq(req);
    }

    private void sendLinkMessage(IAPApi api, SendMessageToZFB.Req req, APMediaMessage message) {
        // The local variable shadows the field but refers to the same request; this.messageReq is
        // used below for the base-class fields.
        LocalImageShareRequest messageReq = (LocalImageShareRequest) this.messageReq;
        Bitmap thumb = messageReq.getImage();
        if (BitmapUtils.isEmpty(thumb)) {
            thumb = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0 ,0);
        }
        // Unlike sendWebPageMessage, this path always has a thumbnail, because an empty bitmap has
        // already been replaced by the default cover.
        thumb = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
        // The default share URL is filled in only when all three conditions hold: the request has
        // a local image, has no page URL and targets ALIPAY. The value is written back onto the
        // request object itself.
        if (messageReq.hasLocalImage()
                && StringUtil.isEmpty(messageReq.webpageUrl)
                && this.messageReq.mEnum == ShareEnum.ALIPAY) {
            messageReq.webpageUrl = ShareUtil.getDefaultShareURL();
        }
        APWebPageObject webPageObject = new APWebPageObject();
        webPageObject.webpageUrl = messageReq.webpageUrl;
        message.title = this.messageReq.mTitle;
        message.description = this.messageReq.mContent;
        message.mediaObject = webPageObject;
        message.thumbData = BitmapUtils.toByteArray(thumb, true);
        thumb.recycle();

        req.message = message;
        req.transaction = buildTransaction("webpage");
        api.sendReq(req);
    }

    /**
     * Builds a transaction id from the type and the current time in milliseconds; with a clock
     * reading of 12345, "image" gives "image12345" and null gives "12345".
     */
    private String buildTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}

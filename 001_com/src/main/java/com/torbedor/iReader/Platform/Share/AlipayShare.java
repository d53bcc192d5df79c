/*
 * Sends the current share message to Alipay through the IAPApi from AlipayApiHelper, once the
 * Alipay app is installed and its API is supported. share() picks one builder by the runtime type
 * of message. Each builder fills the APMediaMessage and SendMessageToZFB.Req passed in from
 * share() and ends with api.sendReq. Bitmaps that come back recycled are replaced by the default
 * cover loaded through VolleyLoader, and thumbnails are scaled to a THUMB_SIZE square. An
 * exception thrown while building or sending ends the share with status 10 and the share_fail
 * text.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alipay.share.sdk.openapi.APImageObject;
import com.alipay.share.sdk.openapi.APMediaMessage;
import com.alipay.share.sdk.openapi.APTextObject;
import com.alipay.share.sdk.openapi.APWebPageObject;
import com.alipay.share.sdk.openapi.IAPApi;
import com.alipay.share.sdk.openapi.SendMessageToZFB;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.read.edu.R;

import app.core.AlipayApiHelper;
import app.core.ImageEntry;
import app.core.LocalImageEntry;
import app.core.StringUtil;

public class AlipayShare extends ShareBase {
    private static final String TAG = "d";
    /**
     * Side length in pixels of the square thumbnail: a 1080×1920 cover is scaled to 106×106,
     * without keeping its aspect ratio, before it is turned into thumbData.
     */
    private static final int THUMB_SIZE = 106;

    public AlipayShare(Context context, MessageReq message) {
        super(context, message);
    }

    /**
     * Builds the request's transaction tag from the type and the current time in milliseconds.
     * With type "image" and a clock of 1234 the result is "image1234"; a null type gives just
     * "1234".
     */
    private String appendTimestamp(String type) {
        return ((type == null)? String.valueOf(System.currentTimeMillis()): (type + System.currentTimeMillis()));
    }

    /**
     * Used for LocalImageEntry messages: a web page link with the entry's image as thumbnail,
     * falling back to the default cover when that image has been recycled.
     */
    private void sendCoverWebPage(IAPApi api, SendMessageToZFB.Req req, APMediaMessage mediaMessage) {
        LocalImageEntry msg = (LocalImageEntry) message;
        Bitmap bmp = msg.getImage();
        if (com.torbedor.iReader.tools.BitmapUtil.isRecycled(bmp)) {
            bmp = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
        }

        Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // A missing link is filled with the default share URL only when the entry allows it and
        // the message targets ALIPAY; otherwise an empty shareUrl is sent as it is.
        if ((msg.allowDefaultLink())) {
            if (StringUtil.isEmpty(msg.shareUrl) && this.message.mEnum == ShareEnum.ALIPAY) {
                msg.shareUrl = ShareUtil.getDefaultShareURL();
            }
        }
        APWebPageObject webpage = new APWebPageObject();
        webpage.webpageUrl = msg.shareUrl;
        mediaMessage.title = this.message.mTitle;
        mediaMessage.description = this.message.mContent;
        mediaMessage.mediaObject = webpage;
        mediaMessage.thumbData = com.torbedor.iReader.tools.BitmapUtil.toThumbBytes(thumb, true);
        // The scaled copy can be recycled here because only its bytes are kept, in thumbData.
        thumb.recycle();
        req.message = mediaMessage;
        req.transaction = appendTimestamp("webpage");
        api.sendReq(req);
    }

    private void sendImage(IAPApi api, SendMessageToZFB.Req req, APMediaMessage mediaMessage) {
        MessageReqImage msg = (MessageReqImage) message;
        Bitmap pic = msg.getImage();
        if (com.torbedor.iReader.tools.BitmapUtil.isRecycled(pic)) {
            pic = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
        }

        APImageObject img = new APImageObject(pic);
        // A local image is passed by file path and any other by URL, alongside the bitmap given to
        // APImageObject.
        if(msg.isLocal()) {
            img.imagePath = msg.mImageURL;
        } else {
            img.imageUrl = msg.mImageURL;
        }

        mediaMessage.mediaObject = img;
        mediaMessage.title = this.message.mTitle;
        mediaMessage.description = this.message.mContent;
        req.message = mediaMessage;
        req.transaction = appendTimestamp("image");
        com.torbedor.iReader.tools.BitmapUtil.recycle(pic);
        api.sendReq(req);
    }

    /**
     * Unlike sendCoverWebPage, a recycled image is not replaced, so the page is then sent without
     * thumbData.
     */
    private void sendWebPage(IAPApi api, SendMessageToZFB.Req req, APMediaMessage mediaMessage) {
        ImageEntry msg = (ImageEntry) this.message;
        APWebPageObject webpage = new APWebPageObject();
        webpage.webpageUrl = msg.shareUrl;
        mediaMessage.mediaObject = webpage;
        Bitmap bmp = msg.getImage();
        if (!com.torbedor.iReader.tools.BitmapUtil.isRecycled(bmp)) {
            bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            mediaMessage.thumbData = com.torbedor.iReader.tools.BitmapUtil.toThumbBytes(bmp, true);
        }
        // Recycles the scaled thumbnail, or the original bitmap when no copy was made because it
        // tested as recycled.
        com.torbedor.iReader.tools.BitmapUtil.recycle(bmp);
        mediaMessage.title = this.message.mTitle;
        mediaMessage.description = this.message.mContent;
        req.message = mediaMessage;
        req.transaction = appendTimestamp("webpage");
        api.sendReq(req);
    }

    /**
     * Same as sendImage but without a path or URL, so only the bitmap is shared.
     */
    private void sendImageNote(IAPApi api, SendMessageToZFB.Req req, APMediaMessage mediaMessage) {
        MessageReqImage msg = (MessageReqImage) this.message;
        Bitmap pic = msg.getImage();
        if (com.torbedor.iReader.tools.BitmapUtil.isRecycled(pic)) {
            pic = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
        }

        APImageObject img = new APImageObject(pic);
        mediaMessage.mediaObject = img;
        mediaMessage.title = this.message.mTitle;
        mediaMessage.description = this.message.mContent;
        req.message = mediaMessage;
        req.transaction = appendTimestamp("image");
        com.torbedor.iReader.tools.BitmapUtil.recycle(pic);
        api.sendReq(req);
    }

    /**
     * Fallback for any other message type: the content goes into both the text object and the
     * description, and no transaction tag is set.
     */
    private void sendText(IAPApi api, SendMessageToZFB.Req req, APMediaMessage mediaMessage) {
        APTextObject txtobj = new APTextObject();
        String txt = txtobj.text = this.message.mContent;

        mediaMessage.mediaObject = txtobj;
        mediaMessage.title = this.message.mTitle;
        mediaMessage.description = txt;

        req.message = mediaMessage;
        api.sendReq(req);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void share() {
        // Both checks end the share with status 10, each with its own tip, before any API object
        // or message is built.
        if (!AlipayApiHelper.isAppInstalled()) {
            finishWithStatus(10, APP.getString(R.string.app_not_installed_tip));
            return;
        }

        if (!AlipayApiHelper.isApiSupported()) {
            finishWithStatus(10, APP.getString(R.string.app_version_low_tip));
            return;
        }

        IAPApi api = AlipayApiHelper.getIAPApi();
        APMediaMessage message = new APMediaMessage();
        SendMessageToZFB.Req req = new SendMessageToZFB.Req();
        try {
            // The order of these tests matters: LocalImageEntry is tested before ImageEntry, and
            // MessageReqNote before MessageReqImage, so a message that matches both goes to the
            // earlier branch. A MessageReqNote that is not a MessageReqImage fails its cast in
            // sendImageNote and lands in the catch below.
            if (this.message instanceof LocalImageEntry) {
                sendCoverWebPage(api, req, message);
            } else if (this.message instanceof ImageEntry) {
                sendWebPage(api, req, message);
            } else if(this.message instanceof MessageReqNote) {
                sendImageNote(api, req, message);
            } else if (this.message instanceof MessageReqImage) {
                sendImage(api, req, message);
            } else {
                sendText(api, req, message);
            }
        } catch (Exception e) {
            Log.e(TAG, "share to zhifubao fail", e);
            finishWithStatus(10, APP.getString(R.string.share_fail));
        }
    }

    @Override
    public void login() {

    }

}

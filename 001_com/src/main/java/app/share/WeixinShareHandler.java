/*
 * Sends a share to WeChat through the open SDK, either to a chat session or, for WEIXIN_FRIEND, to
 * the timeline. startShare first checks the network type, then the SDK's install and API-support
 * checks, and ends with onShareFinished on any failure. fillRequest then sets the scene, title and
 * description and chooses a filler by the request's runtime type: local file or link, web page,
 * image by path, image by bitmap, or plain text. The request is sent and the click reported only
 * when the filler returns true.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;
import app.support.BitmapUtils;
import app.core.StringUtil;
import app.thirdauth.WeixinApi;

public class WeixinShareHandler extends ShareHandler {
    /**
     * Thumbnails are scaled to 106 by 106 pixels whatever the source's aspect ratio.
     */
    public static final int THUMB_SIZE = 106;

    public WeixinShareHandler(Context context, MessageReq messageReq) {
        super(context, messageReq);
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public void doShare() {

    }

    @Override
    public void startShare() {
        // A net type of -1 ends the share with code 6 and the share_fail text before any SDK
        // object is created.
        if(Device.getNetType() == -1){
            onShareFinished(6, context.getString(R.string.share_fail));
            return;
        }
        IWXAPI api = WeixinApi.createApi(context);
        // Both support flags are read up front: b2 gates every channel, while b1 is checked only
        // for WEIXIN_FRIEND, which targets the timeline.
        boolean b1 = WeixinApi.isTimelineSupported(context, api);
        boolean b2 = WeixinApi.isApiSupported(context, api);
        // Each failed check reports a click with success false and finishes with code 11; low API
        // support and missing timeline support show the same message.
        if (!WeixinApi.isInstalled(context, api)) {
            reportClick(false);
            onShareFinished(11, context.getString(R.string.WXAppInstalled_noSpace));
            return;
        } else if (!b2) {
            reportClick(false);
            onShareFinished(11, context.getString(R.string.WXAppInstalled_api_low_friend_fail));
            return;
        } else if (b2 && messageReq.mEnum == ShareEnum.WEIXIN_FRIEND && !b1) {
            reportClick(false);
            onShareFinished(11, context.getString(R.string.WXAppInstalled_api_low_friend_fail));
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // When a filler returns false nothing is sent and no click is reported; only
        // fillWebMessage reports its own failure, and the other fillers return without a callback.
        if (fillRequest(req)) {
            // This runs before sendReq, regardless of what the user then does in WeChat.
            if (messageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
                reportShareResultSilently();
            }
            api.sendReq(req);
            reportClick(true);
        }
    }

    public void reportClick(boolean success) {
        // Only a ShareImageRequest with a non-empty description is tracked. enterType separates a
        // request handed to WeChat (enter_app) from one stopped by a check (enter_popup). An mEnum
        // other than WEIXIN or WEIXIN_FRIEND leaves cli_res_type and cli_res_name unset.
        if (!(messageReq instanceof ShareImageRequest) || TextUtils.isEmpty(((ShareImageRequest) messageReq).description)) {
            return;
        }
        ShareEventData data = new ShareEventData();
        data.page_key = "share_page";
        data.page_name = "分享页面";
        if (messageReq.mEnum == ShareEnum.WEIXIN) {
            data.cli_res_type = "click_wechat";
            data.cli_res_name = "点击微信";
        } else if (messageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
            data.cli_res_type = "click_moment";
            data.cli_res_name = "点击朋友圈";
        }
        data.content = ((ShareImageRequest) messageReq).description;
        data.enterType = success ? "enter_app" : "enter_popup";
        Util.clickEvent(data);
    }


    private String buildTransaction(final String type) {
        // For example, "img" at 1000 ms gives "img1000", and null gives just "1000".
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The request's description is used as the page URL. A null or recycled image leaves thumbData
     * unset, and any exception, including a failed cast, returns false.
     */
    public boolean fillWebpageMessage(SendMessageToWX.Req req, WXMediaMessage msg) {
        try {
            ShareImageRequest request = (ShareImageRequest) messageReq;
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = request.description;
            req.transaction = buildTransaction("webpage");
            Bitmap bmp = request.getImage();
            if (!BitmapUtils.isNullOrRecycled(bmp)) {
                bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                msg.thumbData = BitmapUtils.toByteArray(bmp, true);
            }
            BitmapUtils.recycle(bmp);
            msg.mediaObject = webpage;
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * When the request has no usable bitmap, the default cover from VolleyLoader is used; if that
     * is null too, createScaledBitmap throws and the method returns false. A local request is sent
     * by the file path in mImageURL, any other embeds the whole bitmap. Only the thumbnail is
     * recycled.
     */
    public boolean fillImageMessage(SendMessageToWX.Req req, WXMediaMessage msg) {
        try {
            WXImageObject imageObject = new WXImageObject();
            MessageReqImage msgRequest = (MessageReqImage) messageReq;
            Bitmap bmp = msgRequest.getImage();
            bmp = BitmapUtils.isNullOrRecycled(bmp) ? VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bmp;
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            if (msgRequest.isLocal()) {
                imageObject.setImagePath(msgRequest.mImageURL);
            } else {
                imageObject = new WXImageObject(bmp);
            }
            msg.thumbData = BitmapUtils.toByteArray(thumbBmp, true);
            req.transaction = buildTransaction("img");
            BitmapUtils.recycle(thumbBmp);
            msg.mediaObject = imageObject;
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Handles LocalImageShareRequest. A local image with no shareUrl goes to a chat session as an
     * app-extend file message, capped at 10 * 1024 * 1024 = 10,485,760 bytes, so a 10,485,761-byte
     * file stops with status 5 and returns false. Every other case is sent as a web-page link with
     * a title and a thumbnail.
     */
    private boolean fillWebMessage(SendMessageToWX.Req req, WXMediaMessage msg) {
        try {
            LocalImageShareRequest msgRequest = (LocalImageShareRequest) messageReq;
            Bitmap bmp = msgRequest.getImage();
            Bitmap thumbBmp = BitmapUtils.isNullOrRecycled(bmp) ? VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bmp;
            Bitmap thumbnail = Bitmap.createScaledBitmap(thumbBmp, THUMB_SIZE, THUMB_SIZE, true);
            // The file branch below requires WEIXIN, so a timeline share of a local image is
            // always sent as a web page, here with the default share URL.
            if (msgRequest.hasLocalImage() && StringUtil.isEmpty(msgRequest.shareUrl) && messageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
                msgRequest.shareUrl = ShareUtil.getDefaultShareURL();
            }
            // 支持微信好友分享，10M以内应用消息
            if (msgRequest.hasLocalImage() && StringUtil.isEmpty(msgRequest.shareUrl) && messageReq.mEnum == ShareEnum.WEIXIN) {
                long size = FILE.getSize(msgRequest.filePath);
                if (size > 10 * 1024 * 1024) {
                    LocalImageShareRequest.onShareStatus(messageReq, 5, "");
                    return false;
                }
                WXAppExtendObject webpage = new WXAppExtendObject();
                req.transaction = buildTransaction("appdata");
                webpage.filePath = msgRequest.filePath;
                webpage.extInfo = FILE.getName(msgRequest.filePath);
                // On this branch the SDK encodes the thumbnail through setThumbImage; the web
                // branch encodes it itself and then recycles it.
                msg.setThumbImage(thumbnail);
                msg.mediaObject = webpage;
            } else {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = msgRequest.shareUrl;
                req.transaction = buildTransaction("webpage");
                msg.thumbData = BitmapUtils.toByteArray(thumbnail, true);
                thumbnail.recycle();
                msg.mediaObject = webpage;
                msg.title = messageReq.mTitle;
            }
            return true;
        } catch (Exception e) {
            // Among the fillers, only this one reports its exception, with code 6 and share_fail.
            onShareFinished(6, context.getString(R.string.share_fail));

        }
        return false;
    }

    /**
     * Serves MessageReqNote. It always sends mImageURL as a file path, and the bitmap, or the
     * default cover in its place, only feeds the thumbnail.
     */
    public boolean fillLocalImageMessage(SendMessageToWX.Req req, WXMediaMessage msg) {
        try {
            WXImageObject imageObject = new WXImageObject();
            MessageReqImage msgRequest = (MessageReqImage) messageReq;
            Bitmap bmp = msgRequest.getImage();
            bmp = BitmapUtils.isNullOrRecycled(bmp) ? VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bmp;
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            imageObject.setImagePath(msgRequest.mImageURL);
            msg.thumbData = BitmapUtils.toByteArray(thumbBmp, true);
            req.transaction = buildTransaction("img");
            BitmapUtils.recycle(thumbBmp);
            msg.mediaObject = imageObject;
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    private boolean fillRequest(SendMessageToWX.Req req) {
        WXMediaMessage msg = new WXMediaMessage();
        req.message = msg;
        // WEIXIN_FRIEND goes to the timeline; every other enum goes to a chat session.
        req.scene = messageReq.mEnum == ShareEnum.WEIXIN_FRIEND ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        msg.title = messageReq.mTitle;
        // WEIXIN uses mContent and other enums mSummary; the text branch below sets mSummary
        // regardless.
        msg.description = messageReq.mEnum == ShareEnum.WEIXIN ? messageReq.mContent : messageReq.mSummary;
        boolean result = false;
        // The chain takes the first match, so a request that fits more than one type, such as a
        // MessageReqNote that is also a MessageReqImage, goes to the earlier branch.
        if (messageReq instanceof LocalImageShareRequest) {
            result = fillWebMessage(req, msg);
        } else if (messageReq instanceof ShareImageRequest) {
            result = fillWebpageMessage(req, msg);
        } else if (messageReq instanceof MessageReqNote) {
            result = fillLocalImageMessage(req, msg);
        } else if (messageReq instanceof MessageReqImage) {
            result = fillImageMessage(req, msg);
        } else {
            // Any other request type is sent as plain text built from mContent.
            WXTextObject textObject = new WXTextObject();
            textObject.text = messageReq.mContent;
            req.transaction = buildTransaction("text");
            msg.description = messageReq.mSummary;
            msg.mediaObject = textObject;
            result = true;
        }
        return result;
    }

}

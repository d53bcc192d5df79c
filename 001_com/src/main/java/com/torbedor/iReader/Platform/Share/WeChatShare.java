/*
 * Turns a share request into a WeChat SendMessageToWX request and sends it through the IWXAPI.
 * share() first checks the network and the installed client, finishing with status 11 or 6 when
 * either is unusable. buildWxMessage then picks a builder by the runtime type of the message:
 * local image entry, image entry, note, image request, or plain text otherwise. Each builder fills
 * the media object, thumbnail and transaction id, and returns false on an exception so that
 * nothing is sent. Click events are reported only for image entries that carry a share link.
 */
package com.torbedor.iReader.Platform.Share;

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
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.BehaviorEvent;
import app.core.ImageEntry;
import app.core.LocalImageEntry;
import app.core.StringUtil;
import app.core.WxApiHelper;

/**
 * 微信分享者
 * 分享格式
 * WXWebpage : 网页链接，带缩略图
 * WXImage : 图片路径，带缩略图
 * WXText : 文字描述
 */
public class WeChatShare extends ShareBase {

    /**
     * Thumbnails are scaled to exactly 106×106 pixels whatever the source aspect ratio.
     */
    private static final int THUMB_SIZE = 106;

    public WeChatShare(Context context, MessageReq message) {
        super(context, message);
    }

    /**
     * 生成事务标识，以当前时间区分
     */
    private String uniqueTransactionId(String unique) {
        // Example: prefix "text" at 1234 ms gives "text1234"; a null prefix gives just "1234".
        if (unique == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return unique + System.currentTimeMillis();
    }

    private boolean buildWxMessage(SendMessageToWX.Req request) {
        boolean canContinue = true;
        WXMediaMessage wxMsg = new WXMediaMessage();
        // The message is attached first, and the builders then fill the same wxMsg object in
        // place.
        request.message = wxMsg;
        // 0:发送给微信好友  1:发送到朋友圈
        request.scene = message.mEnum == ShareEnum.WEIXIN_FRIEND ? 1 : 0;

        //标题
        wxMsg.title = message.mTitle;

        //描述.
        wxMsg.description = message.mEnum == ShareEnum.WEIXIN ? message.mContent : message.mSummary;
        // Checks run top-down, so a message matching more than one type takes the first matching
        // builder.
        if (message instanceof LocalImageEntry) {
            canContinue = buildWxFileMessage(request, wxMsg);
        } else if (message instanceof ImageEntry) {
            canContinue = buildWxWebpageMessage(request, wxMsg);
        } else if (message instanceof MessageReqNote) { // 笔记
            canContinue = buildWxImageUrlMessage(request, wxMsg);
        } else if (message instanceof MessageReqImage) { // 分享图片
            canContinue = buildWxImageMessage(request, wxMsg);
        } else {
            // The text branch resets the description to mSummary, overriding the mContent chosen
            // above for WEIXIN.
            WXTextObject textObject = new WXTextObject();
            textObject.text = message.mContent;

            request.transaction = uniqueTransactionId("text");
            wxMsg.description = message.mSummary;
            wxMsg.mediaObject = textObject;
        }
        // False makes share() skip sendReq and the success click event.
        return canContinue;
    }

    /**
     * 以文件或网页方式分享
     *
     * @param request
     * @param wxMsg
     * @return 执行结果
     */
    private boolean buildWxFileMessage(SendMessageToWX.Req request, WXMediaMessage wxMsg) {
        // A recycled entry image is replaced by the default cover. Any exception, such as a null
        // bitmap, finishes with status 6 and returns false.
        try {
            // The cast relies on the instanceof check in buildWxMessage.
            LocalImageEntry imageEntry = (LocalImageEntry) message;
            Bitmap image = imageEntry.getImage();
            if (BitmapUtil.isRecycled(image)) {
                image = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
            }
            // One thumbnail serves both branches below. Only the webpage branch recycles it after
            // compressing it to bytes.
            Bitmap thumb = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);

            // 分享链接为空时，朋友圈取默认分享url
            if (imageEntry.allowDefaultLink() && StringUtil.isEmpty(imageEntry.shareUrl) && message.mEnum == ShareEnum.WEIXIN_FRIEND)
                imageEntry.shareUrl = ShareUtil.getDefaultShareURL();

            // 分享链接为空时发给微信好友，以文件方式分享
            if ((imageEntry.allowDefaultLink() && StringUtil.isEmpty(imageEntry.shareUrl) && message.mEnum == ShareEnum.WEIXIN)) {
                // 10 M
                if (FILE.getSize(imageEntry.filePath) > 10 * 1024 * 1024) {
                    // Files larger than 10 × 1024 × 1024 = 10,485,760 bytes finish with status 5
                    // and an empty message, and no request is built.
                    shareStatus.onShareStatus(message, 5, "");
                    return false;
                }
                // This branch runs only for WEIXIN with an empty link. For WEIXIN_FRIEND the
                // default URL filled in just above sends it to the webpage branch instead.
                WXAppExtendObject extension = new WXAppExtendObject();
                request.transaction = uniqueTransactionId("appdata");
                extension.filePath = imageEntry.filePath;
                extension.extInfo = FILE.getName(imageEntry.filePath);
                // Here the bitmap itself is handed to the message, so it is not recycled.
                wxMsg.setThumbImage(thumb);
                wxMsg.mediaObject = extension;
            } else { // 分享网页形式的url
                WXWebpageObject extension = new WXWebpageObject();
                extension.webpageUrl = imageEntry.shareUrl;
                request.transaction = uniqueTransactionId("webpage");
                wxMsg.thumbData = BitmapUtil.toByteArray(thumb, true);
                thumb.recycle();
                wxMsg.mediaObject = extension;
                wxMsg.title = message.mTitle;
            }
        } catch (Exception e) {
            finishWithStatus(6, context.getString(R.string.share_fail));
            return false;
        }
        return true;
    }

    @Override
    public void share() {
        // 网络可用
        if (!(Device.getNetType() == -1)) {
            // The API is registered on every share call before the three support checks below.
            IWXAPI api = WxApiHelper.registerWxApi(context);
            boolean isSupport = WxApiHelper
                    .supportsPayApi(context, api);
            boolean isSupportTimeLine = WxApiHelper
                    .supportsTimeline(context, api);
            // Checked in order: client missing, then timeline unsupported, then WEIXIN_FRIEND
            // without pay-API support. Each reports a click with false and finishes with status
            // 11.
            if (!WxApiHelper.isWxAppInstalled(context, api)) {
                // 打点
                reportWxShare(false);
                finishWithStatus(11, context.getString(R.string.WXAppInstalled_noSpace));
                return;
            } else if (!isSupportTimeLine) {
                // 打点
                reportWxShare(false);
                finishWithStatus(11, context
                        .getString(R.string.WXAppInstalled_api_low_friend_fail));
                return;

            } else if (isSupportTimeLine
                    && message.mEnum == ShareEnum.WEIXIN_FRIEND && !isSupport) {
                // 打点
                reportWxShare(false);
                finishWithStatus(11, context
                        .getString(R.string.WXAppInstalled_api_low_friend_fail));
                return;

            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // notifyShareStatus runs before sendReq only for WEIXIN_FRIEND. The click event with
            // true follows the send.
            if (buildWxMessage(req)) {
                if (message.mEnum == ShareEnum.WEIXIN_FRIEND) {
                    notifyShareStatus();
                }
                api.sendReq(req);
                // 打点
                reportWxShare(true);
            }
        } else {
            // Net type -1 is treated as no network and finishes with status 6.
            finishWithStatus(6, context
                    .getString(R.string.share_fail));
        }
    }

    /**
     * Only image entries with a non-empty shareUrl are reported. The click type is set for WEIXIN
     * or WEIXIN_FRIEND and left unset for other enums.
     */
    public void reportWxShare(boolean isEnterApp) {
        if (message instanceof ImageEntry
                && !TextUtils.isEmpty(((ImageEntry) message).shareUrl)) {
            BehaviorEvent bEvent = new BehaviorEvent();
            bEvent.page_key = "share_page";
            bEvent.page_name = "分享页面";
            if (message.mEnum == ShareEnum.WEIXIN) {
                bEvent.cli_res_type = "click_wechat";
                bEvent.cli_res_name = "点击微信";
            } else if (message.mEnum == ShareEnum.WEIXIN_FRIEND) {
                bEvent.cli_res_type = "click_moment";
                bEvent.cli_res_name = "点击朋友圈";
            }
            bEvent.shareUrl = ((ImageEntry) message).shareUrl;
            bEvent.enterType = isEnterApp ? "enter_app" : "enter_popup";
            Util.clickEvent(bEvent);
        }
    }

    /**
     * Local images are passed by their path in mImageURL. Remote ones embed the bitmap, which is
     * the default cover when the original was recycled. An exception returns false without
     * finishing a status.
     */
    public boolean buildWxImageMessage(SendMessageToWX.Req request, WXMediaMessage wxMsg) {
        try {
            WXImageObject weChatPic = new WXImageObject();
            MessageReqImage reqImage = (MessageReqImage) message;
            Bitmap image = reqImage.getImage();
            if (BitmapUtil.isRecycled(image)) {
                image = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
            }
            Bitmap thumb = Bitmap.createScaledBitmap(image, THUMB_SIZE,
                    THUMB_SIZE, true);

            if (reqImage.isLocal()) {
                weChatPic.setImagePath(reqImage.mImageURL);
            } else {
                weChatPic = new WXImageObject(image);
            }

            wxMsg.thumbData = BitmapUtil.toByteArray(thumb, true);

            request.transaction = uniqueTransactionId("img");
            BitmapUtil.recycle(thumb);
            wxMsg.mediaObject = weChatPic;
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * When the entry image is reported recycled, no thumbnail is made and thumbData stays unset.
     */
    public boolean buildWxWebpageMessage(SendMessageToWX.Req request, WXMediaMessage wxMsg) {
        try {
            ImageEntry imgEntry = (ImageEntry) message;

            WXWebpageObject pageObject = new WXWebpageObject();
            pageObject.webpageUrl = imgEntry.shareUrl;
            request.transaction = uniqueTransactionId("webpage");
            Bitmap image = imgEntry.getImage();
            if (!BitmapUtil.isRecycled(image)) {
                image = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);
                wxMsg.thumbData = BitmapUtil.toByteArray(image, true);
            }
            // The image now refers to the scaled copy whenever one was made, so that copy is what
            // gets recycled here.
            BitmapUtil.recycle(image);
            wxMsg.mediaObject = pageObject;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The shared image is always taken from the path in mImageURL. The bitmap only feeds the
     * thumbnail.
     */
    public boolean buildWxImageUrlMessage(SendMessageToWX.Req request, WXMediaMessage wxMsg) {
        try {
            WXImageObject pageImg = new WXImageObject();
            MessageReqImage reqImage = (MessageReqImage) message;
            Bitmap image = reqImage.getImage();
            if (BitmapUtil.isRecycled(image)) {
                image = VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0);
            }
            Bitmap thumb = Bitmap.createScaledBitmap(image, THUMB_SIZE,
                    THUMB_SIZE, true);

            pageImg.setImagePath(reqImage.mImageURL);
            wxMsg.thumbData = BitmapUtil.toByteArray(thumb, true);

            request.transaction = uniqueTransactionId("img");
            BitmapUtil.recycle(thumb);
            wxMsg.mediaObject = pageImg;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isReady() {
        // No authorization step is needed, which is why login() does nothing.
        return true;
    }

    @Override
    public void login() {
        // do nothing
    }

}

/*
 * Shares the current message to DingTalk through an IDDShareApi created when the object is built.
 * share() first requires the DingTalk app and its share API, then a net type other than -1. It
 * then picks a sender by message type: a web page for ImageEntry, an image by local path, URL or
 * bitmap for MessageReqImage, and plain text otherwise. Each sender wraps one DD message object in
 * a DDMediaMessage and a SendMessageToDD.Req and hands it to api.sendReq. reportClick logs a click
 * event only for entries that carry a share URL.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDTextMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.BehaviorEvent;
import app.core.ImageEntry;

public class DingTalkShare extends ShareBase {
    private IDDShareApi api;

    public DingTalkShare(Context context, MessageReq message) {
        super(context, message);
        // Created once per instance with this object's context and reused by every sender.
        api = DDShareApiFactory.createDDShareApi(context, "YOUR_DINGTALK_APP_ID", true);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * isApp is true when called from sendWebPage after a send and false on the not-installed path,
     * which gives enterType "enter_app" or "enter_popup". Messages without a non-empty shareUrl
     * are not reported.
     */
    public void reportClick(boolean isApp) {
        if (this.message instanceof ImageEntry && !TextUtils.isEmpty(((ImageEntry) this.message).shareUrl)) {
            BehaviorEvent event = new BehaviorEvent();
            event.page_key = "share_page";
            event.page_name = "分享页面";
            event.cli_res_type = "click_dingding";
            event.cli_res_name = "点击钉钉";
            event.shareUrl = ((ImageEntry) this.message).shareUrl;
            event.enterType = isApp ? "enter_app" : "enter_popup";
            Util.clickEvent(event);
        }
    }

    /**
     * Used when a MessageReqImage is neither local nor net. A null or recycled bitmap only shows a
     * toast and returns, with no finishWithStatus call.
     */
    private void sendBitmap(Bitmap bitmap) {
        if (null == bitmap || bitmap.isRecycled()) {
            APP.showToast("图片不存在");
            return;
        }

        DDImageMessage ddImage = new DDImageMessage(bitmap);
        DDMediaMessage mMediaMessage = new DDMediaMessage();
        mMediaMessage.mMediaObject = ddImage;

        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mMediaMessage;
        api.sendReq(req);
    }

    /**
     * As in the other image senders, a missing file only shows the toast and returns without
     * setting a status.
     */
    private void sendLocalImage(String path) {
        if (!FILE.isExist(path)) {
            APP.showToast("图片不存在");
            return;
        }

        DDImageMessage ddImage = new DDImageMessage();
        ddImage.mImagePath = path;
        DDMediaMessage mMediaMessage = new DDMediaMessage();
        mMediaMessage.mMediaObject = ddImage;

        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mMediaMessage;
        api.sendReq(req);
    }

    private void sendNetImage(String path) {
        if (TextUtils.isEmpty(path)) {
            APP.showToast("图片不存在");
            return;
        }

        DDImageMessage ddImage = new DDImageMessage();
        ddImage.mImageUrl = path;
        DDMediaMessage mMediaMessage = new DDMediaMessage();
        mMediaMessage.mMediaObject = ddImage;

        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mMediaMessage;
        api.sendReq(req);
    }

    /**
     * share() also reaches here with a null message, because instanceof is false for null, and
     * this check then returns without sending.
     */
    private void sendText() {
        if (null == message) { return; }

        String text = message.mContent;
        DDTextMessage ddText = new DDTextMessage();
        ddText.mText = text;
        DDMediaMessage ddMessage = new DDMediaMessage();
        ddMessage.mMediaObject = ddText;

        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = ddMessage;
        api.sendReq(req);
    }

    private void sendWebPage() {
        ImageEntry msg = (ImageEntry) this.message;
        String url = ((ImageEntry) this.message).shareUrl;

        DDWebpageMessage obj = new DDWebpageMessage();
        obj.mUrl = url;

        DDMediaMessage ddMsg = new DDMediaMessage();
        ddMsg.mMediaObject = obj;
        ddMsg.mTitle = msg.mTitle;
        ddMsg.mContent = msg.mContent;
        // A web thumbnail URL wins over the bitmap. The bitmap is only tried when mImageURL is
        // set, and if getImage throws, the error is logged and the page is sent without a
        // thumbnail.
        if (!TextUtils.isEmpty(msg.mImageURLWeb)) {
            ddMsg.mThumbUrl = msg.mImageURLWeb;
        } else if(!TextUtils.isEmpty(msg.mImageURL)) {
            try {
                ddMsg.setThumbImage(msg.getImage());
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = ddMsg;
        api.sendReq(req);
        reportClick(true);
    }

    @Override
    public void share() {
        // A missing app or unsupported API ends with status 11 and still records a popup click. A
        // net type of -1 ends with status 12 and the share_fail text.
        if (!api.isDDAppInstalled() || !api.isDDSupportAPI()) {
            reportClick(false);
            finishWithStatus(11, context.getString(R.string.tip_no_ding));
            return;
        }

        if (Device.getNetType() == -1){
            finishWithStatus(12, context.getString(R.string.share_fail));
            return;
        }

        if (this.message instanceof ImageEntry) {
            sendWebPage();
        } else if (this.message instanceof MessageReqImage) {
            if (((MessageReqImage)this.message).isLocal()) {
                sendLocalImage(((MessageReqImage)this.message).mImageURL);
            } else if (((MessageReqImage)this.message).isNet()) {
                sendNetImage(((MessageReqImage) this.message).mImageURL);
            } else {
                sendBitmap(((MessageReqImage)this.message).getImage());
            }
        } else{
            sendText();
        }
    }

    @Override
    public void login() {

    }
}

/*
 * Shares a request to DingTalk through its share SDK. The constructor creates the API once per
 * handler. startShare checks that the app is installed and supports the API, refuses with code 12
 * when there is no network, then picks a sender by request type. Web-page requests go to
 * sendWebPage, image requests go to a local-file, network-URL or in-memory bitmap sender, and
 * everything else goes to sendText. Each sender wraps a DDMediaMessage in a SendMessageToDD.Req,
 * and reportDingClick logs a click on the refusal path and after a web page is sent.
 */
package app.share;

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
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class DingTalkShareHandler extends ShareHandler {

    public IDDShareApi ddApi;

    public DingTalkShareHandler(Context context, MessageReq messageReq) {
        super(context, messageReq);

        ddApi = DDShareApiFactory.createDDShareApi(context, "YOUR_DINGTALK_APP_ID", true);
    }

    @Override
    public void startShare() {
        // Both checks must pass; if either fails, the click is reported as a popup entry and the
        // share ends with code 11 and the no-DingTalk tip.
        if (ddApi.isDDAppInstalled() && ddApi.isDDSupportAPI()) {
            // -1: 无网络
            if (Device.getNetType() == -1) {
                onShareFinished(12, context.getString(R.string.share_fail));
                return;
            }
            // A ShareImageRequest is tested first and is always shared as a web page, even if it
            // is also a MessageReqImage.
            if (messageReq instanceof ShareImageRequest) {
                sendWebPage();
            } else if (messageReq instanceof MessageReqImage) {
                // For image requests, isLocal is tested before isNet; when neither is true, the
                // bitmap from getImage is sent, and sendBitmap rejects a null or recycled one.
                if (((MessageReqImage) messageReq).isLocal()) {
                    sendLocalImage(((MessageReqImage) messageReq).mImageURL);
                } else if (((MessageReqImage) messageReq).isNet()) {
                    sendNetImage(((MessageReqImage) messageReq).mImageURL);
                } else {
                    sendBitmap(((MessageReqImage) messageReq).getImage());
                }
            } else {
                sendText();
            }
        } else {
            reportDingClick(false);
            onShareFinished(11, context.getString(R.string.tip_no_ding));
        }
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public void doShare() {

    }

    private void sendText() {
        // A null request fails every instanceof test in startShare and lands here, where it is
        // dropped without a toast or any finish callback.
        if (messageReq == null) {
            return;
        }
        String text = messageReq.mContent;
        //初始化一个DDTextMessage对象
        DDTextMessage textObject = new DDTextMessage();
        textObject.mText = text;
        //用DDTextMessage对象初始化一个DDMediaMessage对象
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = textObject;
        //初始化一个SendMessageToDD.Req请求
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        //将req的mMediaMessage赋值为mMediaMessage
        req.mMediaMessage = mediaMessage;
        //调用IDDShareApi对象的sendReq方法将请求发出
        ddApi.sendReq(req);
    }

    /**
     * Only emptiness is checked; the URL is not fetched before it is handed to the SDK.
     */
    private void sendNetImage(String url) {
        //检查图片是否存在
        if (TextUtils.isEmpty(url)) {
            APP.showToast("图片不存在");
            return;
        }

        //初始化一个DDImageMessage对象
        DDImageMessage imageObject = new DDImageMessage();
        imageObject.mImageUrl = url;
        //用DDImageMessage对象初始化一个DDMediaMessage对象
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = imageObject;
        //初始化一个SendMessageToDD.Req请求
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        //将req的mMediaMessage赋值为mMediaMessage
        req.mMediaMessage = mediaMessage;
        //调用IDDShareApi对象的sendReq方法将请求发出
        ddApi.sendReq(req);
    }

    /**
     * The path must name an existing file before it is handed to the SDK.
     */
    private void sendLocalImage(String localImagePath) {
        //检查图片是否存在
        if (!FILE.isExist(localImagePath)) {
            APP.showToast("图片不存在");
            return;
        }

        //初始化一个DDImageMessage对象
        DDImageMessage imageObject = new DDImageMessage();
        imageObject.mImagePath = localImagePath;
        //用DDImageMessage对象初始化一个DDMediaMessage对象
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = imageObject;
        //初始化一个SendMessageToDD.Req请求
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        //将req的mMediaMessage赋值为mMediaMessage
        req.mMediaMessage = mediaMessage;
        //调用IDDShareApi对象的sendReq方法将请求发出
        ddApi.sendReq(req);
    }

    private void sendBitmap(Bitmap bitmap) {
        // A recycled bitmap is treated like a missing one, since its pixels can no longer be read.
        if (bitmap == null || bitmap.isRecycled()) {
            APP.showToast("图片不存在");
            return;
        }
        //初始化一个DDImageMessage对象
        DDImageMessage msgImage = new DDImageMessage(bitmap);
        //用DDImageMessage对象初始化一个DDMediaMessage对象
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = msgImage;
        //初始化一个SendMessageToDD.Req请求
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        //将req的mMediaMessage赋值为mMediaMessage
        req.mMediaMessage = mediaMessage;
        //调用IDDShareApi对象的sendReq方法将请求发出
        ddApi.sendReq(req);
    }

    private void sendWebPage() {
        ShareImageRequest request = (ShareImageRequest) messageReq;
        // The page URL comes from the request's description field, which reportDingClick also uses
        // as the page source.
        String url = request.description;
        //创建一个DDWebpageMessage对象并填充数据，并将DDWebpageMessage对象初始化给mMediaObject
        DDWebpageMessage webpageObject = new DDWebpageMessage();
        webpageObject.mUrl = url;

        //创建一个mMediaMessage对象，并将其初始化
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = webpageObject;
        mediaMessage.mTitle = request.mTitle;
        mediaMessage.mContent = request.mContent;

        // The web thumbnail URL wins when it is set. A bitmap thumbnail is tried only when
        // mImageURL is non-empty, and if that throws, the error is logged and the page is sent
        // without a thumbnail.
        if (!TextUtils.isEmpty(request.mImageURLWeb)) {
            mediaMessage.mThumbUrl = request.mImageURLWeb;
        } else if (!TextUtils.isEmpty(request.mImageURL)) {
            try {
                mediaMessage.setThumbImage(request.getImage());
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        //创建一个SendMessageToDD.Req请求，并将mMediaMessage对象放进去
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;

        //调用IDDShareApi对象的sendReq方法将请求发出
        ddApi.sendReq(req);

        // This is reported only after sendReq returns, with the app-entry event type.
        reportDingClick(true);
    }

    /**
     * Logs nothing unless the request is a ShareImageRequest with a non-empty description; the
     * flag picks event type enter_app when true and enter_popup when false.
     */
    public void reportDingClick(boolean isAppEnter) {
        if (messageReq instanceof ShareImageRequest) {
            String pageSource = ((ShareImageRequest) messageReq).description;
            if (!TextUtils.isEmpty(pageSource)) {
                ShareEventData data = new ShareEventData();
                data.page_key = "share_page";
                data.page_name = "分享页面";
                data.cli_res_type = "click_dingding";
                data.cli_res_name = "点击钉钉";
                data.pageSource = pageSource;
                data.eventType = isAppEnter ? "enter_app" : "enter_popup";

                Util.clickEvent(data);
            }
        }
    }
}

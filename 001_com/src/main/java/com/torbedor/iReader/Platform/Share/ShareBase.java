/*
 * Base for the share platforms: it holds the context, the message and the status listener, and
 * leaves share(), isReady() and login() to subclasses. The helpers report an outcome three ways:
 * to the Share singleton's status, to the IShareStatus listener, and as a signed form posted to
 * the share-result URL. finishWithStatus(), reportServerResult() and clearState() null the
 * context, message and listener, so one instance serves one share.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpsClient;
import com.torbedor.read.edu.R;

import java.util.Map;

import app.core.NetCallback;

public abstract class ShareBase {
    public Context context;
    public MessageReq message;
    public IShareStatus shareStatus;

    public ShareBase(Context context, MessageReq message) {
        this.context = context;
        this.message = message;
    }

    public abstract void share();

    public abstract boolean isReady();

    public abstract void login();

    /** Makes the platform ready to share: the same as login(). */
    public void prepare() {
        login();
    }

    /**
     * Posts the signed result without using the reply and without clearing state. The app id sent
     * as thirdUserId depends on the platform and stays empty for the others. Needs a non-null
     * message.
     */
    public void reportShareResult() {
        String userName = Account.getInstance().getUserName();
        String thirdUserId = "";
        if (message.mEnum == ShareEnum.QQ || message.mEnum == ShareEnum.QQ_ZONE) {
            thirdUserId = ThirdAuthorUtil.getAppId(context, "qq");
        } else if (message.mEnum == ShareEnum.WEIBO) {
            thirdUserId = ThirdAuthorUtil.getAppId(context, "weibo");
        } else if (message.mEnum == ShareEnum.WEIXIN || message.mEnum == ShareEnum.WEIXIN_FRIEND) {
            thirdUserId = ThirdAuthorUtil.getAppId(context, "weixin");
        }
        Map<String, String> params = message.getAttractMap(userName, thirdUserId);
        AccountLoginBase.signParams(params);
        NetCallback netCallback = new NetCallback() {
            @Override
            public void onResult(int errneo, Object response) {

            }
        };
        HttpsClient channel = new HttpsClient(netCallback);
        channel.postForm(URL.appendURLParam(URL.URL_ACCOUNT_K12_SHARE_RESULT), params);
    }

    /**
     * Delivers status 8 to the listener on the UI thread, so context must be an Activity.
     */
    public void notifyShareStatus() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shareStatus != null) {
                    shareStatus.onShareStatus(message, 8, "");
                }
            }
        });
    }

    /**
     * Calls the listener before clearState() so it still sees the message, and recycles the
     * singleton before the fields are cleared.
     */
    public void finishWithStatus(int status, String msg) {
        Share.getInstance().setSharedStatus(status);
        if (shareStatus != null) {
            shareStatus.onShareStatus(message, status, msg);
        }
        Share.getInstance().recycle();
        clearState();
    }

    public void reportServerResult() {
        if (message == null) {
            LOG.I("share", "onCallBackServer fail");
            return;
        }
        if (message.mEnum == ShareEnum.WEIXIN_FRIEND) {
            // 朋友圈分享不回调服务端
            return;
        }
        String userName = Account.getInstance().getUserName();
        String thirdUserId = "";
        if (message.mEnum == ShareEnum.QQ || message.mEnum == ShareEnum.QQ_ZONE) {
            thirdUserId = ThirdAuthorUtil.getAppId(context, "qq");
        } else if (message.mEnum == ShareEnum.WEIBO) {
            thirdUserId = ThirdAuthorUtil.getAppId(context, "weibo");
        } else if (message.mEnum == ShareEnum.WEIXIN || message.mEnum == ShareEnum.WEIXIN_FRIEND) {
            thirdUserId = ThirdAuthorUtil.getAppId(context, "weixin");
        } else if (message.mEnum == ShareEnum.ALIPAY) {
            thirdUserId = ThirdAuthorUtil.getAppId(context, "ap_share");
        }
        // The signed params are built before clearState() nulls the message; nothing after this
        // point reads it.
        Map<String, String> params = message.getAttractMap(userName, thirdUserId);
        AccountLoginBase.signParams(params);
        clearState();
        NetCallback netCallback = new NetCallback() {
            @Override
            public void onResult(int errneo, Object response) {
                if (errneo == 0) {
                    clearState();
                }
            }
        };
        HttpsClient channel = new HttpsClient(netCallback);
        channel.postForm(URL.appendURLParam(URL.URL_ACCOUNT_K12_SHARE_RESULT), params);
    }

    /**
     * Order matters: the listener gets status 0 first, because reportServerResult() clears the
     * message and the listener before posting.
     */
    public void onShareSuccess() {
        Share.getInstance().setSharedStatus(0);
        if (shareStatus != null) {
            shareStatus.onShareStatus(message, 0, "");
        }
        reportServerResult();
        Share.getInstance().recycle();
    }

    /**
     * Shows the share editor with this message; the typed text becomes the content and the share
     * goes out without the editor again.
     */
    public void showEdit() {
        // Passes the image path only for image messages and the book name only for notes; other
        // types get empty strings.
        String imagePath = message instanceof MessageReqImage ? ((MessageReqImage) message).mImageURL : "";
        new UIShareEdit((Activity) context, R.array.share_edit_btn, new IShareEdit() {
            @Override
            public void onEdit(String text, String screenImagePath) {
                // Empty text keeps the original content. isHideEdit is set so later checks, such
                // as QqShare's bindCallback, go straight to share().
                if (!android.text.TextUtils.isEmpty(text)) {
                    message.mContent = text;
                }
                message.isHideEdit = true;
                share();
            }
        }, UIShareEdit.initBundle(message.mTitle, message.mContent, message.mSummary, imagePath,
                message instanceof MessageReqNote ? ((MessageReqNote) message).getBookName() : "", "", false)).show();
    }

    /**
     * Drops the references to the context, message and listener, which ends this instance's share.
     */
    public void clearState() {
        message = null;
        context = null;
        shareStatus = null;
    }

    public void setIShareStatus(IShareStatus status) {
        shareStatus = status;
    }

}

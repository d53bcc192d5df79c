/*
 * Sends a MessageReq to QQ or Qzone through the Tencent SDK, building a different bundle for local
 * book entries, note messages, image messages, and any other message handled inline in share().
 * isReady() reports the "qq" authorization and records the network type that the share paths read.
 * login() starts authorization; its bindCallback then either asks the listener for the editor
 * (status 8) or calls share() directly. SDK results come back through qqListener, fed by
 * handleActivityResult(), and end in onShareSuccess() or finishWithStatus() from ShareBase.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.account.PlatformLoginRequest;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.BehaviorEvent;
import app.core.ConnectionListener;
import app.core.ImageEntry;
import app.core.LocalImageEntry;
import app.core.StringUtil;

public class QqShare extends ShareBase {
    /**
     * SDK handle built in the constructor from the app id registered for "qq";
     * handleActivityResult() forwards nothing while it is null.
     */
    private Tencent tencent;

    /**
     * Set only by isReady(), true for net types 2 and 4. The share paths read it, so it stays
     * false unless isReady() ran before share().
     */
    private boolean isMobileNetwork;
    /**
     * When false, the next activity result is dropped instead of reaching the SDK;
     * handleActivityResult() then sets it back to true, so one suspend covers exactly one result.
     */
    private boolean resultExpected = true;

    /**
     * SDK callback passed to every share call in this class. Cancel recycles the Share singleton
     * without telling the listener, completion goes through onShareSuccess(), and errors end with
     * status 2.
     */
    private IUiListener qqListener = new IUiListener() {

        @Override
        public void onCancel() {
            Share.getInstance().recycle();
        }

        @Override
        public void onComplete(Object o) {
            // onShareSuccess() sets status 0, notifies the listener, posts the result to the
            // server and recycles the singleton.
            onShareSuccess();
        }

        @Override
        public void onError(UiError error) {
            String errorMsg = "分享失败";
            // Keeps the default "分享失败" text when the error is null, has no message, or only says
            // "unknown error"; otherwise the SDK's own text is passed on.
            if (error != null && !TextUtils.isEmpty(error.errorMessage) && !"unknown error".equals(error.errorMessage)) {
                errorMsg = error.errorMessage;
            }
            finishWithStatus(2, errorMsg);
        }
    };

    /**
     * Runs when the "qq" authorization started by login() ends.
     */
    private ConnectionListener bindCallback = new ConnectionListener() {

        @Override
        public void onEvent2(boolean isSuccess, int eventType, String msg) {
            // Three outcomes: authorized now, so continue; login reported success but isReady()
            // still says not authorized, so end with status 2; neither, so only a toast is shown
            // and no status is sent.
            if (isReady() || isSuccess) {
                if (isReady()) {
                    // While the editor is still pending, status 8 asks the listener to show it;
                    // showEdit() later sets isHideEdit and calls share(). Once editing is done the
                    // share goes straight out.
                    if (!message.isHideEdit) {
                        notifyShareStatus();
                    } else {
                        share();
                    }
                } else {
                    finishWithStatus(2, context.getString(R.string.authorize_failure));
                }
            } else {
                APP.showToast(R.string.authorize_failure);
            }
        }

        @Override
        public void onStart3() {

        }

        @Override
        public void onStop() {

        }
    };

    /**
     * Decides whether the account may switch during QQ authorization: allowed when there was no
     * previous user or the same user signs in again, refused when a different user was signed in
     * (last "a", current "b" returns false).
     */
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String lastUserName, String currentUserName) {
            if (StringUtil.isEmpty(lastUserName)) {
                return true;
            } else if (!StringUtil.isEmpty(lastUserName) && lastUserName.equals(currentUserName)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String lastUserName, String currentUserName) {
            return true;
        }
    };

    /**
     * Creates one Tencent instance per QqShare, looking up the app id through the application
     * context and giving the SDK the context passed in.
     */
    public QqShare(Context con, MessageReq msg) {
        super(con, msg);
        String apiId = ThirdAuthorUtil.getAppId(APP.getAppContext(), "qq");
        tencent = Tencent.createInstance(apiId, con);
    }

    /**
     * Scans every installed package for "com.tencent.mobileqq", comparing in lower case. A missing
     * PackageManager, or any Throwable during the scan, yields false.
     */
    public static boolean isQQInstalled(Context p) {
        try {
            PackageManager pm = p.getApplicationContext().getPackageManager();
            if (pm == null) {
                return false;
            }
            List<PackageInfo> pinfo = pm.getInstalledPackages(0);
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName;
                    if ("com.tencent.mobileqq".equals(pn.toLowerCase(Locale.ENGLISH))) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {

        }
        return false;
    }

    private void shareBook(LocalImageEntry entry) {

        // On a mobile network a local book's cover is swapped for a server URL: position 0 uses
        // the default cover store, and any other position is appended to the cover download URL
        // (position 1234 gives URL_COVER_DOWNLOAD + "1234").
        if (isMobileNetwork && entry.isLocal()) {
            if (entry.position == 0) {
                entry.mImageURL = ShareUtil.getDefualtCoverStore();
            } else if (entry.position != 0) {
                entry.mImageURL = URL.URL_COVER_DOWNLOAD + entry.position;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("appName", context.getString(com.apm.applog.R.string.app_name));
        bundle.putString("summary", StringUtil.isNotEmpty(message.mSummary) ? message.mContent : message.mSummary);

        bundle.putString("title", message.mTitle);
        String mExtraUrl = StringUtil.isNotEmpty(entry.shareUrl) ? ShareUtil.getDefaultShareURL() : entry.shareUrl;
        // Tags the target URL with this instance's hash code as a "uique" parameter.
        mExtraUrl = mExtraUrl + "&uique=" + this.hashCode();

        if (message.mEnum == ShareEnum.QQ_ZONE) {
            // The default cover is set before the local check, so the check below also applies to
            // the fallback path.
            if (!entry.hasImage()) {
                entry.mImageURL = ShareUtil.getDefaultCoverPath();
            }
            if (entry.isLocal()) {
                // 本地图片先存入缓存目录，再以文件路径分享
                String fileUrl = PATH.getCacheDir() + MD5.getMD5(entry.mImageURL);
                Bitmap bitmap = VolleyLoader.getInstance().get(entry.mImageURL, 0, 0);
                BitmapUtil.saveBitmap(bitmap, fileUrl);
                BitmapUtil.recycle(bitmap);
                entry.mImageURL = fileUrl;
            }
            ArrayList<String> list = new ArrayList<String>();
            if (!StringUtil.isNotEmpty(entry.mImageURL)) {
                list.add(entry.mImageURL);
            }
            bundle.putStringArrayList("imageUrl", list);
            bundle.putString("targetUrl", mExtraUrl);
            // Qzone link share: req_type 1 with an image list and a target URL, sent through
            // shareToQzone().
            bundle.putInt("req_type", 1);
            tencent.shareToQzone((Activity) context, bundle, qqListener);
        } else {

            if (!entry.hasImage()) {
                entry.mImageURL = ShareUtil.getDefaultCoverPath();
            }
            bundle.putString("imageUrl", entry.mImageURL);
            bundle.putString("targetUrl", mExtraUrl);
            bundle.putInt("req_type", 1);
            // QQ link share with req_type 1 and cflag 2, sent through shareToQQ() with a single
            // image URL.
            bundle.putInt("cflag", 2);
            tencent.shareToQQ((Activity) context, bundle, qqListener);
        }

    }

    /**
     * Shares an image message. A local image on a mobile network ends at once with status 2 and
     * the share_qq_wap_fail text, before any bundle is built.
     */
    private void shareImage(MessageReqImage msg) {

        if (isMobileNetwork && msg.isLocal()) {
            finishWithStatus(2, context.getString(R.string.share_qq_wap_fail));
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("appName", context.getString(com.apm.applog.R.string.app_name));
        bundle.putString("summary", StringUtil.isNotEmpty(message.mSummary) ? message.mContent : message.mSummary);

        bundle.putString("title", message.mTitle);
        // The link falls back to the default share URL when the message has no mExtraUrl.
        String mExtraUrl = TextUtils.isEmpty(msg.mExtraUrl) ? ShareUtil.getDefaultShareURL() : msg.mExtraUrl;

        if (message.mEnum == ShareEnum.QQ_ZONE) {
            ArrayList<String> list = new ArrayList<String>();
            if (!StringUtil.isNotEmpty(msg.mImageURL)) {
                list.add(msg.mImageURL);
            }
            // Qzone uses publishToQzone() with req_type 3, puts the link under "imageLocalUrl",
            // and attaches an extMap bundle holding fixed scene and callback strings.
            bundle.putInt("req_type", 3);
            bundle.putStringArrayList("imageUrl", list);
            bundle.putString("imageLocalUrl", mExtraUrl);
            Bundle _extMap = new Bundle();
            _extMap.putString("hulian_extra_scene", "分享场景");
            _extMap.putString("hulian_call_back", "回调信息");
            bundle.putBundle("extMap", _extMap);
            tencent.publishToQzone((Activity) context, bundle, qqListener);
        } else {

            // QQ image share with req_type 5: local images go under "imageLocalUrl" and network
            // images under "imageUrl". An image that is neither leaves the bundle with no image
            // and no req_type.
            if (msg.isLocal()) {
                bundle.putString("imageLocalUrl", msg.mImageURL);
                bundle.putInt("req_type", 5);
            } else if (msg.isNet()) {
                bundle.putString("imageUrl", msg.mImageURL);
                bundle.putInt("req_type", 5);
            }
            tencent.shareToQQ((Activity) context, bundle, qqListener);
        }
    }

    /**
     * Follows the same flow as shareImage(), but the link comes from the note's book URL, with the
     * default share URL as fallback.
     */
    private void shareNote(MessageReqNote msg) {
        if (isMobileNetwork && msg.isLocal()) {
            finishWithStatus(2, context.getString(R.string.share_qq_wap_fail));
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("appName", context.getString(com.apm.applog.R.string.app_name));
        bundle.putString("summary", StringUtil.isNotEmpty(message.mSummary) ? message.mContent : message.mSummary);

        bundle.putString("title", message.mTitle);
        String mExtraUrl = msg.mBookUrl;
        if (StringUtil.isEmpty(mExtraUrl)) {
            mExtraUrl = ShareUtil.getDefaultShareURL();
        }

        if (message.mEnum == ShareEnum.QQ_ZONE) {
            ArrayList<String> list = new ArrayList<String>();
            if (!StringUtil.isNotEmpty(msg.mImageURL)) {
                list.add(msg.mImageURL);
            }
            bundle.putInt("req_type", 3);
            bundle.putStringArrayList("imageUrl", list);
            bundle.putString("imageLocalUrl", mExtraUrl);
            Bundle _extMap = new Bundle();
            _extMap.putString("hulian_extra_scene", "分享场景");
            _extMap.putString("hulian_call_back", "回调信息");
            bundle.putBundle("extMap", _extMap);
            tencent.publishToQzone((Activity) context, bundle, qqListener);
        } else {
            // Unlike shareImage(), this QQ branch always passes the note image as a local path,
            // whether or not the image is local.
            bundle.putString("imageLocalUrl", msg.mImageURL);
            bundle.putInt("req_type", 5);
            tencent.shareToQQ((Activity) context, bundle, qqListener);
        }
    }

    @Override
    public void share() {
        // Fails fast before reading the message. With no QQ app it logs the click and ends with
        // status 11; with no network (net type -1) it ends with status 12.
        if (!isQQInstalled(context)) {
            reportShareClick(false);
            finishWithStatus(11, APP.getString(R.string.tip_no_qq));
            return;
        }

        if (Device.getNetType() == -1) {
            finishWithStatus(12, context.getString(R.string.share_fail));
            return;
        }

        String uri = "";
        String imageUri = "";
        String thumbUrl = "";
        // LocalImageEntry is tested before ImageEntry, so a message matching both goes to
        // shareBook(). Notes and image messages also return through their own methods, which
        // leaves only ImageEntry and unmatched types for the inline bundle below.
        if (message instanceof LocalImageEntry) {
            LocalImageEntry entry = (LocalImageEntry) message;
            uri = entry.shareUrl;
            shareBook(entry);
            return;
        } else if (message instanceof ImageEntry) {
            ImageEntry entry = (ImageEntry) message;
            uri = entry.shareUrl;
            imageUri = entry.mImageURL;
            thumbUrl = entry.mImageURLWeb;
        } else if (message instanceof MessageReqNote) {
            MessageReqNote note = (MessageReqNote) message;
            uri = note.mBookUrl;
            shareNote(note);
            return;
        } else if (message instanceof MessageReqImage) {
            MessageReqImage image = (MessageReqImage) message;
            uri = image.mImageURL;
            shareImage(image);
            return;
        }

        // Inline path for ImageEntry and any MessageReq not matched above; for unmatched types the
        // image and thumbnail stay empty.
        Bundle bundle = new Bundle();
        bundle.putString("appName", context.getString(com.apm.applog.R.string.app_name));
        bundle.putString("summary", StringUtil.isNotEmpty(message.mSummary) ? message.mContent : message.mSummary);

        bundle.putString("title", message.mTitle);
        String mExtraUrl = uri;
        // Only Qzone fills an empty link with the default share URL here; the QQ branch picks its
        // link further down.
        if (message.mEnum == ShareEnum.QQ_ZONE) {
            if (StringUtil.isEmpty(uri)) {
                mExtraUrl = ShareUtil.getDefaultShareURL();
            }
        }

        if (message.mEnum == ShareEnum.QQ_ZONE) {
            ArrayList<String> list = new ArrayList<String>();
            if (!StringUtil.isNotEmpty(imageUri)) {
                list.add(imageUri);
            }
            bundle.putStringArrayList("imageUrl", list);
            bundle.putString("targetUrl", mExtraUrl);
            bundle.putInt("req_type", 1);
            tencent.shareToQzone((Activity) context, bundle, qqListener);
        } else {
            if (!StringUtil.isNotEmpty(thumbUrl) && thumbUrl.toLowerCase().startsWith("http")) {
                bundle.putString("imageUrl", thumbUrl);
            }

            // A local file at imageUri replaces any thumbnail URL stored above, because the bundle
            // keeps the last value put under "imageUrl".
            if (FILE.isExist(imageUri)) {
                bundle.putString("imageUrl", imageUri);
            }

            mExtraUrl = StringUtil.isNotEmpty(uri) ? ShareUtil.getDefaultShareURL() : uri;
            bundle.putString("targetUrl", mExtraUrl);

            bundle.putInt("req_type", 1);
            bundle.putInt("cflag", 2);
            tencent.shareToQQ((Activity) context, bundle, qqListener);
        }

    }

    /**
     * Logs a click only for ImageEntry messages that have a share URL. isFromApp is true only once
     * login() has started authorization, and false when QQ turns out to be missing.
     */
    public void reportShareClick(boolean isFromApp) {
        if (message instanceof ImageEntry && !TextUtils.isEmpty(((ImageEntry)message).shareUrl)) {
            // 分享页-点击qq按钮
            BehaviorEvent event = new BehaviorEvent();
            event.page_key = "share_page";
            event.page_name = "分享页面";

            if (message.mEnum == ShareEnum.QQ) {
                event.cli_res_type = "click_qq";
                event.cli_res_name = "点击qq";
            } else if (message.mEnum == ShareEnum.QQ_ZONE) {
                event.cli_res_type = "click_qq_space";
                event.cli_res_name = "点击qq空间";
            }
            event.cli_res_name = message.mEnum == ShareEnum.QQ ? "点击qq" : "点击qq空间";
            event.shareUrl = ((ImageEntry)message).shareUrl;
            event.enterType = isFromApp ? "enter_app" : "enter_popup";
            Util.clickEvent(event);
        }
    }

    /**
     * Makes handleActivityResult() ignore the next activity result.
     */
    public void suspendResultHandling() {
        resultExpected = false;
    }

    /**
     * Hands an activity result to the SDK, which then calls qqListener. A suspended call is
     * skipped once and re-arms the flag.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (tencent != null && resultExpected) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        if (!resultExpected) {
            resultExpected = true;
        }
    }

    @Override
    public boolean isReady() {
        // Besides checking the "qq" authorization, records whether the current net type is 2 or 4
        // for the mobile-network checks in the share paths.
        int ntype = Device.getNetType(context);
        isMobileNetwork = (ntype == 2 || ntype == 4);
        return ThirdAuthorUtil.isAuthorized(context, "qq");
    }

    @Override
    public void login() {
        // Handles a missing QQ app the same way share() does. Otherwise it starts "qq"
        // authorization with bindCallback and accountChangeCallback and reports the click as
        // coming from the app.
        if (!isQQInstalled(context)) {
            reportShareClick(false);
            finishWithStatus(11, APP.getString(R.string.tip_no_qq));
            return;
        }
        PlatformLoginRequest req = new PlatformLoginRequest();
        req.setBundingCallback(bindCallback);
        req.setAccountChangeCallback(accountChangeCallback);
        ThirdAuthorLogin authorizer = new ThirdAuthorLogin(req);
        authorizer.startAuthorize(context, "qq");
        reportShareClick(true);
    }
}

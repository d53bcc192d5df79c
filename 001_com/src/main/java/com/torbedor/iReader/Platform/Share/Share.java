/*
 * Builds a share request from caller fields, maps a type string to a target platform and hands the
 * request to a per-platform ShareBase that this singleton keeps as its current base. doShare wraps
 * the inputs in a MessageReq subtype chosen by rightScheme. For image messages it first downloads
 * the picture into the cache directory, then calls onShare. onShare installs the matching
 * ShareBase on the UI thread and attaches the status callback, and dispatchShare then prepares the
 * base, shows its edit box or shares. Platform result callbacks reach that same base only while
 * its message enum matches. init loads the channel list once.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.ImageEntry;
import app.core.LocalImageEntry;
import app.core.ShareChannelItem;
import app.core.StringUtil;

public class Share {
    /**
     * Only the sign bit is set, so this equals Integer.MIN_VALUE; it is the starting value of
     * sharedStatus until setSharedStatus replaces it.
     */
    public static final int SHARE_STATUS_INIT = 0x80000000;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance to another thread.
     */
    private static volatile Share instance;
    /**
     * Current platform handler: onShare replaces it for every share, recycle clears it, and the
     * platform callbacks below act on whatever it holds.
     */
    private ShareBase base;
    private int sharedStatus = SHARE_STATUS_INIT;
    private boolean initialized = false;

    /**
     * Stays null until init parses a non-empty config; after a full parse it is ordered by
     * ascending sort value.
     */
    private List<ShareChannelItem> shareTypes;

    /**
     * Orders channels by ascending sort; Collections.sort is stable, so entries with equal sort
     * keep their config order, e.g. sorts 3, 1, 3 give 1, 3, 3 with the two 3s unchanged.
     */
    private Comparator<ShareChannelItem> sortComparator = new Comparator<ShareChannelItem>() {
        @Override
        public int compare(ShareChannelItem lhs, ShareChannelItem rhs) {
            // Comparing with branches rather than returning t1 - t2 keeps the sign right even when
            // the difference would overflow an int.
            int t1 = lhs.sort;
            int t2 = rhs.sort;
            if (t1 > t2) {
                return 1;
            } else if (t1 < t2) {
                return -1;
            } else {
                return 0;
            }
        }

    };

    /**
     * Loads the channel list with the application context, so the first getInstance already has
     * shareTypes filled.
     */
    private Share() {
        if (!this.initialized) {
            init(IreaderApplication.getInstance());
        }
    }

    /**
     * Requires base to be set. A base that is not ready is only prepared here; resumeShare can
     * call this again later. Once it is ready, the edit box is shown and sharing stops there
     * unless the message hides the edit box, in which case share runs directly.
     */
    private void dispatchShare() {
        if (!this.base.isReady()) {
            this.base.prepare();
        } else {
            if (base.isReady()) {
                if (!base.message.isHideEdit) {
                    base.showEdit();
                    return;
                }
            }
            if (base.isReady()) {
                this.base.share();
            }
        }

    }


    /**
     * Posts to the UI thread. The poster dialog appears only when there is a current activity, the
     * speaker is passed only for ImageEntry requests, and the toast is skipped for an empty text.
     */
    private void showDialogAndToast(final MessageReq req, final String toast) {//分享失败，显示发海报弹窗及toast
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (APP.getCurrActivity() != null) {
                    PosterShareDialog posterShareDialog = new PosterShareDialog(APP.getCurrActivity());
                    posterShareDialog.setPosterData(req.mPosterUrl, req.mTitle, req instanceof ImageEntry ? ((ImageEntry) req).mSpeaker : null);
                    posterShareDialog.show();
                }
                if (!TextUtils.isEmpty(toast)) {
                    APP.showToast(toast);
                }
            }
        });

    }

    public static void showShareDialog(Share share, MessageReq req, String toast) {
        share.showDialogAndToast(req, toast);
    }

    /**
     * Re-enters dispatchShare on the given instance; onShare calls it after installing a new base.
     */
    public static void resumeShare(Share share) {
        share.dispatchShare();
    }

    /**
     * Double-checked locking: the unsynchronized first check keeps later calls lock-free, and the
     * second check inside the lock stops two threads from both constructing.
     */
    public static final Share getInstance() {
        if (instance == null) {
            synchronized (Share.class) {
                if (instance == null) {
                    instance = new Share();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the base it was given so callers can chain on it.
     */
    public static ShareBase setBase(Share share, ShareBase shareBase) {
        share.base = shareBase;
        return shareBase;
    }

    public static ShareBase getBase(Share share) {
        return share.base;
    }

    /**
     * @param shareType      分享类型
     * @param url            链接
     * @param imgUrl         分享图片
     * @param speaker        分享卡片作者名字
     * @param showEdit       分享编辑框显示
     * @param attr           附加信息
     * @param iShareStatus   分享状态回调
     */
    public void doShare(Activity activity, String shareType, String head, String title, String context, String rightText, String rightScheme, String url, String imgUrl, String speaker, boolean showEdit, JSONObject attr, IShareStatus iShareStatus) {
        // Same share with no circle info.
        doShare(activity, shareType, head, title, context, rightText, rightScheme, url, imgUrl, speaker, null, showEdit, attr, iShareStatus);
    }

    /**
     * @param shareType      分享类型
     * @param url            链接
     * @param imgUrl         分享图片
     * @param speaker        分享卡片作者名字
     * @param circleInfo     小组信息
     * @param showEdit       分享编辑框显示
     * @param attr           附加信息
     * @param iShareStatus   分享状态回调
     */
    public void doShare(Activity activity, String shareType, String head, String title, String context, String rightText, String rightScheme, String url, String imgUrl, String speaker, String circleInfo, boolean showEdit, JSONObject attr, IShareStatus iShareStatus) {
        // Fills in an empty poster URL and turns on the poster dialog for failed downloads;
        // showEdit is passed on as isEdit.
        doShare(activity, shareType, head, title, context, rightText, rightScheme, url, imgUrl, speaker, circleInfo, "", showEdit, true, attr, iShareStatus);
    }

    /**
     * @param shareType       分享类型
     * @param url             链接
     * @param imgUrl          分享图片
     * @param speaker         分享卡片作者名字
     * @param circleInfo      小组信息
     * @param posterUrl       海报链接
     * @param isEdit          分享编辑框显示
     * @param showErrorPoster 分享失败是否显示海报弹窗
     * @param attr            附加信息
     * @param iShareStatus    分享状态回调
     */

    public void doShare(Activity activity, String shareType, String head, String title, String context, String rightText, String rightScheme, String url, String imgUrl, String speaker, String circleInfo, String posterUrl, boolean isEdit, boolean showErrorPoster, JSONObject attr, IShareStatus iShareStatus) {
        // The message type depends on rightScheme, which must not be null. The book type gives a
        // LocalImageEntry and the image type gives a MessageReqImage. Any other scheme gives an
        // ImageEntry when url is non-empty and a plain MessageReq when it is empty.
        final MessageReq message;
        if (rightScheme.equalsIgnoreCase(ShareUtil.getTypeBook())) {
            message = new LocalImageEntry(head, title, context, rightText, rightScheme, url, imgUrl, "");
        } else if (rightScheme.equalsIgnoreCase(ShareUtil.getTypeImage())) {
            message = new MessageReqImage(head, title, context, rightText, rightScheme, imgUrl, url);
        } else if (!StringUtil.isEmpty(url)) {
            message = new ImageEntry(head, title, context, rightText, rightScheme, url, imgUrl);
        } else {
            message = new MessageReq(head, title, context, rightText, rightScheme);
        }
        message.showErrorPoster = showErrorPoster;
        // Speaker and circle info are only written when non-empty, so empty values leave the
        // message's own defaults in place.
        if (!TextUtils.isEmpty(speaker)) {
            message.mSpeaker = StringUtil.isEmpty(speaker) ? ShareUtil.defaultWebSpeaker() : speaker;
        }
        if (!TextUtils.isEmpty(circleInfo)) {
            message.mCircleInfo = circleInfo;
        }
        // shareType must not be null and is matched ignoring case, so "WeiXin" selects WEIXIN.
        // Unknown strings stay NONE, which onShare reports back with status 7. Only the sina
        // branch reads isEdit, hiding the edit box when it is false.
        ShareEnum shareEnum = ShareEnum.NONE;
        if (shareType.equalsIgnoreCase("sina")) {
            shareEnum = ShareEnum.WEIBO;
            message.isHideEdit = !isEdit;
        } else if (shareType.equalsIgnoreCase("qq")) {
            shareEnum = ShareEnum.QQ;
        } else if (shareType.equalsIgnoreCase("qq_zone")) {
            shareEnum = ShareEnum.QQ_ZONE;
        } else if (shareType.equalsIgnoreCase("weixin")) {
            shareEnum = ShareEnum.WEIXIN;
        } else if (shareType.equalsIgnoreCase("weixin_friend")) {
            shareEnum = ShareEnum.WEIXIN_FRIEND;
        } else if (shareType.equalsIgnoreCase("sms")) {
            shareEnum = ShareEnum.SMS;
        } else if (shareType.equalsIgnoreCase("alipay")) {
            shareEnum = ShareEnum.ALIPAY;
        } else if (shareType.equalsIgnoreCase("other")) {
            shareEnum = ShareEnum.OTHER;
        } else if (shareType.equalsIgnoreCase("none_group")) {
            shareEnum = ShareEnum.NONE_GROUP;
        } else if (shareType.equalsIgnoreCase("dingding")) {
            shareEnum = ShareEnum.DING;
        }
        // A group share with no circle info is turned into NONE, so onShare rejects it instead of
        // sending it to a group handler.
        if (TextUtils.isEmpty(circleInfo) && shareEnum == ShareEnum.NONE_GROUP) {
            shareEnum = ShareEnum.NONE;
        }
        message.mEnum = shareEnum;
        if (attr != null) {
            message.add(attr.toString());
        }

        // An empty posterUrl, as passed by the shorter overloads, leaves the message's poster link
        // untouched.
        if (!TextUtils.isEmpty(posterUrl)) {
            message.setPosterUrl(posterUrl);
        }
        // Only a MessageReqImage goes through the image download below.
        if (!StringUtil.isEmpty(imgUrl) && message instanceof MessageReqImage) {
            final MessageReqImage reqImage = ((MessageReqImage) message);
            // The file name is the URL's hashCode under the cache directory, so the same URL
            // always maps to the same file. An existing file skips the download and the message
            // points at the local copy.
            final String saveImgPath = PATH.getCacheDir() + reqImage.mImageURL.hashCode();
            if (FILE.isExist(saveImgPath)) {
                reqImage.mImageURL = saveImgPath;
                onShare(activity, shareEnum, message, iShareStatus);
                return;
            }
            final CacheHttpClient client = new CacheHttpClient();

            client.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel protocol, int StateCode, Object objResponse) {
                    // Only code 0 (failure) and code 7 (done) are handled; other event codes are
                    // ignored and the progress dialog stays up.
                    switch (StateCode) {
                        case 0: // 下载失败
                            APP.hideProgressDialog();
                            // With showErrorPoster the failure opens the poster dialog plus the
                            // no-network toast; otherwise only a toast is shown. A web caller is
                            // also told status 2.
                            if (message.showErrorPoster) {
                                showDialogAndToast(message, APP.getString(R.string.tip_share_no_net));
                            } else {
                                APP.showToast("网络异常，请稍后重试");
                            }
                            if (iShareStatus instanceof WebShareStatus) {
                                ((WebShareStatus) iShareStatus).sendShareStatus(2);
                            }

                            break;

                        case 7: // 下载完成
                            APP.hideProgressDialog();
                            // A finished download with no file on disk always opens the poster
                            // dialog, whatever showErrorPoster says, and the share is not started.
                            if (!FILE.isExist(saveImgPath)) {//保存图片失败，显示海报弹窗
                                showDialogAndToast(message, APP.getString(R.string.tip_share_no_net));
                            } else {
                                reqImage.mImageURL = saveImgPath;
                                onShare(activity, reqImage.mEnum, reqImage, iShareStatus);
                            }
                            break;
                    }
                }

            });
            // Cancelling the progress dialog cancels the client; both handled outcomes hide the
            // dialog themselves.
            APP.showProgressDialog(APP.getString(R.string.tip_loading), new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object msg) {
                    client.cancel();
                }
            }, null);
            // Starts only after the listener and dialog are in place, so no event arrives before
            // it can be handled.
            client.download(reqImage.mImageURL, saveImgPath);

        } else {
            onShare(activity, shareEnum, message, iShareStatus);
        }
    }

    /**
     * Returns the field itself, which is null when init found no usable config.
     */
    public synchronized List<ShareChannelItem> getShareTypes() {
        return shareTypes;
    }

    public int getSharedStatus() {
        return sharedStatus;
    }

    public ShareBase getmBase() {
        return base;
    }

    /**
     * Data cached under key 11 wins; only when it is empty is the bundled share.cfg asset read as
     * UTF-8. Each array entry must have type and sort, while name and iconUrl default to empty.
     * Any exception is only logged, and initialized is set in finally, so a bad config is never
     * retried. Such a config can leave shareTypes null, or partly filled and unsorted when parsing
     * stops mid-array.
     */
    public synchronized void init(Context context) {
        if (initialized) return;

        String s = com.torbedor.iReader.Platform.msg.channel.TaskFileCache.getInstance().getData(String.valueOf(11));
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            if (StringUtil.isEmpty(s)) {
                is = context.getAssets().open("share.cfg");
                byte[] buff = new byte[4096];
                int size = 0;
                os = new ByteArrayOutputStream();
                // Reads in 4096-byte chunks and stops as soon as read returns 0 or -1.
                while ((size = is.read(buff, 0, buff.length)) > 0) {
                    os.write(buff, 0, size);
                }
                // An empty asset leaves s empty, so the parse below is skipped and shareTypes
                // stays null.
                if (os.size() > 0) {
                    s = new String(os.toByteArray(), "UTF-8");
                }
            }
            if (!StringUtil.isEmpty(s)) {
                JSONArray array = new JSONArray(s);
                int count = array.length();
                shareTypes = new ArrayList<>(count);
                Log.e("TEST", array.toString());
                for (int i = 0; i < count; i++) {
                    JSONObject object = array.getJSONObject(i);
                    String name = object.optString("name", "");
                    String type = object.getString("type");
                    int sort = object.getInt("sort");
                    String iconUrl = object.optString("iconUrl", "");
                    ShareChannelItem shareInfo3 = new ShareChannelItem();
                    // Types are stored lower-cased, so "QQ" in the config becomes "qq".
                    shareInfo3.type = type.toLowerCase();
                    shareInfo3.sort = sort;
                    shareInfo3.iconUrl = iconUrl;
                    shareInfo3.name = name;
                    shareTypes.add(shareInfo3);
                }
                if (shareTypes.size() > 0) {
                    Collections.sort(shareTypes, sortComparator);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(is);
            FILE.close(os);
            initialized = true;
        }
    }

    /**
     * Continues after the user has edited the text: the new message and callback replace those on
     * the current base, and sharing goes ahead without showing the edit box again. Nothing happens
     * when no base is installed.
     */
    public final synchronized void onEditedShare(final Activity activity, final MessageReq message, final IShareStatus iShareStatus) {
        if (this.base != null) {
            this.base.message = message;
            this.base.setIShareStatus(iShareStatus);

            if (!this.base.isReady()) {
                this.base.prepare();
            } else if (base.isReady()) {
                this.base.share();
            }
        }
    }

    public final synchronized void onShare(Activity activity, ShareEnum shareEnum, MessageReq message, IShareStatus status) {
        onShare(activity, shareEnum, message, status, false);
    }

    /**
     * A null activity or message returns without any callback. mEnum is written before posting, so
     * the runnable reads the enum passed here. The handler swap and dispatch then happen on the UI
     * thread.
     */
    public final synchronized void onShare(final Activity activity, final ShareEnum shareEnum, final MessageReq message,
                                           final IShareStatus status, final boolean isSmsContextEqualTitle) {
        if (activity == null || message == null) {
            return;
        }
        message.mEnum = shareEnum;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ShareEnum sharedEnum = message.mEnum;
                // No platform chosen: the callback gets status 7 with a prompt to pick a type, and
                // the current base is left as it was.
                if (sharedEnum == ShareEnum.NONE || sharedEnum == ShareEnum.NONE_GROUP) {
                    if (status != null) {
                        status.onShareStatus(message, 7, "请选择分享的类型");
                    }
                    return;
                }
                switch (sharedEnum) {
                    case WEIXIN_FRIEND:
                        // Falls through into WEIXIN on purpose: a friend share uses the same
                        // handler, and when asked it copies the summary into the title first.
                        if (isSmsContextEqualTitle) {
                            message.setTitle(message.mSummary);
                        }
                    case WEIXIN:
                        setBase(Share.this, new WeChatShare(activity, message));
                        break;
                    case QQ:
                    case QQ_ZONE:
                        setBase(Share.this, new QqShare(activity, message));
                        break;
                    case WEIBO:
                        setBase(Share.this, new WeiboShare(activity, message));
                        break;
                    case NOTE:
                        setBase(Share.this, new ChannelShare(activity, message));
                        break;
                    case SMS:
                        setBase(Share.this, new SmsShare(activity, message));
                        break;
                    case OTHER:
                        setBase(Share.this, new SystemShare(activity, message));
                        break;
                    case ALIPAY:
                        setBase(Share.this, new AlipayShare(activity, message));
                        break;
                    case DING:
                        setBase(Share.this, new DingTalkShare(activity, message));
                        break;
                    case GROUP:
                        setBase(Share.this, new GroupShare(activity, message));
                        break;
                    case POSTER:
                        setBase(Share.this, new PosterShare(activity, message));
                        break;
                    default:
                        return;
                }
                // The callback is attached before dispatch so the new base can report results from
                // its first step.
                Share.getBase(Share.this).setIShareStatus(status);
                Share.resumeShare(Share.this);
            }
        });
    }

    /**
     * Each platform callback first checks that the current message belongs to that platform, so a
     * late result from another platform is ignored.
     */
    public synchronized void onShareApSuccess() {
        if (base != null && base.message != null) {
            if (base.message.mEnum == ShareEnum.ALIPAY) {
                base.onShareSuccess();
            }
        }
    }

    public synchronized void onShareDingDingSuccess() {
        if (base != null && base.message != null) {
            if (base.message.mEnum == ShareEnum.DING) {
                base.onShareSuccess();
            }
        }
    }

    /**
     * Picked by handler type instead of message enum; the raw result code goes straight to the
     * Weibo handler.
     */
    public void onShareWeiboCallback(int code) {
        if (base != null && base instanceof WeiboShare) {
            WeiboShare weiboShare = ((WeiboShare) base);
            weiboShare.handleResultCode(code);
        }
    }

    /**
     * WeChat errors are passed on unchanged to finishWithStatus for both WeChat targets.
     */
    public synchronized void onShareWxFail(int errCode, String errMsg) {
        if (base != null && base.message != null) {
            ShareEnum shareEnum = base.message.mEnum;
            if (shareEnum == ShareEnum.WEIXIN || shareEnum == ShareEnum.WEIXIN_FRIEND) {
                base.finishWithStatus(errCode, errMsg);
            }
        }
    }

    public synchronized void onShareWxSuccess() {
        if (base != null && base.message != null) {
            ShareEnum shareEnum = base.message.mEnum;
            if (shareEnum == ShareEnum.WEIXIN || shareEnum == ShareEnum.WEIXIN_FRIEND) {
                base.onShareSuccess();
            }
        }
    }

    /**
     * After this every platform callback finds no base and does nothing until the next onShare.
     */
    public final synchronized void recycle() {
        base = null;
    }

    public void setSharedStatus(int sharedStatus) {
        this.sharedStatus = sharedStatus;
    }

    /**
     * A missing title throws, so nothing is shared and the error is only logged. Content falls
     * back to summary for the title, e.g. content "" and summary "abc" give title "abc".
     * attract.pos becomes rightText and attract.type becomes rightScheme, both empty without an
     * attract object. The poster dialog on failure is always on.
     */
    public void shareWeb(Activity activity, JSONObject data, IShareStatus status) {
        try {
            String head = data.getString("title");
            String content = data.optString("content", "");
            String summary = data.optString("summary", "");
            String rightText = data.optString("url", "");
            String imageUrl = data.optString("picUrl", "");
            String shareType = data.optString("shareType", "");
            boolean isEdit = data.optBoolean("isEdit", false);
            String speaker = data.optString("Speaker", "");
            String circle = data.optString("circle", "");
            String posterUrl = data.optString("posterUrl", "");

            JSONObject attract = data.optJSONObject("attract");
            String attractType = attract == null ? "" : attract.optString("type", "");
            String pos = attract == null ? "" : attract.optString("pos", "");

            doShare(activity, shareType, head, TextUtils.isEmpty(content) ? summary : content, summary, pos, attractType, rightText, imageUrl, speaker, circle, posterUrl, isEdit, true, data.optJSONObject("attr"), status);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Deprecated
    public void shareBook(Context context, String bookId, OnShareSuccessListener listener) {
        new BookShareStatus().shareBookItem(DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId)), (Activity) context, ShareUtil.getPosShelf());
    }

    @Deprecated
    public void shareBook(Context context, String bookPath, String remoteBookImagePath, OnShareSuccessListener listener) {

    }

    /**
     * Result codes: -1 failure, 0 success, 1 cancel.
     */
    public static class ShareCode {
        public static final int FAILURE = -1;
        public static final int SUCCESS = 0;
        public static final int CANCEL = 1;
    }
}

/*
 * Shares a request to Weibo by opening WeiboShareActivity with a status text and an optional
 * picture. doShare checks that Weibo is installed and starts "weibo" authorization. authCallback
 * then calls startShare when the request hides its edit screen, or notifies cancellation.
 * startShare picks a link by request type, logs the click and calls buildAndShare, which joins
 * speaker, title and content, trims them to the length budget and appends a tag and the link.
 * netCallback rebuilds the share once a link comes back shortened, and handleResultCode maps
 * ResultCode values to outcomes.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.WeiboShareActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.StringUtil;
import app.thirdauth.AuthCallback;
import app.thirdauth.AuthToken2;
import app.thirdauth.ThirdAuthManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.HttpCallback;
import app.net.HttpClient;
import app.net.NetResponse;

public class WeiboShare extends ShareHandler {
    /**
     * Endpoint posted to by requestShortUrl with access_token and url_long; its answer goes to
     * netCallback.
     */
    public static final String SHORTEN_URL = "https://api.weibo.com/2/short_url/shorten.json";
    /**
     * Character budget that truncateText applies to the text before the tag and link are appended.
     */
    public static final int MAX_WEIBO_LENGTH = 140;
    public static final String STATUS_KEY = "status";
    public static final String PIC_KEY = "pic";
    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String URL_LONG_KEY = "url_long";

    /**
     * Link appended after the tag. startShare sets it, netCallback replaces it with a shortened
     * link, and buildAndShare turns a null value into an empty string.
     */
    public String shortUrl;

    public WeiboShare(Context context, MessageReq messageReq) {
        super(context, messageReq);
    }

    @Override
    public void doShare() {
        // Without the Weibo app the click is logged with false and the share ends with status 11;
        // otherwise authorization starts and authCallback continues.
        if (!isWeiboInstalled(context)) {
            logClick(false);
            onShareFinished(11, APP.getString(R.string.tip_no_weibo));
            return;
        }
        ThirdAuthManager.startAuth(context, "weibo", authCallback);
    }

    /**
     * Same package scan as the QQ check, matching com.sina.weibo in lower case; any Throwable
     * yields false.
     */
    public static boolean isWeiboInstalled(Context context) {
        boolean retval = false;
        try {
            PackageManager packageManager = context
                    .getApplicationContext().getPackageManager();
            if (null == packageManager)
                return false;
            List<PackageInfo> appInfoList = packageManager
                    .getInstalledPackages(0);
            int count = appInfoList.size();
            for (int i = 0; i < count; ++i) {
                PackageInfo info = appInfoList.get(i);
                String pkgName = info.packageName;
                if (pkgName.toLowerCase(Locale.ENGLISH).equals(
                        "com.sina.weibo")) {
                    retval = true;
                    break;
                }
            }
        } catch (Throwable e) {

        }
        return retval;
    }

    @Override
    public boolean canShare() {
        return ThirdAuthManager.isAuthValid(context, "weibo");
    }

    @Override
    public void startShare() {
        // Repeats the install check from doShare, then ends with status 12 when the network type
        // is -1.
        if (!isWeiboInstalled(context)) {
            logClick(false);
            onShareFinished(11, APP.getString(R.string.tip_no_weibo));
            return;
        }
        if (Device.getNetType() == -1) {
            onShareFinished(12, context.getString(R.string.share_fail));
            return;
        }
        // LocalImageShareRequest uses its url or the default share URL, ShareImageRequest its
        // description and MessageReqImage its extra URL. MessageReqNote and any other type keep
        // whatever shortUrl already held, null on first use.
        if (messageReq instanceof LocalImageShareRequest) {
            shortUrl = ((LocalImageShareRequest) messageReq).url;
            if (StringUtil.isBlank(shortUrl)) {
                shortUrl = ShareUtil.getDefaultShareURL();
            }
        } else if (messageReq instanceof ShareImageRequest) {
            shortUrl = ((ShareImageRequest) messageReq).description;
        } else if (messageReq instanceof MessageReqNote) {
        } else if (messageReq instanceof MessageReqImage) {
            MessageReqImage image = (MessageReqImage) messageReq;
            shortUrl = image.mExtraUrl;
        }
        logClick(true);
        buildAndShare();
    }

    /**
     * SHARE_FAIL and USER_CANCEL end with status 2, with a fixed text when context is null;
     * SUCCESS calls onShareFailed; any other code does nothing.
     */
    public void handleResultCode(int code) {
        switch (code) {
            case ResultCode.SHARE_FAIL:
                onShareFinished(2, context == null ? "分享失败" : context.getString(R.string.share_fail));
                break;
            case ResultCode.USER_CANCEL:
                onShareFinished(2, context == null ? "已取消" : context.getString(R.string.user_cancel));
                break;
            case ResultCode.SUCCESS:
                onShareFailed();
                break;
        }
    }

    public static class ResultCode {
        public static final int SUCCESS = -1;
        public static final int USER_CANCEL = -2;
        public static final int SHARE_FAIL = -3;
    }

    /**
     * Extras are added only when non-empty, so text-only shares reach WeiboShareActivity without a
     * pic extra.
     */
    private void openWeiboShare(String content, String pic) {
        Intent intent = new Intent();
        intent.setClass(context, WeiboShareActivity.class);
        if (!TextUtils.isEmpty(content)) {
            intent.putExtra(STATUS_KEY, content);
        }
        if (!TextUtils.isEmpty(pic)) {
            intent.putExtra(PIC_KEY, pic);
        }
        context.startActivity(intent);
    }

    private void buildAndShare() {
        if (shortUrl == null) {
            shortUrl = "";
        }
        StringBuilder content = new StringBuilder();
        // The speaker prefix is left out for the default web speaker; a blank speaker becomes the
        // read_share_content string.
        content.append(ShareUtil.isDefaultWebSpeaker(messageReq.mSpeaker) ? "" :
                (StringUtil.isBlank(messageReq.mSpeaker) ? context.getString(R.string.read_share_content) : messageReq.mSpeaker));
        content.append(TextUtils.isEmpty(messageReq.mTitle) ? "" : messageReq.mTitle + "——");
        content.append(messageReq.mContent);
        // Overwrites the request's content with the trimmed text, then appends the tag and
        // shortUrl after it.
        messageReq.mContent = truncateText(content.toString(), 7);
        messageReq.mContent += "#书香小站#" + shortUrl;
        String imageUrl = "";
        // Only MessageReqImage supplies a picture; every other type shares text only.
        if (messageReq instanceof MessageReqImage) {
            imageUrl = ((MessageReqImage) messageReq).mImageURL;
        }
        openWeiboShare(messageReq.mContent, imageUrl);
    }

    private String truncateText(String rawText, int linkLength) {
        int len = rawText.length();
        StringBuilder result = new StringBuilder();
        // With linkLength 7 the limit is 133: a 150-character text keeps its first 130 characters
        // plus "...", 133 in all, while text of 133 characters or fewer passes unchanged.
        if (len > MAX_WEIBO_LENGTH - linkLength) {
            final int cutLength = MAX_WEIBO_LENGTH - linkLength - 3; // 3 for "..."
            result.append(rawText.substring(0, cutLength)).append("...");
        } else {
            result.append(rawText);
        }
        return result.toString();
    }

    public AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onAuthResult(String platform, int status, AuthToken2 token, String info) {
            // status, token and info are not read; success is judged only by the stored auth, and
            // a failed check just shows a toast.
            if (!canShare()) {
                APP.showToast(R.string.authorize_failure);
                return;
            }
            if (canShare()) {
                if (messageReq.isHideEdit) {
                    startShare();
                } else {
                    notifyShareCancelled();
                }
            }
        }
    };

    /**
     * Reads the first entry of the urls array. It returns url_short when result is "true", null
     * for any other result, and an empty string when the JSON cannot be parsed. The caller treats
     * null and empty the same, as blank.
     */
    private String parseShortUrl(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray jsonArray = jsonObject.getJSONArray("urls");
            JSONObject urlObject = jsonArray.getJSONObject(0);
            String result = urlObject.getString("result");
            return "true".equals(result) ? urlObject.getString("url_short") : null;
        } catch (JSONException e) {
            LOG.e(e);
            return "";
        }
    }

    public HttpCallback netCallback = new HttpCallback() {
        // Set once error 10006 has been seen; from then on this callback no longer shows the
        // network-error tip.
        public boolean authLost = false;

        @Override
        public void onResult(int status, Object result) {
            String content = null;
            // Status 11 carries a NetResponse whose error_code 10006 clears the stored Weibo auth,
            // and any other non-zero status except 5 returns silently.
            if (status != 0) {
                if (status != 5) {
                    try {
                        if (status != 11) {
                            return;
                        }
                        content = ((NetResponse) result).body;
                        JSONObject error = new JSONObject(content);
                        int errorCode = error.optInt("error_code");
                        //10006 授权信息丢失
                        if (errorCode == 10006) {
                            authLost = true;
                            APP.showToast("授权信息丢失，请重新授权");
                            ThirdAuthManager.clearAuth(context, "weibo");
                        }
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                    return;
                }
                // Status 5 carries the shortening reply as a String; a usable short link replaces
                // shortUrl and rebuilds the share, while a blank one falls through to the tip
                // below.
                content = parseShortUrl((String) result);
                if (!StringUtil.isBlank(content)) {
                    shortUrl = content;
                    //长连接转短链接后再分享
                    buildAndShare();
                    return;
                }
            }
            // Reached for status 0 and for a blank short link; the tip is suppressed once auth has
            // been lost.
            if (!authLost) {
                //提示错误信息
                String tipError = context == null ? APP.getString(R.string.tip_net_error) : context.getString(R.string.tip_net_error);
                onShareFinished(2, tipError);
            }
        }
    };

    private int parseErrorCode(String jsonStr) {
        // Returns 0 when the JSON has no error_code, 1 for code 20019, and 2 for any other code or
        // for input that cannot be parsed.
        int errorCode = 2;
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            if (jObject.has("error_code")) {
                String code = jObject.getString("error_code");
                if (code.equals("20019")) {
                    errorCode = 1;
                }
            } else {
                errorCode = 0;
            }
        } catch (Exception e) {
        }
        return errorCode;
    }

    private LinkedHashMap<String, String> buildParams(Context context, String content) {
        // LinkedHashMap keeps access_token ahead of status in insertion order; the token is read
        // with the handler's context field.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put(ACCESS_TOKEN_KEY, ThirdAuthManager.getAccessToken(this.context, "weibo"));
        map.put(STATUS_KEY, content);
        return map;

    }

    private void requestShortUrl(String url) {
        // Posts the single long URL with the stored Weibo token; netCallback receives the answer
        // and may call buildAndShare again.
        String[] url_longs = {url};
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(ACCESS_TOKEN_KEY, ThirdAuthManager.getAccessToken(context, "weibo"));
        map.put(URL_LONG_KEY, url_longs[0]);
        new HttpClient(netCallback).post(SHORTEN_URL, map);
    }

    @Override
    public void resetShareState() {
        super.resetShareState();
    }

    public void logClick(boolean fromActivity) {
        // Logs only a ShareImageRequest with a non-empty description, always under the Weibo click
        // type; fromActivity chooses enter_app or enter_popup.
        if (!(messageReq instanceof ShareImageRequest)) {
            return;
        }
        if (TextUtils.isEmpty(((ShareImageRequest) messageReq).description)) {
            return;
        }
        ShareEventData data = new ShareEventData();
        data.page_key = "share_page";
        data.page_name = "分享页面";
        data.cli_res_type = "click_sina";
        data.cli_res_name = "点击微博";
        data.pageSource = ((ShareImageRequest) messageReq).description;
        data.eventType = fromActivity ? "enter_app" : "enter_popup";
        Util.clickEvent(data);
    }
}

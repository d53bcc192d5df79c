/*
 * Runs one fee check for a VoiceFeeOrder and reports the outcome to VoiceFeeManager under the
 * order's key. For some single-item orders, run first tries a saved album asset. Otherwise it
 * posts a batch fee query whose URL parameters come from the order and whose body comes from
 * BookUrlBuilder. handleResponse parses the reply into a ClubFeeBean and then does one of four
 * things: reports success, saves and reports a new asset, cancels, or for status 3 has
 * requestOrder fetch the order page for jumpToOrder. The order's paused flag is checked before the
 * request and again after parsing.
 */
package com.torbedor.iReader.voice.fee;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.logic.DownloadOperations;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.AutoOrderFeeManager;
import app.core.BookUrlBuilder;
import app.core.VoiceFeeOrder;
import app.core.FeeHandler;
import app.core.HttpEventListener;
import app.core.PlayConstants;

/**
 * 检查计费逻辑
 */
public class FeeCheckTask implements Runnable {
    /**
     * MODE_ACTION, STATE_ACTIVE and STATE_ENABLED all resolve to 1; MODE_NONE and STATE_NONE are
     * 0.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_ACTION = MODE_NONE + 1;
    public static final int STATE_ACTIVE = MODE_ACTION;
    public static final int STATE_ENABLED = STATE_ACTIVE;
    public static final int STATE_NONE = 0;
    /**
     * These two strings become the fromType query value unless the order carries its own extra
     * text.
     */
    public static final String SOURCE_SINGLE = "single";
    public static final String SOURCE_BATCH = "batch";

    // 加入这个对象用于在停止下载时
    private VoiceFeeOrder task;

    public FeeCheckTask(VoiceFeeOrder task) {
        this.task = task;
    }

    /**
     * Parses the query result and routes it to VoiceFeeManager under task.key. A paused task, or a
     * FeeHandler that accepts the result, stops the routing early.
     */
    private void handleResponse(VoiceFeeOrder task, String strResult) {
        try {
            ClubFeeBean clubFeeBean = JsonUtil.parseObject(strResult, ClubFeeBean.class);
            if (clubFeeBean != null && task != null) {
                // An isPreview of "Y" marks the order cancelled and any other value clears it.
                // This runs before the paused check.
                task.cancelled = "Y".equals(clubFeeBean.isPreview);
            }
            //如果这里的task停了哪些都不管，直接return就行
            if (task.paused) {
                return;
            }
            // For type 7 with a FeeHandler, the handler may consume the result. If it does not, a
            // valid saved asset for the first chapter is reported in detail and the server answer
            // goes unused.
            if(task.callback instanceof FeeHandler && task.taskType == 7){
                FeeHandler feeHandler = (FeeHandler) task.callback;
                if (feeHandler.handleFeeResult(clubFeeBean)) return;

                DownloadOperations operations = VoiceDownloadManager.getInstance().getOperations(task.bookType);
                AlbumAssetBean asset = operations.getAlbumAsset(task.bookId, task.getFirstChapterId());
                if (asset != null && asset.isValid()) {
                    VoiceFeeManager.getInstance().handleSuccessDetailed(task.key, asset.mUrl, asset.mToken, asset.mTokenType, false, null, true, asset.mStatus, asset.mQuality);
                    return;
                }
            }

            // Any status other than 3 takes the success path; status 3 leads to cancel or to the
            // order flow.
            if (clubFeeBean.mStatus != 3) {
                // Keys containing "buy" report success with an empty URL and token, passing only
                // the quality flag.
                if (task.key.contains("buy")) {
                    VoiceFeeManager.getInstance().handleSuccess(task.key, "", "", "", true, null, clubFeeBean.mDownloadInfo.isHighQuality);
                } else {
                    // Builds an asset for the first chapter from the download info, so a single
                    // order can be saved and reused by a later run.
                    AlbumAssetBean asset = new AlbumAssetBean();
                    asset.mAlbumId = task.bookId;
                    asset.mAudioId = task.getFirstChapterId();
                    asset.mType = task.bookType;
                    asset.mToken = clubFeeBean.mDownloadInfo.mToken;
                    asset.mUrl = clubFeeBean.mDownloadInfo.mDownloadUrl;
                    asset.mQuality = clubFeeBean.mDownloadInfo.isHighQuality;
                    asset.mStatus = clubFeeBean.mStatus;
                    asset.mTokenType = clubFeeBean.mDownloadInfo.mType;
                    asset.mVipCode = clubFeeBean.mDownloadInfo.mVipCode;
                    asset.mDrmStatus = clubFeeBean.mDownloadInfo.mDrmStatus;
                    // Batch orders report the URL and token directly, without saving the asset or
                    // checking its validity.
                    if (task.isBatch) {
                        VoiceFeeManager.getInstance().handleSuccess(task.key, clubFeeBean.mDownloadInfo.mDownloadUrl, clubFeeBean.mDownloadInfo.mToken, asset.mTokenType, false, null, asset.mQuality);
                    } else if (!asset.isValid()) {
                        // A single order whose asset fails isValid is reported as a failure and is
                        // not saved.
                        VoiceFeeManager.getInstance().handleFail(task.key, new Exception("数据缺失关键属性"));
                    } else {
                        VoiceDownloadManager.getInstance().getOperations(task.bookType).saveAlbumAsset(asset);
                        VoiceFeeManager.getInstance().handleSuccessDetailed(task.key, clubFeeBean.mDownloadInfo.mDownloadUrl, clubFeeBean.mDownloadInfo.mToken, asset.mTokenType, false, null, false, asset.mStatus, asset.mQuality);
                    }
                }
            } else {
                // Task types 2, 6 and 9 are cancelled at status 3 rather than sent to the order
                // page.
                if (task.taskType == 2
                        || task.taskType == 6
                        || task.taskType == 9) {
                    VoiceFeeManager.getInstance().handleCancel(task.key);
                } else {
                    requestOrder(task, clubFeeBean);
                }
            }
        } catch (JSONCodeException e) {
            // After a JSON code error, a type 7 FeeHandler still gets a status-3 result, filled
            // from the preview fields of the response's body object. If that parsing fails, the
            // error is only logged.
            if(task.callback instanceof FeeHandler && task.taskType == 7){
                ClubFeeBean clubFeeBean = new ClubFeeBean();
                clubFeeBean.mStatus = 3;
                try {
                    JSONObject jsonObject = new JSONObject(strResult).optJSONObject("body");
                    clubFeeBean.preAudioUrl = jsonObject.optString("preAudioUrl");
                    clubFeeBean.isPreview = jsonObject.optString("isPreview");
                    clubFeeBean.audioDuration = jsonObject.optInt("audioDuration");
                    clubFeeBean.preAudioDuration = jsonObject.optInt("preAudioDuration");
                } catch (Exception e1) {
                    LOG.e(e);
                }

                FeeHandler feeHandler = (FeeHandler) task.callback;
                if (feeHandler.handleFeeResult(clubFeeBean)) return;

                DownloadOperations operations = VoiceDownloadManager.getInstance().getOperations(task.bookType);
                AlbumAssetBean asset = operations.getAlbumAsset(task.bookId, task.getFirstChapterId());
                if (asset != null && asset.isValid()) {
                    VoiceFeeManager.getInstance().handleSuccess(task.key, asset.mUrl, asset.mToken, asset.mTokenType, false, null, asset.mQuality);
                    return;
                }
            }
            LOG.e(e);
            // Code 50000 sends most task types to login, while types 2, 6 and 9 are cancelled; any
            // other code cancels for every type.
            if (e.mCode == 50000) {
                if (task.taskType == 2
                        || task.taskType == 9
                        || task.taskType == 6) {
                    VoiceFeeManager.getInstance().handleCancel(task.key);
                } else {
                    VoiceFeeManager.getInstance().postJumpLogin(task);
                }
            } else {
                VoiceFeeManager.getInstance().handleCancel(task.key);
            }
        } catch (Exception e) {
            LOG.e(e);
            VoiceFeeManager.getInstance().handleFail(task.key, e);
        }
    }

    /**
     * Common parameters are appended to the order URL from the fee result without a signature. The
     * body returned by the GET is passed to jumpToOrder together with that URL.
     */
    private void requestOrder(final VoiceFeeOrder task, ClubFeeBean clubFeeBean) {
        final String url = URL.appendURLParamNoSign(clubFeeBean.mOrderInfo.mUrl);
        final CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel httpChannel, int event, Object param) {
                // Event 0 is reported as a network failure, and event 5 carries the response body
                // as a String; other events are ignored.
                switch (event) {
                    case 0:
                        VoiceFeeManager.getInstance().handleFail(task.key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5:
                        String strResult = (String) param;
                        VoiceFeeManager.getInstance().jumpToOrder(task, url, strResult);
                        break;
                }
            }
        });
        client.getSync(url);
    }

    @Override
    public void run() {
        // A missing or paused order ends here with no callback at all.
        if (task == null || task.paused) return;

        //如果是主动书籍加入，得每个单位都去问
        if (!task.isBatch && task.taskType != 0 && task.taskType != 7 && task.taskType != 9) {
            DownloadOperations operations = VoiceDownloadManager.getInstance().getOperations(task.bookType);
            AlbumAssetBean asset = operations.getAlbumAsset(task.bookId, task.getFirstChapterId());
            if (asset != null && asset.isValid()) {
                VoiceFeeManager.getInstance().handleSuccess(task.key, asset.mUrl, asset.mToken, asset.mTokenType, false, null, asset.mQuality);
                return;
            }
        }

        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel httpChannel, int event, Object param) {
                switch (event) {
                    case 0:
                        VoiceFeeManager.getInstance().handleFail(task.key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5:
                        PlayConstants.log("fee query success");
                        handleResponse(task, (String) param);
                        break;
                }
            }
        });
        // autoBuy follows the book's auto-order setting, except for type 4, which leaves the
        // parameter out of the URL entirely.
        boolean isAutoOrderBook = AutoOrderFeeManager.isAutoOrder(this.task.bookId);
        int mAutoBuy;//是否使用自动订购 0表示不自动订购未被包月的章节 1表示自动订购
        int mNoBuyCount;

        if (isAutoOrderBook) {
            mAutoBuy = 1;
        } else {
            mAutoBuy = 0;
        }
        if (task.taskType == 4) {
            mAutoBuy = 0;
        }

        StringBuilder apiUrl = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));

        apiUrl.append("&reqType=").append(task.bookType);
        apiUrl.append("&id=").append(task.bookId);
        apiUrl.append("&action=").append(task.key);
        // fromType is "batch" for batch orders. Otherwise it is the order's extra text, falling
        // back to "single" when that is null or empty.
        apiUrl.append("&fromType=").append(task.isBatch ? SOURCE_BATCH : (TextUtils.isEmpty(task.extra) ? SOURCE_SINGLE : task.extra));
        // notbuy is the number of chapter ids in the order, so three chapters send notbuy=3.
        mNoBuyCount = task.chapterIds.size();

        apiUrl.append("&plug=").append(PluginManager.getBookStoreVersion());
        apiUrl.append("&notbuy=").append(mNoBuyCount);
        if (task.taskType != 4) {
            apiUrl.append("&autoBuy=").append(mAutoBuy);
        }
        // selected is sent only when a non-zero selection count is set.
        if (task.selectionCount != 0) {
            apiUrl.append("&selected=").append(task.selectionCount);
        }
        // The chapter list travels as the POST body built by BookUrlBuilder, while the query
        // string carries the parameters above.
        byte[] bytes = BookUrlBuilder.buildUrl(task.bookType, task.bookId, task.chapterIds, task.isBatch, 0).getBytes();
        client.postBytesSync(apiUrl.toString(), bytes);

    }
}

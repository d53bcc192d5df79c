/*
 * Uploads pending reading-duration rows for one user and prevents overlapping uploads with
 * DurationCache.isUploading. uploadForAccount sets the flag and runs upload on the ThreadPool.
 * uploadDurations queries DurationDao, builds signed JSON, gzips it and POSTs it. Every exit path
 * goes through resetUploadState, which flushes sessions buffered in the meantime and clears the
 * flag. These paths are: nothing to send, a failure event, a finished response, or an exception.
 */
package app.duration;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;

import org.json.JSONArray;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.iReader.threadpool.ThreadPool;

/**
 * 阅读时长数据上传
 */
public class DurationUploader {
    public static final String TAG = "Duration";

    /**
     * 开始上传
     */
    public static void upload(String userName) {
        uploadDurations(userName);
    }

    /**
     * 完成本次上传，复位状态
     */
    public static void finishUpload() {
        resetUploadState();
    }

    /**
     * 上传阅读时长数据
     *
     * @param userName 用户名
     */
    public static void uploadDurations(@Nullable String userName) {
        try {
            // An empty name falls back to the signed-in account, so startUpload(), which passes
            // "", uploads for whoever is logged in now.
            if (TextUtils.isEmpty(userName)) {
                userName = Account.getInstance().getUserName();
            }
            // 查询待上传的数据
            final JSONArray durations = DurationDao.getInstance().queryDurations(userName);
            final String user = userName;
            String postJson = DurationUtils.buildUploadJson(userName, durations);
            // buildUploadJson returns null when nothing is pending. State must still be reset
            // here, or isUploading stays true and every later uploadForAccount returns early.
            if (TextUtils.isEmpty(postJson)) {
                resetUploadState();
                LOG.I(TAG, "postJson is empty");
                return;
            }
            LOG.I(TAG, "do Uploading\n" + postJson);
            CacheHttpClient request = new CacheHttpClient();
            request.setRequestType(1);
            request.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel httpEvent, int type, Object data) {
                    switch (type) {
                        // Event type 0 ends the upload without deleting anything, so the same rows
                        // are sent again next time.
                        case 0:
                            // 请求失败
                            finishUpload();
                            LOG.E(TAG, "doUpload fail : " + (data != null ? data.toString() : ""));
                            break;
                        case 5:
                            // 请求结束
                            String response = (String) data;
                            if (DurationUtils.isUploadSuccess(response)) {
                                LOG.I(TAG, "do Uploading success\n");
                                // remove 数据库中已经上传成功的数据
                                DurationDao.getInstance().deleteDurations(user, durations);
                            } else {
                                LOG.E(TAG, "doUpload success reponse fail : " + (data != null ? data.toString() : ""));
                            }
                            finishUpload();
                            break;
                        default:
                            break;
                    }
                }
            });
            String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_DURATION_REPORT);
            // The body is the gzip-compressed JSON, posted to the URL built by
            // appendURLParamNoSign.
            request.postBytes(url, Zip.gZip(postJson));
        } catch (Exception e) {
            // Any exception here, including a JSONException from buildUploadJson, resets the state
            // so that later uploads are not blocked.
            resetUploadState();
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    /**
     * 复位状态
     */
    public static void resetUploadState() {
        // 刷新时长数据到db
        DurationCache.flushRecords();
        // 通知其他想要刷入db的地方，本次上传完毕
        DurationCache.isUploading = false;
    }

    /**
     * 调度一次上传
     */
    public static void startUpload() {
        uploadForAccount("");
    }

    /**
     * 为某个账号调度一次上传
     *
     * @param userName 要上传的用户名
     */
    public static void uploadForAccount(final String userName) {
        // A call made while an upload is in progress is dropped, not queued.
        if (DurationCache.isUploading) {
            return;
        }
        // The flag is set on the caller's thread before submitting, so calls made right after this
        // one are already refused.
        DurationCache.isUploading = true;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                upload(userName);
            }
        });
    }
}

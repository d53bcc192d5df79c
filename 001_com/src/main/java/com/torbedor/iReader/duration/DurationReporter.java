/*
 * Uploads stored book reading time for one account and removes the rows the server accepted.
 * uploadForAccount sets DurationStorage.isBookDurationUploading, so ReadBeans arriving meanwhile
 * are cached instead of written, and then runs doUpload on the FIFO pool. doUpload reads rows
 * through DurationDao, wraps them in a signed JSON body, gzips it and posts it. The no-data case,
 * an exception, and a success or failure event each call flushAndReset, which writes the cached
 * ReadBeans to the database and clears the flag.
 */
package com.torbedor.iReader.duration;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONArray;

import app.duration.DurationDao;
import app.core.HttpEventListener;

/**
 * 阅读时长上报
 */

public class DurationReporter {

    private static final String TAG = "Duration";

    /**
     * The cache is written before the flag is cleared, because storage keeps appending to the
     * cache while the flag is set.
     */
    private static void flushAndReset() {
        DurationStorage.storageBookDurationToDatabase();
        DurationStorage.isBookDurationUploading = false;
    }

    public static void startUpload() {
        LOG.E("DurationReporter", "uploadBookDuration called - 开始上报阅读时长");
        // With an empty account, doUpload falls back to the logged-in user name.
        uploadForAccount("");
    }

    public static void uploadForAccount(final String account) {
        LOG.E("DurationReporter", "uploadBookDuration with account: " + account);
        
        // A second call during an upload in progress returns without queuing anything.
        if (DurationStorage.isBookDurationUploading) {
            LOG.E("DurationReporter", "已经在上报中，跳过本次上报");
            return;
        }
        
        DurationStorage.isBookDurationUploading = true;
        
        LOG.E("DurationReporter", "设置上报标志为true，提交上报任务");
        FifoThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                runUpload(account);
            }
        });
    }

    private static void doUpload(@Nullable String userName) {
        try {
            LOG.E("DurationReporter", "doUpload 开始执行，userName: " + userName);
            
            if (TextUtils.isEmpty(userName)) {
                userName = Account.getInstance().getUserName();
            }
            
            LOG.E("DurationReporter", "获取数据库数据，account: " + userName);

            // Captured as final so that the success callback deletes exactly the rows that were
            // sent.
            final JSONArray durations = DurationDao.getInstance().queryDurations(userName);

            final String postJson = DurationUtil.buildUploadJson(userName, durations);
            // buildUploadJson returns null when there are no rows, so this is the nothing-to-send
            // path.
            if (TextUtils.isEmpty(postJson)) {
                flushAndReset();
                LOG.E("DurationReporter", "postJson is empty - 没有数据需要上报");
                return;
            }
            
            LOG.E("DurationReporter", "准备上报数据\n" + postJson);
            
            LOG.I(TAG, "do Uploading" + "\n" + postJson);

            CacheHttpClient httpClient = new CacheHttpClient();
            // At most one retry for this request.
            httpClient.setMaxRetryCount(1);
            final String finalUserName = userName;
            httpClient.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel task, int eventType, Object object) {
                    switch (eventType) {
                        case 5: // 请求成功
                            // A delivered response still counts as failed unless its code field is
                            // 0, and in that case the rows stay in the database for the next
                            // upload.
                            if (DurationUtil.isUploadSuccess((String) object)) {
                                LOG.I(TAG, "do Uploading success" + "\n");
                                DurationDao.getInstance().deleteDurations(finalUserName, durations);
                            } else {
                                LOG.E(TAG, "doUpload success reponse fail : " + (object != null ? object.toString() : ""));
                            }
                            finishUpload();
                            break;
                        case 0: // 请求失败
                            finishUpload();
                            LOG.E(TAG, "doUpload fail : " + (object != null ? object.toString() : ""));
                            break;
                        default:
                            break;
                    }
                }
            });
            // On this path the reset happens later, in the listener, not here.
            httpClient.postBytes(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_DURATION_REPORT), Zip.gZip(postJson));
        } catch (Exception e) {
            flushAndReset();
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    public static void finishUpload() {
        flushAndReset();
    }

    public static void runUpload(String userName) {
        doUpload(userName);
    }

}

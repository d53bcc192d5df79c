/*
 * Background service that runs ad work requested by intents: downloading ad resource files and
 * fetching the ad schedule, while the log report action is accepted and does nothing. Every queued
 * or running request raises activeCount and lowers it when it ends, and a main-thread handler
 * checks that count every 30 seconds, stopping the service and ending the process once it is zero
 * or less. Resource downloads are queued on a single-thread executor and deduplicated through
 * pendingUrls plus the existence of the final file. A fetched schedule with code 0 is written to
 * the user's schedule file and announced by a broadcast that DaemonReceiver handles.
 */
package com.torbedor.ad;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.ad.net.AdHttpChannel;
import com.torbedor.ad.util.AdUtil;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.core.AdStorage;
import com.torbedor.iReader.tools.LOG;
import app.core.AdFileUtils;
import app.core.HttpEventListener;
import app.core.NetworkTypeProvider;

public class AdService extends Service {
    private static final int MAX_REPORT_RETRIES = 3;     //最大重试次数
    private static final int IDLE_CHECK_DELAY_MS = 30000;  // 每30秒检测当前的空闲状况

    private static final int MSG_IDLE_CHECK = 10000;   //消息空闲检测
    private NetworkTypeProvider networkTypeProvider;
    private Handler idleHandler;

    /**
     * One worker thread, so queued download tasks run one at a time in arrival order.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Queued tasks plus requests in flight; changed and read only through the synchronized
     * helpers, and the idle check stops the service when it is zero or less.
     */
    private int activeCount;
    /**
     * Temp file paths of running downloads; a path stays here from just before its request starts
     * until event 0 or 7 arrives for it.
     */
    private List<String> pendingUrls = new ArrayList<String>();

    private synchronized void addPending(String url) {
        pendingUrls.add(url);
    }

    private synchronized void incrementActive() {
        activeCount++;
    }

    private synchronized boolean isPending(String url) {
        return pendingUrls.contains(url);
    }

    private synchronized void removePending(String url) {
        pendingUrls.remove(url);
    }

    private synchronized void decrementActive() {
        activeCount--;
    }

    private synchronized int getActiveCount() {
        return activeCount;
    }


    /**
     * The first idle check is queued here, so an instance that gets no work is stopped after 30
     * seconds.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initEnvironment();
        initNetInfoProvider();

        initIdleHandler();
        scheduleIdleCheck();

        LOG.I("LOG", "AdService create");
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and such a restart
     * can deliver a null intent, hence the check; unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.torbedor.read.educom.torbedor.ad.download.resource")) { //下载广告资源
                    handleDownloadIntent(intent);
                } else if (action.equals("com.torbedor.read.educom.torbedor.ad.update.adschedule")) {   //更新计划
                    handleUpdateIntent(intent);
                } else if (action.equals("com.torbedor.read.educom.torbedor.ad.report.log")) {   //上报日志
                    handleReportIntent(intent);
                }
            }
        }
        return START_STICKY;
    }

    private void handleDownloadIntent(Intent intent) {
        // type is combined with url by AdUtil to build the destination path, and is 0 when the
        // extra is absent.
        final int type = intent.getIntExtra("type", 0);
        String url = intent.getStringExtra("url");

        if (TextUtils.isEmpty(url)) {
            return;
        }

        final String path = AdUtil.getAdResPath(url, type);
        // The body is written to the temp path and renamed on completion, so an existing final
        // file means a finished download.
        final String tmpPath = path + ".tmp";   //同样的文件名+".tmp"

        // Checked once here to avoid queueing an obvious duplicate and again in the task, because
        // an earlier queued task may have started the same download in the meantime.
        if (!isPending(tmpPath) && !new File(path).exists()) {    //未在下载中且文件不存在
            // Counting at queue time keeps the idle check from stopping the service before the
            // task runs.
            incrementActive();    //排队中的任务计数
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!isPending(tmpPath) && !new File(path).exists()) {// 再次检测一遍
                        final HttpChannel request = new AdHttpChannel(networkTypeProvider);
                        request.setOnHttpEventListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(HttpChannel httpSocketAdapter, int event, Object obj) {
                                // Only events 0 and 7 release the in-flight count and the pending
                                // mark; other events leave both as they are.
                                switch (event) {
                                    case 0:
                                        LOG.I("AdService", "AdService handleDownloadRes EVENT_ON_ERROR：" + obj);
                                        decrementActive();
                                        removePending(tmpPath);
                                        break;
                                    case 7://文件下载完成
                                        LOG.I("AdService", "downloaded ad file res");
                                        // The rename runs only if the temp file exists, but the
                                        // count and mark are released either way.
                                        if (AdFileUtils.isExistingFile(tmpPath)) {
                                            AdFileUtils.moveFile(tmpPath, path);     // 临时文件改名为正式文件
                                        }
                                        decrementActive();
                                        removePending(tmpPath);
                                        break;
                                }
                            }
                        });

                        // Counted and marked before download is called, so the idle check and the
                        // duplicate test see the request at once.
                        incrementActive();    //正在下载资源计数
                        addPending(tmpPath);   //下载列表中添加标记
                        request.download(url, tmpPath);  //下载到临时文件
                    }
                    // Runs whether or not a download started, balancing the queue-time increment;
                    // the in-flight increment keeps the count positive until the download reports
                    // back.
                    decrementActive();    //排队任务结束
                }
            });
        }
    }

    private void handleUpdateIntent(Intent intent) {
        final String url = intent.getStringExtra("url");//获取广告计划URL
        String user = intent.getStringExtra("usr");
        final byte[] postData = intent.getByteArrayExtra("data");
        LOG.I("AdService", "update AdSchedule URL:" + url);


        final String schedulePath = AdUtil.getSchedulePath(getApplicationContext(), user);
        // Without a URL or a schedule path nothing is sent and the count stays unchanged.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(schedulePath)) {
            final HttpChannel httpSocketAdapter = new AdHttpChannel(networkTypeProvider);
            httpSocketAdapter.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel request, int event, Object obj) {
                    // Event 5 carries the response as a String, which applySchedule checks and
                    // saves; event 0 is a failure and only releases the count.
                    switch (event) {
                        case 0:
                            LOG.I("AdService", "update AdSchedule failed:" + obj);
                            decrementActive();
                            break;
                        case 5:
                            LOG.I("AdService", "update AdSchedule EVENT_ON_FINISH_STRING:" + obj);
                            applySchedule((String) obj, schedulePath);
                            decrementActive();
                            break;
                    }
                }
            });
            // Raised before the request goes out so it covers the whole exchange.
            incrementActive();
            if (postData != null) {
                httpSocketAdapter.postBytes(url, postData);  //httpPost String
            } else {
                httpSocketAdapter.get2(url);   //httpGet String
            }
        }
    }

    private void handleReportIntent(Intent intent) {
        // 日志上报未启用
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initEnvironment() {
        AdStorage.initDirs();
    }

    private void initNetInfoProvider() {   //获取网路类型
        networkTypeProvider = new NetworkTypeProvider() {
            @Override
            public int getNetWorkType() {
                return AdUtil.getNetworkType(getApplicationContext());
            }
        };
    }

    /**
     * Sends data by POST, or by GET when data is null, and on event 0 retries with one attempt
     * fewer, so retries = 3 allows three attempts and 0 sends nothing. The retry starts before
     * decrementActive, so its increment comes first and the count never drops to zero between
     * attempts.
     */
    private void reportLog(final String url, final byte[] data, final int retries) {
        if (retries > 0) {
            final HttpChannel request = new AdHttpChannel(networkTypeProvider);
            request.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel httpSocketAdapter, int event, Object obj) {
                    switch (event) {
                        case 0:
                            reportLog(url, data, retries - 1);  //递减重试
                            decrementActive();
                            break;
                        case 5:
                            LOG.I("AdService", "report log success");
                            decrementActive();
                            break;
                    }
                }
            });
            incrementActive();
            if (data != null) {
                request.postBytes(url, data);   //执行post
            } else {
                request.get2(url);  //执行get
            }
        }
    }

    /**
     * Only a JSON reply whose code field is 0 is saved; an empty string, invalid JSON or a missing
     * code (getInt throws) leaves the existing file as it is.
     */
    private void applySchedule(String schedule, String file) {
        if (TextUtils.isEmpty(schedule)) return;
        try {
            JSONObject json = new JSONObject(schedule);
            int code = json.getInt("code");
            if (code != 0) return;
            newSchedule(schedule, file);

        } catch (Exception e) {
        }
    }

    // 空闲时停止服务，否则继续定时检测
    private void initIdleHandler() {
        // Handler() without a looper binds to the calling thread, here the main thread from
        // onCreate. At zero or below, stopSelf and System.exit(0) end the whole process; otherwise
        // the next check is queued, so checks continue while work remains.
        idleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_IDLE_CHECK:
                        if (getActiveCount() <= 0) {
                            AdService.this.stopSelf();  //shut down service
                            System.exit(0);
                        } else {
                            scheduleIdleCheck();
                        }
                }
            }
        };
    }

    private void scheduleIdleCheck() {
        idleHandler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, IDLE_CHECK_DELAY_MS);
    }

    /**
     * The schedule is stored as UTF-8 before the updated broadcast goes out, so receivers read the
     * new file; if the write throws, the broadcast is skipped.
     */
    private void newSchedule(String schedule, String file) {
        try {
            LOG.D("AdService", "newSchedule:" + schedule);

            AdFileUtils.writeBytesToFile(schedule.getBytes("utf-8"), file);
            sendBroadcast(new Intent("com.torbedor.read.educom.torbedor.ad.schedule.updated"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

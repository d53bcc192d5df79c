/*
 * Base download task that keeps status and progress in a FileDownloadInfo and fills its
 * tmpFilePath through a CacheHttpClient. Each request sends a Range header built from the current
 * temp-file size so partial data is resumed, and on completion the temp file is renamed to
 * filePathName. createHttpChannel builds the client and a listener that turns its events into
 * FileDownloadInfo updates and DownloadListener callbacks. With CDN switching on, the client's own
 * retries are turned off; request errors (CdnExceptionListener) and failed file checks ask
 * DnsManager for a backup host and switchHostAndRetry restarts there, at most MAX_RETRY_COUNT
 * times. Each switch is recorded in a DnsSwitchReport that is uploaded once switching succeeds or
 * gives up.
 */
package com.torbedor.iReader.core.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.networkDiagnose.errorUpload.NetworkErrorUploader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.core.DnsUtils;
import app.core.FileDownloadInfo;
import app.core.ErrorHandler;
import app.core.HttpEventListener;
import app.core.IndexCount;
import app.core.StringUtil;

/**
 * Download task that keeps its state in a FileDownloadInfo and fills a temp file through a
 * CacheHttpClient. When CDN switching is on, it retries on backup hosts after a request error or a
 * failed file check.
 */
public class DownloadTask implements Serializable {
    private static final long SERIAL_VERSION_ID = -118624299459668687L;
    public static final int STATUS_ERROR = -1;//失败
    public static final int STATUS_STOP = 0;
    public static final int STATUS_RUN = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_WAIT = 3;
    public static final int STATUS_FINISH = 4;
    public static final int STATUS_PROCESS = 5;
    public static final int STATUS_INSTALLED = 6;
    public static final int STATUS_UPDATE = 7;
    public static final int STATUS_LOADING_FEE = 8;//正在购买
    public static final int STATUS_START = -2;
    /**
     * Holds url, paths, sizes, progress and downloadStatus; most methods use it without a null
     * check, so init or a subclass constructor must set it before start, pause, reStart or the
     * notify methods.
     */
    public FileDownloadInfo mDownloadInfo;//下载书籍信息
    /**
     * createHttpChannel resets it to "", and each error path fills it before notifyError, which
     * passes it to onError.
     */
    public String errorMessage;
    public int threadCount;
    /**
     * Created on first add; a CopyOnWriteArrayList lets callbacks add or remove listeners while a
     * notify loop is iterating.
     */
    public List<DownloadListener> listeners;
    /**
     * 是否被删除
     */
    private volatile boolean cancelled;
    /**
     * start sets it true, while cancel and cancelDownload set it false; pause, waiting and the
     * finish or error events leave it unchanged.
     */
    private volatile boolean running = false;
    public CacheHttpClient httpChannel;
    public HashMap<String, Object> params = new HashMap<String, Object>();
    public boolean mIsDownloadSyncBook;//判断是否正在下载同步书籍
    public String mCloudTmpPath;
    /**
     * Stays 0 unless setRecvBufSize is called; it only takes effect on channels created after the
     * call.
     */
    private int recvBufSize = 0;
    private int state;
    /**
     * 是否开启DNS切换
     */
    private boolean switchCdnEnabled;
    /**
     * Base URL for every backup-host lookup in one run, fixed at the first failure and cleared by
     * start.
     */
    private String cdnUrl;
    private String fileType;
    /**
     * Maps each backup URL to the cdnUrl it replaced; switchHostAndRetry reads it to put the
     * original URL in the report.
     */
    private HashMap<String, String> cdnRecords = new HashMap<>();

    /**
     * At most one report per start: it is created on the first host switch, then each further
     * switch appends its domain and exception. It is uploaded with switchResult 1 when a download
     * finishes after switching, or 0 when no further switch is possible.
     */
    public static class DnsSwitchReport {

        public String url;
        public String exception;
        public String domain;
        public String backupDomains;
        public StringBuilder backupExceptions;
        public int switchResult;//0-失败,1-成功
        public String dnsServer;

        private DnsSwitchReport() {}

        public void report() {
            JSONObject params = new JSONObject();
            try {
                params.put("url", url);
                params.put("exception", exception);
                params.put("domain", domain);
                params.put("backup_domains", backupDomains);
                // A null builder is sent as an empty string; the success path nulls it first, so a
                // success report carries "".
                params.put("backup_exceptions", backupExceptions == null ? "" : backupExceptions.toString());
                params.put("fixed", switchResult);
                NetworkErrorUploader.getInstance().upload(params, "ireader.client.channel_change");
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Serves both as the client's own retry count when CDN switching is off and as the cap on host
     * switches when it is on.
     */
    public static final int MAX_RETRY_COUNT = 3;//最大重试次数
    private volatile int retryCount;
    private DnsSwitchReport switchInfo;
    /**
     * CdnExceptionListener posts switches to the main looper, so the new request starts after
     * handleError has returned.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadTask() {}

    public void finish() {
    }

    public Object getParamByKey(String key) {
        if (params == null) {
            return null;
        }
        return params.get(key);
    }

    public void init(String url, String localPath, int threadCount, boolean multipleContinue) {

        // Defaults ispause to true.
        init(url, localPath, threadCount, multipleContinue, true);
    }

    public void init(String url, String localPath, int threadCount, boolean multipleContinue, boolean ispause) {
        this.threadCount = threadCount;
        state = STATUS_STOP;
        mDownloadInfo = new FileDownloadInfo(localPath, url, threadCount, ispause, multipleContinue);
    }

    public void init(FileDownloadInfo downloadInfo) {
        state = STATUS_STOP;
        mDownloadInfo = downloadInfo;
    }

    public void addDownloadListener(DownloadListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<DownloadTask.DownloadListener>();
        }
        // Adding a listener already in the list (by equals) does nothing.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDownloadListener(DownloadListener listener) {
        if (listeners == null) {
            return;
        }
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * 取消下载任务
     */
    public void cancel() {
        // Set before the channel is cancelled so any late error event and any pending CDN retry
        // from the old request are ignored.
        cancelled = true;
        running = false;
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = DownloadTask.STATUS_STOP;
        }
        if (httpChannel != null) {
            // Failures while cancelling or deleting the temp file are swallowed, so listeners
            // still receive onCancel.
            try {
                httpChannel.cancel();
                httpChannel.deleteTempFile();
            } catch (Exception e) {
            }
        }
        if (listeners != null) {
            for (DownloadListener l : listeners) {
                l.onCancel();
            }
        }
    }


    /**
     * Like cancel, but downloadStatus is left as it is, listeners are not told, and channel
     * exceptions are not caught.
     */
    public void cancelDownload() {
        cancelled = true;
        running = false;
        if (httpChannel != null) {
            httpChannel.cancel();
            httpChannel.deleteTempFile();
        }
    }

    /**
     * 开启，关闭cdn轮询
     *
     * @param enabled ture-开启，false-关闭
     */
    public void enableSwitchCdn(boolean enabled) {
        // Must be set before start: createHttpChannel reads it to set the client's retries, and
        // start reads it to attach CdnExceptionListener.
        this.switchCdnEnabled = enabled;
    }

    public String getFileType() {
        // null becomes "" for the DnsManager lookups.
        return fileType == null ? "" : fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Map<String, String> getHeaders() {
        // The base adds no extra headers; createHttpChannel only applies a non-null map.
        return null;
    }

    public boolean isRunning() {
        return running;
    }

    public void notifyError() {
        // An error leaves the task in STATUS_PAUSE rather than STATUS_ERROR.
        mDownloadInfo.downloadStatus = STATUS_PAUSE;
        if (listeners != null) {
            for (DownloadListener l : listeners) {
                l.onError(errorMessage);
            }
        }
    }

    public void notifyFinish() {
        mDownloadInfo.downloadStatus = STATUS_FINISH;
        if (listeners != null) {
            for (DownloadListener l : listeners) {
                l.onFinish();
            }
        }
    }

    public void notifyUpdate() {
        if (listeners != null) {
            for (DownloadListener l : listeners) {
                l.onUpdate(mDownloadInfo);
            }
        }

    }

    public void onResume() {

    }

    public void pause() {
        // The channel is cancelled but the temp file is kept, so a later start or reStart resumes
        // from its size.
        mDownloadInfo.downloadStatus = STATUS_PAUSE;
        state = STATUS_STOP;
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        if (listeners != null) {
            for (DownloadListener l : listeners) {
                l.onPause();
            }
        }
    }

    public void reStart() {
        // Unlike start, this does not reset cancelled, retryCount, switchInfo or cdnUrl, does not
        // reapply appendURLParam, and does not attach CdnExceptionListener.
        createHttpChannel(true);
        mDownloadInfo.downloadStatus = STATUS_RUN;
        mDownloadInfo.downloadedSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        // For example, a 1048576-byte temp file gives "bytes=1048576-"; it must be read after
        // createHttpChannel, which may delete the file.
        String rangeStr = "bytes=" + mDownloadInfo.downloadedSize + "-";
        httpChannel.addRequestHeader("Range", rangeStr);
        httpChannel.downloadKeepFile(mDownloadInfo.url, mDownloadInfo.tmpFilePath);
    }

    public void save() {

    }

    public void setDownloadStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = status;
        }
    }

    private void createHttpChannel(boolean createTempFile) {
        // A non-resumable download loses its temp file here, so the size read afterwards is 0 and
        // the Range starts at "bytes=0-".
        if (mDownloadInfo != null && !mDownloadInfo.resumable) {
            FILE.delete(mDownloadInfo.tmpFilePath);
        }
        // The previous request is cancelled before being replaced so a retry or restart does not
        // leave it running.
        if (httpChannel != null) {
            httpChannel.cancel();
            httpChannel = null;
        }
        errorMessage = "";
        httpChannel = new CacheHttpClient();
        httpChannel.setRecvBufSize(recvBufSize);
        // With switching on, the client makes no retries of its own, so failures are retried by
        // moving to a backup host instead.
        httpChannel.setMaxRetryCount(switchCdnEnabled? 0 : MAX_RETRY_COUNT);
        if (getHeaders() != null) {
            httpChannel.setRequestProperty(getHeaders());
        }
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel downloadEngine, int what, Object msg) {
                switch (what) {
                    case 4:
                        // 获取到内容长度
                        IndexCount indexCount = (IndexCount) msg;
                        // The total is fixed once per FileDownloadInfo: the length of this
                        // response plus bytes already on disk, e.g. 400 KB kept and 600 KB
                        // reported gives 1000 KB. onResume is called at that moment only.
                        if (mDownloadInfo.fileTotalSize == 0) {
                            mDownloadInfo.fileTotalSize = indexCount.contentLength + mDownloadInfo.downloadedSize;
                            onResume();
                        }
                        mDownloadInfo.currentSize = mDownloadInfo.downloadedSize + indexCount.receivedLength;
                        break;
                    case 8:
                        // 下载进度
                        mDownloadInfo.downloadedSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
                        mDownloadInfo.progress = FileDownloadInfo.calculateProgress(mDownloadInfo.fileTotalSize, mDownloadInfo.downloadedSize);
                        notifyUpdate();
                        break;
                    case 7:
                        // 文件下载完成
                        if (!FILE.isExist(mDownloadInfo.tmpFilePath)) {
                            errorMessage = "EVENT_ON_FINISH_FILE,isExist=false,mTmpFilePath=" + mDownloadInfo.tmpFilePath;
                            notifyError();
                            break;
                        }
                        boolean isCrcSuccess = true;
                        // Only channels made by start or reStart (createTempFile true) are
                        // checked; a channel from switchHostAndRetry passes false, so a file
                        // fetched after a host switch is not checked again.
                        if (createTempFile && switchCdnEnabled) {
                            //校验文件，失败时切换备用CDN重试
                            if (TextUtils.isEmpty(cdnUrl)) {
                                // Falls back to the task URL when the client reports no CDN URL.
                                cdnUrl = TextUtils.isEmpty(downloadEngine.getCdnUrl()) ? mDownloadInfo.url : downloadEngine.getCdnUrl();
                            }
                            String url = cdnUrl;
                            isCrcSuccess = isFileValid(mDownloadInfo.tmpFilePath);
                            if (!isCrcSuccess) {
                                // retryCount selects the backup: the first failure asks for index
                                // 0, and each switch raises it by one.
                                String backupUrl = DnsManager.getInstance().getBackupHostUrl(url, getFileType(), retryCount);
                                if (!StringUtil.isEmpty(backupUrl) && retryCount < MAX_RETRY_COUNT && !cancelled) {
                                    // The bad file is deleted so the retry downloads from byte 0.
                                    FILE.delete(mDownloadInfo.tmpFilePath);
                                    cdnRecords.put(backupUrl, cdnUrl);
                                    switchHostAndRetry(backupUrl, "com.torbedor.CRCError");
                                    return;
                                } else {
                                    if (switchInfo != null) {
                                        switchInfo.switchResult = 0;
                                        switchInfo.report();
                                    }
                                    // No switch is possible: a prior switch is reported as failed,
                                    // the temp file removed and the error reported.
                                    FILE.deleteFileSafe(mDownloadInfo.tmpFilePath);
                                    errorMessage = "EVENT_ON_FINISH_FILE,isFileValid=false,mTmpFilePath=" + mDownloadInfo.tmpFilePath;
                                    notifyError();
                                    break;
                                }
                            }
                        }
                        // A success report is only sent if at least one switch happened in this
                        // run.
                        if (switchInfo != null && isCrcSuccess) {
                            switchInfo.switchResult = 1;
                            switchInfo.backupExceptions = null;
                            switchInfo.report();
                        }
                        if (!mDownloadInfo.tmpFilePath.equals(mDownloadInfo.filePathName)) {
                            // If the rename fails the temp file is deleted, so the next start
                            // begins from zero.
                            if (!FILE.rename(mDownloadInfo.tmpFilePath, mDownloadInfo.filePathName)) {
                                FILE.deleteFileSafe(mDownloadInfo.tmpFilePath);
                                errorMessage = "EVENT_ON_FINISH_FILE,rename=false,filePathName=" + mDownloadInfo.filePathName;
                                notifyError();
                                break;
                            }
                        }
                        notifyFinish();
                        break;
                    case 0:
                        // 请求出错
                        if (cancelled) {
                            break;
                        }
                        errorMessage = "EVENT_ON_ERROR=" + (msg == null ? "" : msg.toString());
                        notifyError();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 文件完整性校验
     *
     * @param path
     * @return true 校验成功，false-失败
     */
    public boolean isFileValid(String path) {
        // The base accepts every file, so a failed check and a switch to a backup host can only
        // come from a subclass override.
        return true;
    }

    /**
     * Returns true when a host switch has been scheduled, and false when the task is cancelled or
     * no backup remains.
     */
    public class CdnExceptionListener implements ErrorHandler {

        private CdnExceptionListener() {}

        @Override
        public boolean handleError(HttpChannel httpChannel, final Throwable e) {
            if (cancelled) {
                return false;
            }
            if (TextUtils.isEmpty(cdnUrl)) {
                // Only the first error of a run sets the base URL; later failures on backup hosts
                // keep it.
                cdnUrl = httpChannel.getCdnUrl();
            }
            String url = cdnUrl;
            final String backupUrl = DnsManager.getInstance().getBackupHostUrl(url, getFileType(), retryCount);
            cdnRecords.put(backupUrl, cdnUrl);
            // Like the file-check path, stops once retryCount reaches MAX_RETRY_COUNT.
            if (!StringUtil.isEmpty(backupUrl) && retryCount < MAX_RETRY_COUNT && !cancelled) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchHostAndRetry(backupUrl, e != null ? e.toString() : " ");
                    }
                });
                return true;
            } else {
                // Switching has run out: a prior switch is reported as failed.
                if (switchInfo != null) {
                    switchInfo.switchResult = 0;
                    switchInfo.report();
                }
                return false;
            }

        }
    }

    /**
     * Starts a new request on a backup host, keeping any partial temp file when resumable, then
     * records the switch. On the first switch the report gets the original URL from cdnRecords
     * with its host and port, plus the backup host; later switches append their host and
     * exception.
     */
    private void switchHostAndRetry(String url, String exception) {
        if (cancelled) {
            return;
        }
        createHttpChannel(false);
        // Each new channel needs its own handler so further request errors can switch hosts again.
        httpChannel.setOnHttpExceptionListener(new CdnExceptionListener());
        mDownloadInfo.downloadStatus = STATUS_RUN;
        mDownloadInfo.downloadedSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        String rangeStr = "bytes=" + mDownloadInfo.downloadedSize + "-";
        httpChannel.addRequestHeader("Range", rangeStr);
        httpChannel.downloadKeepFile(url, mDownloadInfo.tmpFilePath);
        if (switchInfo == null) {
            switchInfo = new DnsSwitchReport();
            switchInfo.url = cdnRecords.get(url);
            switchInfo.exception = exception;
            switchInfo.domain = DnsManager.getInstance().getHostPort(switchInfo.url);
            switchInfo.dnsServer = DnsUtils.getRadomDNSServer();
            switchInfo.backupDomains = DnsManager.getInstance().getHostPort(url);
        } else {
            if (switchInfo.backupExceptions == null) {
                switchInfo.backupExceptions = new StringBuilder(exception);
            } else {
                switchInfo.backupExceptions.append("," + exception);
            }
            switchInfo.backupDomains = switchInfo.backupDomains + "," + DnsManager.getInstance().getHostPort(url);
        }
        // Counted after the request is sent; since switching needs retryCount below 3, counts 0, 1
        // and 2 allow switches and the fourth failure gives up.
        retryCount++;
    }


    public void setParamsMap(HashMap<String, Object> paramsMap) {
        // Merges into the existing map; keys already present are overwritten.
        for (String key : paramsMap.keySet()) {
            Object value = paramsMap.get(key);
            params.put(key, value);
        }
    }

    public void setRecvBufSize(int recvBufSize) {
        this.recvBufSize = recvBufSize;
    }

    public void setURL(String url) {
        // Takes effect on the next start or reStart.
        mDownloadInfo.url = url;
    }

    public void start() {
        // start stores the appendURLParam result back into the task URL.
        mDownloadInfo.url = URL.appendURLParam(mDownloadInfo.url);
        cancelled = false;
        running = true;
        // Clears the per-run switching state so a new start gets the full number of host switches.
        retryCount = 0;
        switchInfo = null;
        cdnUrl = null;
        boolean createTempFileFlg = true;
        createHttpChannel(createTempFileFlg);
        mDownloadInfo.downloadStatus = STATUS_RUN;
        mDownloadInfo.downloadedSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        String rangeStr = "bytes=" + mDownloadInfo.downloadedSize + "-";
        if (httpChannel == null) {
            errorMessage = "mHttpChannel == null";
            notifyError();
            return;
        }
        httpChannel.addRequestHeader("Range", rangeStr);
        httpChannel.downloadKeepFile(mDownloadInfo.url, mDownloadInfo.tmpFilePath);
        if (switchCdnEnabled) {
            // Added only with switching on; otherwise the client's own retries handle failures.
            httpChannel.setOnHttpExceptionListener(new CdnExceptionListener());
        }
    }

    public void waiting() {
        // Like pause but marks the task STATUS_WAIT and notifies no listeners; the temp file is
        // kept for resuming.
        mDownloadInfo.downloadStatus = STATUS_WAIT;
        state = STATUS_STOP;
        if (httpChannel != null) {
            httpChannel.cancel();
        }
    }

    /**
     * onUpdate receives the task's own FileDownloadInfo on each progress event; onError gets
     * errorMessage; onPause comes only from pause and onCancel only from cancel.
     */
    public interface DownloadListener {
        void onUpdate(FileDownloadInfo downloadInfo);

        void onFinish();

        void onError(String errorMessage);

        void onPause();

        void onCancel();
    }
}

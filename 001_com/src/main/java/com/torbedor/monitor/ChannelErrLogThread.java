/*
 * Runs a background loop that drains MetricQueue in batches, writes each batch as JSON lines to
 * numbered files in the channel-error log directory, and starts an upload of those logs once per
 * interval. Each pass of run calls collectLogBatch, then writeLog, then uploadChannelErrIfDue, in
 * that order. writeLog picks or rotates a file through getLogFileStream and scanLogFiles and sends
 * the bytes through MappedOutputStream. The upload interval is a static field, so the constructor
 * and setWaitTime change it for every instance.
 */
package com.torbedor.monitor;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

import org.json.JSONObject;

import app.core.SegmentKey;

/**
 * 后台线程：收集通道错误日志写入本地文件，并按间隔触发上传
 */
public class ChannelErrLogThread extends Thread {
    private static final boolean DEBUG = false;
    /**
     * Once the newest file is over the size cap and at least this many numbered files exist, the
     * oldest one is deleted before a new file is started.
     */
    private static final int MAX_LOG_FILES = 5;
    /**
     * 40 * 1024 = 40960 bytes; a newest file of this size or more is no longer appended to.
     */
    private static final int MAX_LOG_FILE_SIZE = 40 * 1024;
    /**
     * Counts only items actually written, so one batch may take more than 50 entries off the queue
     * when some are skipped.
     */
    private static final int MAX_ITEMS_PER_BATCH = 50;

    /**
     * 60000 ms; writeLog sleeps this long on an empty batch, so the run loop does not spin while
     * the queue is empty.
     */
    private static final int EMPTY_WAIT_MS = 60 * 1000;
    /**
     * Defaults to 3,600,000 ms (one hour); static, so it is shared by all instances and
     * overwritten by the constructor and setWaitTime.
     */
    private static long uploadIntervalMs = 60 * 60 * 1000;
    /**
     * Floor of 300,000 ms: the constructor needs a value strictly above it, while setWaitTime also
     * accepts exactly 300,000.
     */
    private static final int MIN_UPLOAD_INTERVAL_MS = 5 * 60 * 1000;

    private boolean stopped;
    private volatile boolean notifyPending;
    /**
     * Reused for every batch and emptied at the start of collectLogBatch.
     */
    private StringBuilder buffer = new StringBuilder();
    /**
     * Zero means the saved time has not been read yet; uploadChannelErrIfDue then loads it from
     * SPHelper once.
     */
    private long lastUploadTime;
    private Object lock = new Object();
    /**
     * Removes duplicates within one batch only: it is cleared per batch, so the same entry can
     * still appear in a later batch.
     */
    private HashSet<Integer> writtenHashes;
    private SegmentKey currentKey;

    public ChannelErrLogThread() {
        // If the manager's value is not above the floor, the current static interval is kept,
        // which may be one set earlier through setWaitTime.
        long waitTime = MonitorUploadManager.getMonitorChannelErrWaitTime();
        if (waitTime > MIN_UPLOAD_INTERVAL_MS) {
            uploadIntervalMs = waitTime;
        }
    }

    /**
     * An empty batch opens no file and only sleeps. Otherwise the text is encoded as UTF-8 and
     * appended through a MappedOutputStream wrapped around the stream from getLogFileStream. The
     * finally block closes that file stream.
     */
    private void writeLog(String str) {
        if (TextUtils.isEmpty(str)) {
            try {
                // An interrupt during the sleep is caught and ignored, and the method returns as
                // usual.
                Thread.sleep(EMPTY_WAIT_MS);
            } catch (Exception ignore) {
            }
            return;
        }

        OutputStream out = null;
        try {
            byte[] bytes = str.getBytes("utf-8");
            out = getLogFileStream();
            // If no file could be opened, out is null and the MappedOutputStream constructor's
            // requireNonNull throws. The catch below logs this, and the batch already taken from
            // the queue is not written.
            writeAndSignal(new MappedOutputStream(out), bytes);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(out);
        }
    }

    /**
     * Write and flush errors are only logged. The waiter wake-up below runs whether or not the
     * write happened.
     */
    private void writeAndSignal(OutputStream out, byte[] bytes) {
        if (out != null && bytes != null) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                LOG.e(e);
            }
        }
        if (notifyPending) {
            // The flag is cleared before notify, so each request wakes one waiter on lock only
            // once.
            notifyPending = false;
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * Takes entries while the thread runs, fewer than 50 have been written and the queue is not
     * empty. Null entries, empty content and entries whose hashCode was already seen in this batch
     * are skipped. One JSONObject is reused, and each put overwrites the previous item's keys, so
     * each line holds only the current item. If an exception occurs, the lines built so far are
     * still returned. The result is an empty string when nothing was written.
     */
    private String collectLogBatch() {
        StringBuilder sb = buffer;
        sb.delete(0, sb.length());

        if (writtenHashes == null) {
            writtenHashes = new HashSet<>();
        } else {
            writtenHashes.clear();
        }

        int count = 0;
        try {
            JSONObject jo = new JSONObject();
            while (!stopped && count < MAX_ITEMS_PER_BATCH && !MetricQueue.getInstance().isEmpty()) {
                currentKey = MetricQueue.getInstance().take();

                if (currentKey == null
                        || TextUtils.isEmpty(currentKey.content)
                        || writtenHashes.contains(currentKey.hashCode())) {
                    continue;
                }

                jo.put("data", currentKey.content);
                jo.put("time", currentKey.timestamp);
                jo.put("", Device.getP3());
                jo.put("", Account.getInstance().getUserName());
                jo.put("net", currentKey.slot);

                // One JSON object per line, each ending in CRLF.
                buffer.append(jo.toString());
                buffer.append("\r\n");
                // The hash is recorded only after the line is appended, so a failure inside put
                // does not block a later copy of that entry.
                writtenHashes.add(currentKey.hashCode());
                count++;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return buffer.toString();
    }

    /**
     * Log files are named by an integer index inside basePath, and paths are built as basePath +
     * name, so basePath must end with a separator. Example: newest file "3" of 41000 bytes with 5
     * files present: the lowest-index file is deleted and "4" is opened. If no numbered file
     * exists, maxIndex stays -1 and "0" is used. Returns null if the file cannot be created or
     * opened.
     */
    private OutputStream getLogFileStream() {
        String basePath = PATH.getMonitorHttpChannelErrLogPath();
        LogFileInfo lfi = scanLogFiles(basePath);
        int fileSize = (int) FILE.getSize(lfi.newestFilePath);

        // Deletion needs strictly more than 40960 bytes. A file of exactly 40960 bytes is not
        // reused either (the check below needs fewer than 40960), so a new file starts without
        // deleting one.
        if (fileSize > MAX_LOG_FILE_SIZE && lfi.fileCount >= MAX_LOG_FILES) {
            FILE.delete(lfi.oldestFilePath);
        }

        boolean useNewest = !TextUtils.isEmpty(lfi.newestFilePath)
                && fileSize < MAX_LOG_FILE_SIZE;
        String path = useNewest ? lfi.newestFilePath : basePath + (lfi.maxIndex + 1);

        OutputStream os = null;
        try {
            File f = new File(path);
            if (!f.exists()) {
                LOG.E("LOG", "try Create New File");
                if (!f.createNewFile()) {
                    // createNewFile returning false is turned into an exception, so the catch logs
                    // it and null is returned.
                    throw new IOException();
                }
            }
            LOG.E("LOG", "LogFile:" + path);
            // true opens in append mode, so each batch adds to the end of the chosen file.
            os = new FileOutputStream(f, true);
        } catch (Exception e) {
            LOG.e(e);
        }
        return os;
    }

    /**
     * Only regular files whose names parse as an int are counted. Others are dropped by the
     * ignored exception and do not change fileCount. A missing directory, or a path that is not a
     * directory, gives the defaults: indexes -1, paths null, count 0.
     */
    private LogFileInfo scanLogFiles(String basePath) {
        File dir = new File(basePath);
        LogFileInfo info = new LogFileInfo();
        if (!dir.exists() || !dir.isDirectory()) {
            return info;
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
        int len = files == null ? 0 : files.length;
        for (int i = 0; i < len; i++) {
            try {
                String fileName = files[i].getName();
                int index = Integer.parseInt(fileName);
                info.fileCount++;
                if (index > info.maxIndex) {
                    info.maxIndex = index;
                    info.newestFilePath = basePath + fileName;
                }
                // minIndex -1 is the "none yet" sentinel, so the first parsed file always becomes
                // the oldest.
                if (index < info.minIndex || info.minIndex == -1) {
                    info.minIndex = index;
                    info.oldestFilePath = basePath + fileName;
                }
            } catch (Exception ignore) {
            }
        }
        return info;
    }

    /**
     * Math.abs makes a clock moved back by more than the interval trigger an upload too. Example:
     * interval 3,600,000, last 1,000,000, now 4,700,000: the gap is 3,700,000, which is over the
     * interval, so an upload starts.
     */
    private void uploadChannelErrIfDue() {
        if (lastUploadTime == 0) {
            lastUploadTime = SPHelper.getInstance().getLong("up_hc_err_timeout", 0);
        }
        long now = System.currentTimeMillis();

        if (Math.abs(now - lastUploadTime) <= uploadIntervalMs) {
            return;
        }

        // Set before the enabled and uploader checks, so even when no upload happens the next
        // attempt waits a full interval.
        lastUploadTime = now;
        LOG.E("LOG", "start upload channel err log");
        if (MonitorUploadManager.isChannelErrUploadEnabled()) {
            MonitorUploader uploader = MonitorUploadManager.getUploaderForChannelError();
            if (uploader != null) {
                uploader.upload();
            }
        }
    }

    /**
     * 单位毫秒
     */
    public static void setWaitTime(long waitTime) {
        // Values below 300,000 ms are ignored. A value set here is kept by later constructors
        // whose manager value is not above the floor.
        if (waitTime < MIN_UPLOAD_INTERVAL_MS) {
            return;
        }
        uploadIntervalMs = waitTime;
    }

    @Override
    public void run() {
        // When idle, each pass sleeps 60 s in writeLog, so the upload check still runs about once
        // a minute.
        while (!stopped) {
            String log = collectLogBatch();

            LOG.E("LOG", "write:" + log);

            writeLog(log);

            uploadChannelErrIfDue();
        }
    }

    /**
     * Result of scanLogFiles; -1 indexes and null paths mean no numbered file was found.
     */
    public class LogFileInfo {
        public int minIndex = -1;
        public int maxIndex = -1;
        public String newestFilePath;
        public String oldestFilePath;
        public int fileCount;
    }
}

/*
 * Finds local log files through the subclass's listFiles, deletes those older than maxAgeDays,
 * then merges and uploads the rest in size-limited batches. init must run before cleanUp, which
 * fills the shared files list that deleteExpiredFiles and uploadBatch both consume. uploadBatch
 * merges a batch into the file at filePath and calls uploadFile. After a 200 response, uploadFile
 * sleeps and calls uploadBatch again on the same path. Batches therefore go out one after another
 * until the list is empty, a batch comes out empty, or an upload gets another status.
 */
package app.core;

import android.text.format.DateFormat;

import com.torbedor.iReader.tools.LOG;

import app.logupload.HttpUploader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 查找本地日志文件并上传的抽象类
 */
public abstract class LogFileUploader {


    /**
     * Upper bound on the summed bytes of one batch. init resets it to 0, and as a public field it
     * can be set again after init.
     */
    public long batchLimit;
    public long maxUploadBytes;
    //上传使用的key
    private String uploadKey;
    //合并文件的路径
    private String filePath;
    //保存日志的天数限制
    private int maxAgeDays;
    //文件上传时间，间隔
    private int retryIntervalMs;
    private String uploadUrl;
    //文件列表
    private List<File> files;

    /**
     * 合并文件，然后上传
     *
     * @param mergePath 合并好的文件路径
     */
    private void uploadBatch(String mergePath) {
        try {
            int size = (files == null) ? 0 : files.size();
            if (size == 0) {
                return;
            }
            //创建集合，保存需要合并/删除的文件
            List<File> toMerge = new ArrayList<>();
            List<File> toDelete = new ArrayList<>();

            long nowSize = 0;
            // Files are taken in list order while the running total stays at or below batchLimit.
            // With limit 100 and sizes 40, 50 and 30, the totals are 40, 90 and 120, so the first
            // two are merged and the third waits for a later round.
            for (int i = 0; i < size; i++) {
                File file = files.get(i);
                nowSize += file.length();
                if (nowSize > batchLimit) {
                    break;
                }
                toMerge.add(file);
                toDelete.add(file);
            }
            // Taken files leave the shared list before merging, so the next round starts after
            // them even if this merge or upload fails.
            for (File file : toDelete) {
                files.remove(file);
            }
            if (toMerge.size() == 0) {
                return;
            }
            //merge
            File mergeFile = new File(mergePath);
            // Any file already at the merge path is removed before merging into that same path.
            if (mergeFile.exists()) {
                mergeFile.delete();
            }
            FileUtil.mergeFiles(toMerge, mergePath);
            mergeFile = new File(mergePath);
            // An upload happens only if merging produced a non-empty file.
            if (mergeFile.exists() && mergeFile.length() > 0) {
                uploadFile(mergePath);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 删除多天前的文件
     */
    private void deleteExpiredFiles() {
        int size = (files == null) ? 0 : files.size();
        if (maxAgeDays <= 0 || size == 0) {
            //0天或负数，代表不删除文件
            return;
        }
        // Dates are compared as yyyyMMdd integers, with maxAgeDays added to the file's modification
        // time before conversion. Only files that still exist are deleted, and they are dropped from the list so
        // no batch picks them up.
        int currDate = getCurrDate();
        //保存需要删除的文件
        List<File> toDelete = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            File file = files.get(i);
            // Example: with maxAgeDays 3, a file last modified on the 10th maps to the 13th, so it
            // is deleted from the 13th on.
            int lastModifyDate = dateOf(file.lastModified() + maxAgeDays * 24L * 60 * 60 * 1000);
            //如果最后更新时间超过天数，代表需要删除
            if (lastModifyDate <= currDate && file.exists()) {
                file.delete();
                toDelete.add(file);
            }
        }
        for (File file : toDelete) {
            files.remove(file);
        }
    }

    /**
     * 上传文件
     *
     * @param path 文件路径
     */
    private void uploadFile(String path) {
        BufferedInputStream stream = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                stream = new BufferedInputStream(new FileInputStream(file));
                byte[] buffer = new byte[4096];
                int bytesRead;
                // The whole merged file is read into memory in 4096-byte chunks before it is
                // posted.
                while ((bytesRead = stream.read(buffer, 0, 4096)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                //合并后的byte数据
                if (outputStream.size() > 0 && !FileUtil.isNullOrEmpty(uploadKey)) {
                    int ret = new HttpUploader().post(uploadKey, uploadUrl, outputStream.toByteArray());
                    if (ret == 200) {
                        //上传成功后，删除文件
                        if (file.exists() || file.length() <= 0) {
                            file.delete();
                        }
                        if (files != null && !files.isEmpty()) {
                            //上传休眠
                            Thread.sleep(retryIntervalMs);
                            uploadBatch(path);
                        }
                    }
                }
                outputStream.close();
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * 获取当前日期(yyyyMMdd)
     */
    private int getCurrDate() {
        // A yyyyMMdd integer orders the same way as the calendar date, which is why dates are
        // compared as plain ints.
        return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date()).toString());
    }

    /**
     * 毫秒数转日期(yyyyMMdd)
     *
     * @param msec 毫秒数
     */
    private int dateOf(long msec) {
        return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date(msec)).toString());
    }

    /**
     * 查找文件列表，删除多天前的文件，合并和上传
     */
    public void cleanUp() {
        try {
            files = listFiles();
            // Expired files are deleted before batching, so they are never merged or uploaded.
            deleteExpiredFiles();
            uploadBatch(filePath);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 初始化参数
     *
     * @param uploadKey       上传使用的key
     * @param retryIntervalMs 多次上传的时间间隔
     * @param filePath        合并文件的路径
     * @param maxAgeDays      日志存储的天数
     */
    public void init(String getUrl, String uploadKey, long maxUploadBytes,
                     int retryIntervalMs, String filePath, int maxAgeDays) {
        this.uploadKey = uploadKey;
        this.maxUploadBytes = maxUploadBytes;
        this.retryIntervalMs = retryIntervalMs;
        this.batchLimit = 0;
        this.filePath = filePath;
        this.maxAgeDays = maxAgeDays;
        this.uploadUrl = getUrl;
    }

    /**
     * 查找本地日志文件列表
     */
    public abstract List<File> listFiles();
}

/*
 * Uploads log files in size-limited zip batches and deletes logs older than a retention period.
 * uploadPending gets the files from the subclass through listFiles, deletes expired ones, then
 * calls packFiles. packFiles zips as many files as fit under maxBytes into cachePath and hands the
 * zip to uploadFile. After an HTTP 200, uploadFile deletes the zip, waits delay milliseconds and
 * calls packFiles again, so the two methods alternate until files is empty or an upload fails. The
 * files list is the shared state: each step removes what it packed or deleted.
 */
package app.logupload;

import android.text.format.DateFormat;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.core.FileUtil;

/**
 * <pre>
 * Log文件上传函数
 * </pre>
 */
public abstract class LogUploader {
    /**
     * Working list filled by listFiles. Packed and expired entries are removed from it as
     * uploadPending proceeds.
     */
    public List<File> files;
    /**
     * Stored by init and not read elsewhere in this class.
     */
    public long startTime;
    /* 文件压缩包的最大限制*/
    public long maxBytes;
    public String topic;
    /* 上传所需的url*/
    public String url;
    /* 续传下一个压缩包前的等待时间（毫秒）*/
    public int delay;
    /* 生成文件的路径*/
    public String cachePath;
    /* 日志最大保留的天数*/
    public int keepDays;

    private int todayDate() {
        return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date()).toString());
    }

    /**
     * A yyyyMMdd value read as an int orders the same way as calendar dates, so dates compare with
     * plain < and <=.
     */
    private int dateOf(long time) {
        return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date(time)).toString());
    }

    public abstract List<File> listFiles();

    /**
     * <p>将目录下的文件进行打包并上传，带有大小限制
     *
     * @param saveFilePath 压缩后的文件存放路径
     */
    private void packFiles(String saveFilePath) {
        try {
            int leng = files == null ? 0 : files.size();
            if (leng == 0) return;
            List<File> packFiles = new ArrayList<>();
            List<File> delFile = new ArrayList<>();
            long total = 0L;
            File f;
            // Files are taken in list order while the running total stays within maxBytes. For
            // example, maxBytes 100 and sizes 40, 50, 30 give totals 40, 90, 120, so the first two
            // are packed and the third waits for the next batch. If the first file alone exceeds
            // maxBytes, nothing is packed or removed and the method returns.
            for (int i = 0; i < leng; i++) {
                f = files.get(i);
                total += f.length();
                if (total > maxBytes) break;
                packFiles.add(f);
                delFile.add(f);
            }
            int s = delFile.size();
            for (int i = 0; i < s; i++) {
                File file = delFile.get(i);
                files.remove(file);
            }
            if (packFiles.size() == 0) return;
            f = new File(saveFilePath);
            // Any earlier zip at the same path is removed first, so zipFiles writes a fresh
            // archive.
            if (f.exists()) f.delete();
            FileUtil.zipFiles(packFiles, saveFilePath);
            f = new File(saveFilePath);
            // Upload only when the zip exists and has content.
            if (f.exists() && f.length() > 0) {
                uploadFile(saveFilePath);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * <p>删除超过保留天数的日志文件
     */
    private void deleteExpiredFiles() {
        int leng = files == null ? 0 : files.size();
        // keepDays of zero or less turns expiry off.
        if (!(keepDays > 0) || leng == 0) return;
        Calendar cutoffCal = Calendar.getInstance();
        cutoffCal.add(Calendar.DAY_OF_MONTH, -keepDays);
        int cutoff = dateOf(cutoffCal.getTimeInMillis());
        List<File> files2Del = new ArrayList<>();
        File f;
        int s;
        // Comparison is by day, not by time of day. A file modified on the cutoff date itself
        // counts as expired; with keepDays 7, a file from exactly 7 days ago is deleted.
        for (int i = 0; i < leng; i++) {
            f = files.get(i);
            // keepDays is counted back from today as calendar days to give the cutoff date.
            if (dateOf(f.lastModified()) <= cutoff) {
                if (f.exists()) {
                    f.delete();
                    files2Del.add(f);
                }
            }
        }
        // Entries are removed after the loop so the indexed walk over files is not shifted.
        s = files2Del.size();
        for (int i = 0; i < s; i++) {
            f = files2Del.get(i);
            files.remove(f);
        }
    }

    /**
     * <p>Info    : 上传文件日志
     */
    private void uploadFile(String zipFile) {
        /* 开始上传文件*/
        BufferedInputStream bis = null;
        try {
            File zip = new File(zipFile);
            if (!zip.exists()) return;
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bis = new BufferedInputStream(new FileInputStream(zip));
            int len;
            byte[] buffer = new byte[4 * 1024];
            // The whole zip is read into memory because HttpUploader.post takes a byte array.
            while ((len = bis.read(buffer, 0, buffer.length)) > 0) {
                stream.write(buffer, 0, len);
            }
            if (stream.size() > 0 && !FileUtil.isNullOrEmpty(url)) {
                HttpUploader h = new HttpUploader();
                int code = h.post(topic, url, stream.toByteArray());
                // Only HTTP 200 deletes the zip and continues with the next batch. Any other code,
                // including 0 from a failed post, leaves the zip in place and stops.
                if (code == HttpURLConnection.HTTP_OK) {
                    if (zip.exists() || zip.length() <= 0)
                        zip.delete();
                    if (files != null && !files.isEmpty()) {
                        // Waits delay milliseconds, then builds the next zip at the same path.
                        // packFiles calls back into this method, so each batch adds one level of
                        // recursion.
                        Thread.sleep(delay);
                        packFiles(zipFile);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            try {
                bis.close();
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * maxBytes is reset to 0 here. It is public, and it must be assigned after init for any
     * non-empty file to fit in a batch.
     */
    public void init(String topic, String url, long startTime, int delay, String cachePath, int keepDay) {
        this.url = url;
        this.startTime = startTime;
        this.delay = delay;
        maxBytes = 0L;
        this.cachePath = cachePath;
        this.keepDays = keepDay;
        this.topic = topic;
    }

    /**
     * 打包日志，上传到服务器，含拆分上传
     */
    public void uploadPending() {
        try {
            /*删除过期的文件*/
            files = listFiles();
            deleteExpiredFiles();
            packFiles(cachePath);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}

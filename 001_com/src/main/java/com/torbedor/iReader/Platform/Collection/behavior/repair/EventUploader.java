/*
 * Gathers event log files from a log directory, packs a size-capped batch into one zip archive,
 * posts it with a length-prefixed header, and deletes what it sent. run loads the persisted skip
 * list, collectLogFiles fills logFiles, prepareUploadFiles picks the batch into uploadTempFiles,
 * zipLogFiles builds the archive, and uploadZipFile sends it. These steps share state through the
 * instance fields. logFiles and uploadTempFiles are only ever added to, so a second run on the
 * same instance starts from the lists the first one left. Names of files that could not be deleted
 * are stored in SPHelperTemp and skipped on later passes.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AnalysisConfig;
import app.core.HttpResult;
import app.core.StringUtil;
import app.core.TopicConfig;

/**
 * 执行日志文件的压缩和上传，删除失败的文件名记入本地sp，下次收集文件时跳过<BR/>
 * 每次上传的文件总大小有限制，超出限制的历史文件等下次再上传
 */
public class EventUploader implements Runnable
{
    /**
     * Comma-joined names of files whose deletion failed, loaded from and written back to the store
     * under failedFilesKey.
     */
    private String failedFileNames;
    /**
     * Parsed form of failedFileNames as read at the start of run; it is not refreshed when names
     * are appended later in the same pass.
     */
    private List<String> failedNames;
    /**
     * Readable .sjbd files of at least minFileSize that are not in the skip list, filled by
     * collectLogFiles in directory listing order.
     */
    private List<File> logFiles;
    /**
     * The leading part of logFiles that fits the size cap; these are the files zipped and then
     * deleted in this pass.
     */
    private List<File> uploadTempFiles;
    /**
     * 缓存删除失败的文件名所用的sp键
     */
    private String failedFilesKey = "deleteFailfiles";
    private EventConfig config;
    /**
     * Smallest size in bytes a .sjbd file needs to be uploaded; smaller files stay on disk until a
     * later pass. The config value replaces this default when a config is given.
     */
    private long minFileSize = 5120L;

    public EventUploader()
    {
    }

    public EventUploader(EventConfig config)
    {
        this.config = config;
        if (config != null) {
            if (config.getScene() > 0) {
                // Each positive scene gets its own store key, e.g. scene 3 uses
                // "deleteFailfiles3", so scenes keep separate skip lists; scene 0 or below shares
                // the base key.
                failedFilesKey = failedFilesKey + this.config.getScene();
            }
            this.minFileSize = this.config.getMinFileSize();
        }
    }

    /**
     * Frames the request body as a 4-byte length, the header bytes in the platform default
     * charset, a 4-byte length, then the body; a 3-byte header and a 10-byte body give 4 + 3 + 4 +
     * 10 = 21 bytes.
     */
    private byte[] encodeLengthPrefixed(String header, byte[] body) throws IOException {
        byte[] headerBytes = header.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(intToBytes(headerBytes.length));   // 写长度
        out.write(headerBytes);                      // 写内容
        out.write(intToBytes(body.length));          // 写长度
        out.write(body);                             // 写内容

        return out.toByteArray();
    }

    /**
     * Big-endian, most significant byte first: 300 becomes 0x00 0x00 0x01 0x2C.
     */
    private byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Writes every still-existing file of uploadTempFiles as one entry into a new randomly named
     * .iz archive in the log directory and returns it. If any step throws, it deletes the partial
     * archive and returns null. The .iz name keeps the archive from being picked as an upload
     * candidate by collectLogFiles.
     */
    private File zipLogFiles()
    {
        ZipOutputStream mZos = null;
        File newZipFile = null;
        InputStream curIn = null;
        try {
            String zipPath;
            if (config != null && !TextUtils.isEmpty(config.getLogPath())) {
                zipPath = config.getLogPath() + File.separator + "mob_analysis_" + UUID.randomUUID() + ".iz";
            } else {
                zipPath = BEvent.sLogPath + File.separator + "mob_analysis_" + UUID.randomUUID() + ".iz";
            }
            newZipFile = new File(zipPath);
            newZipFile.createNewFile();
            mZos = new ZipOutputStream(new FileOutputStream(newZipFile));
            for (int i = 0; i < uploadTempFiles.size(); i++) {
                File f = uploadTempFiles.get(i);
                if (!f.exists()) {
                    continue;
                }
                ZipEntry zipEntry = new ZipEntry(f.getName());
                InputStream oldIn = new FileInputStream(f);
                // Both streams wrap the same file and the flag picks which one is read; since the
                // XOR stream's close closes the file stream it wraps, either close releases the
                // file.
                InputStream newIn = new XorInputStream(oldIn);
                curIn = newIn;
                mZos.putNextEntry(zipEntry);
                byte[] bytes = new byte[1024 * 4];
                int len;
                // 直接压缩原文件，或者经异或还原后再压缩
                if (AnalysisConfig.UPLOAD_RAW_FILE) {
                    while ((len = oldIn.read(bytes)) != -1) {
                        mZos.write(bytes, 0, len);
                    }
                } else {
                    while ((len = newIn.read(bytes)) != -1) {
                        mZos.write(bytes, 0, len);
                    }
                }
                mZos.closeEntry();
                if (AnalysisConfig.UPLOAD_RAW_FILE) {
                    oldIn.close();
                } else {
                    newIn.close();
                }
            }
            // finish completes the zip structure after the last entry; without it the archive on
            // disk would be incomplete.
            mZos.finish();
        } catch (Exception e) {
            if (newZipFile != null) {
                newZipFile.delete();
            }
            LOG.e("compressFile::" + e);
            newZipFile = null;
        } finally {
            Util.close(curIn);
            Util.close(mZos);
            // Runs even when zipping failed, so the batch's source files are deleted whether or
            // not an archive was produced; any that cannot be deleted join the skip list.
            recordFailedFiles();
        }
        return newZipFile;
    }

    /**
     * 删除文件，删除失败时把文件名记录到本地sp，下次收集文件时跳过这些文件
     * @param file
     */
    private void recordFailedFile(File file)
    {
        // Deletion is only tried for an existing file, and a name is recorded only when that
        // delete returns false; "mob_analysis.sjbd" is not recorded even then.
        if (null != file //
                && file.exists() //
                && !file.delete() //
                && !file.getName().equals("mob_analysis.sjbd")) {
            // Appends with a comma and saves the whole string each time, so the store holds what
            // run loaded plus every name added so far in this pass.
            failedFileNames = StringUtil.isEmpty(failedFileNames) ? file.getName() : (failedFileNames + "," + file.getName());
            SPHelperTemp.getInstance().setString(failedFilesKey, failedFileNames);
        }
    }

    /**
     * 删除本次压缩过的全部文件，删除失败的文件名记录到本地
     */
    private void recordFailedFiles()
    {
        if (null != uploadTempFiles && !uploadTempFiles.isEmpty()) {
            for(File f : uploadTempFiles) {
                recordFailedFile(f);
            }
        }
    }

    /**
     * Scans logDir through a FileFilter used only for its side effects: the array listFiles
     * returns is ignored and logFiles is filled inside accept. Every entry, whatever its
     * extension, goes through the expiry and empty checks first and may be deleted.
     */
    private void collectLogFiles(File logDir)
    {
        // 遍历日志目录,收集要上传的文件 List
        logDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                long lastModifiedMillis = pathname.lastModified();
                // 先处理删除过期文件操作
                long age = System.currentTimeMillis() - lastModifiedMillis;
                // The age limit is LOG_EXPIRE_DAYS whole days in milliseconds; with 7 days, a file
                // last modified 604,800,000 ms or more ago is deleted.
                if (age >= AnalysisConfig.LOG_EXPIRE_DAYS * 86400000L) {
                    pathname.delete();
                    return false;
                }

                // Zero-length or unreadable entries are deleted outright, including leftover
                // archives and files that are not logs.
                if (pathname.length() <= 0 || !pathname.canRead()) {
                    pathname.delete();
                    return false;
                }
                String fileName = pathname.getName();
                if (!fileName.endsWith(".sjbd") || fileName.endsWith(".iz")) {
                    return false;
                }
                // 处理有效文件过程
                if (null == logFiles) {
                    // Created as soon as any .sjbd file passes the checks, even one that is then
                    // not added, which is why run tests for emptiness as well as null.
                    logFiles = new ArrayList<>();
                }
                // Both conditions must hold: a file below minFileSize waits for a later pass, and
                // a file named in the skip list is left out.
                if (pathname.length() >= minFileSize //
                        && (null == failedNames || !failedNames.contains(fileName))//文件大小够而且不在删除失败的记录中，就加到本次要上传的文件列表中去
                ) {
                    // 筛选出 sjbd 后缀名并且没有记录为删除失败的文件
                    logFiles.add(pathname);
                }
                return true;
            }
        });
    }


    /**
     * The header carries the topic and the MD5 of the exact bytes being sent as a query-style
     * string, e.g. "topic=t&messageMD5=<hash>".
     */
    private byte[] buildPostBody(String topic, byte[] bodyData) throws IOException {
        String messageMD5 = MD5.getMD5(bodyData);
        String header = "topic=" + topic + "&messageMD5=" + messageMD5;
        return encodeLengthPrefixed(header, bodyData);
    }


    /**
     * Takes files from logFiles in order while the running total stays within MAX_UPLOAD_SIZE,
     * then zips and uploads them. The first file is always taken, even if it alone exceeds the
     * cap. With a 100 KB cap and files of 60, 50 and 10 KB, only the 60 KB file is taken: the
     * total reaches 110 KB at the second file and the loop stops, so the 10 KB file also waits.
     */
    private void prepareUploadFiles()
    {
        LOG.D("EventQueqe", "prepareUploadFile...");
        long tempFilesSize = 0;
        if (null == uploadTempFiles) {
            uploadTempFiles = new ArrayList<>();
        }
        for (File f : logFiles) {
            long fsize = f.length();
            tempFilesSize += fsize;
            if (tempFilesSize <= AnalysisConfig.MAX_UPLOAD_SIZE || uploadTempFiles.isEmpty()) {//总大小没超过限制，或者还没有文件（第一个文件即使超过限制也上传）
                LOG.d("mUploadTempFiles add::" + f.getName());
                uploadTempFiles.add(f);
            } else {
                //超过上传的文件大小限制了，就停止了，剩下的要上传的文件等下次上传
                break;
            }
        }

        // 压缩日志文件,生成新的压缩文件
        File zipFile = zipLogFiles();
        // 上传压缩文件
        uploadZipFile(zipFile, true);
    }

    /**
     * Sends the archive, then deletes it on success, on an unparseable reply and on I/O errors. It
     * is kept when the network type is -1, on a non-200 reply, on a non-zero result code and on
     * any other exception.
     */
    private void uploadZipFile(File zipFile, boolean isNeedReUplod)
    {
        LOG.dRealtime(config,"realtime2 uploadZipFile");
        // A null here means zipping failed; nothing is sent and no listener is told.
        if (null == zipFile || !zipFile.exists() || zipFile.length() <= 0) {
            return;
        }
        //上传
        ByteArrayOutputStream os = null;
        BufferedInputStream is = null;
        try {
            // A network type of -1 stops the call before any I/O, calling the listener's onFail if
            // one is set.
            if (Device.getNetType() == -1) {
                if (config != null && config.getUploadListener() != null)
                    config.getUploadListener().onFail();
                return;
            }

            HttpRequest request = new HttpRequest(1);
            int count = -1;
            // The whole archive is read into memory, since both the hash and the framed body need
            // the complete bytes.
            os = new ByteArrayOutputStream();
            is = new BufferedInputStream(new FileInputStream(zipFile));
            byte[] buffer = new byte[1024 * 4];
            while ((count = is.read(buffer, 0, buffer.length)) > 0) {
                os.write(buffer, 0, count);
            }

            String topic;
            if(config!=null && !TextUtils.isEmpty(config.getTopic())){
                topic = config.getTopic();
            }else{
                topic = TopicConfig.DEFAULT_TOPIC;
            }

            LOG.dRealtime(config,"realtime2 uploadZipFile mConfig: " + config + " scene: " + (config != null ? config.getScene() : 0) + " topic: " + topic);

            byte[] body = buildPostBody(topic, os.toByteArray());
            request.setPostEntry(body);
            String url = URL.URL_BEVENT_BASE;
            HttpResult result = request.execute(url);
            // Success needs HTTP 200 and a JSON reply whose "code" is 0; a missing code reads as
            // -1 and counts as failure.
            if (result != null && result.code == 200) {
                String text = result.text;
                JSONObject json = new JSONObject(text);
                int code = json.optInt("code", -1);
                LOG.dRealtime(config,"realtime2 uploadZipFile code： " + code + " zipFile: " + zipFile);
                if (code == 0) {
                    // 请求成功
                    LOG.d("uploadZipFile success");
                    recordFailedFile(zipFile);
                    // Another upload is scheduled after UPLOAD_DELAY unless a listener exists and
                    // its onSuccess returns true.
                    if (config == null || config.getUploadListener() == null || !config.getUploadListener().onSuccess()) {
                        BEvent.trigUploadTimer(AnalysisConfig.UPLOAD_DELAY, 2, config);
                    }
                } else {
                    // The archive is not deleted on this path, and no new upload is scheduled
                    // here.
                    LOG.e("uploadZipFile fail because of return code is not zero");
                    if (null != config && null != config.getUploadListener()) {
                        config.getUploadListener().onFail();
                    }
                }
            } else {
                LOG.dRealtime(config,"realtime2 uploadZipFile fail because of HTTP code is not 200");
                if (null != config && null != config.getUploadListener()) {
                    config.getUploadListener().onFail();
                }
            }
        } catch (JSONException e) {
            // An unparseable reply to a 200 still deletes the archive, and a new upload is
            // scheduled unless a listener exists and its onFail returns true.
            recordFailedFile(zipFile);
            LOG.e("uploadZipFile fail because of JSONException");
            if (null == config || null == config.getUploadListener() || !config.getUploadListener().onFail()) {
                BEvent.trigUploadTimer(AnalysisConfig.UPLOAD_DELAY, 2, config);
            }
        } catch (FileNotFoundException fe) {
            recordFailedFile(zipFile);
            LOG.e("uploadZipFile fail because of FileNotFoundException");
            if (null != config && null != config.getUploadListener()) {
                config.getUploadListener().onFail();
            }
        } catch (IOException e) {
            // I/O errors, including a missing archive file caught just above, delete the archive
            // and only notify the listener.
            recordFailedFile(zipFile);
            LOG.e("uploadZipFile fail because of IOException");
            LOG.E("http", e.getMessage());

            if (null != config && null != config.getUploadListener()) {
                config.getUploadListener().onFail();
            }
        } catch (Exception e) {
            // Any other exception keeps the archive and only notifies the listener.
            LOG.e("uploadZipFile fail because of Exception", e);
            if (null != config && null != config.getUploadListener()) {
                config.getUploadListener().onFail();
            }
        } finally {
            FILE.close(os);
            FILE.close(is);
        }
    }

    @Override
    public void run()
    {
        // The skip list saved by earlier passes is loaded first so collectLogFiles can leave those
        // files out.
        failedFileNames = SPHelperTemp.getInstance().getString(failedFilesKey, "");
        if (!StringUtil.isEmpty(failedFileNames)) {
            String[] names = failedFileNames.split(",");
            if (null != names && names.length > 0) {
                // Arrays.asList gives a fixed-size view, which is enough because failedNames is
                // only queried with contains.
                failedNames = Arrays.asList(names);
            }
        }
        File dir = null;
        if (null != config && !TextUtils.isEmpty(config.getLogPath())) {
            dir = new File(config.getLogPath());
        } else {
            dir = new File(BEvent.sLogPath);
        }
        LOG.W("EventQueqe", "---- EventUploader.run(): \n" + "mConfig: " + config + " logPath: " + dir);
        if (!dir.exists() || !dir.isDirectory()) {
            LOG.dRealtime(config,"realtime2 EventUploader run dir invalid, so return");
            return;
        }
        // Collection also deletes expired, empty and unreadable files, so this cleanup runs even
        // when nothing ends up being uploaded.
        collectLogFiles(dir);
        boolean hasUploadFile = null != logFiles && !logFiles.isEmpty();
        LOG.W("EventQueqe", "---- EventUploader.run(): \n" + "hasUploadFile: " + hasUploadFile + " mUploadFiles: " + (null == logFiles ? "[]" : logFiles.toString()));
        if (hasUploadFile) {
            prepareUploadFiles();
        }
    }


}

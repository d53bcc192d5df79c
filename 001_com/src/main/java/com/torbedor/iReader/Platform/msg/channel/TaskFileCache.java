/*
 * Keeps each task record as a gzip-compressed UTF-8 JSON file in the backup directory, keyed by
 * task id. A file name joins an MD5 prefix derived from the device identity, the current user name
 * and channel, an underscore and the key. Records from another user or channel under the same
 * prefix are therefore never read, and listBackupFiles deletes them. readCompressed and
 * writeCompressed are synchronized on the single instance; updateData and refreshPreTime read a
 * record, rebuild it with one field changed and write it back. Files that fail to read are deleted
 * and reported as "".
 */
package com.torbedor.iReader.Platform.msg.channel;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.core.StringUtil;

public class TaskFileCache {

    private static TaskFileCache instance;
    /**
     * Computed once when the class loads and used for every path and filter.
     */
    private static final String sufix = getSufix();

    private TaskFileCache() {

    }

    /**
     * Created lazily; the second null check inside the lock stops two threads from each creating
     * an instance.
     */
    public static TaskFileCache getInstance() {
        if (instance == null) {
            synchronized (TaskFileCache.class) {
                if (instance == null)
                    instance = new TaskFileCache();
            }
        }
        return instance;
    }

    private final static String getSufix() {
        String p = app.core.DeviceIdentity.getIdentity(APP.getAppContext());
        return MD5.getMD5(p);
    }

    /**
     * An empty user name becomes "", so the segment is "&" followed by the channel.
     */
    private final static String getUserPath() {
        String userName = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(userName)) {
            userName = "";
        }
        return userName + "&" + Device.channel;
    }

    public static String suffix() {
        return sufix;
    }

    /**
     * Returns only the data field of the record, or "" when the file is missing, empty or not
     * valid JSON.
     */
    public String getData(String key) {
        String content = readCompressed(key);

        if (StringUtil.isEmpty(content)) {
            return "";
        }

        try {
            JSONObject json = new JSONObject(content);
            String data = json.optString("data", "");
            return data;
        } catch (Exception e) {

        }
        return "";
    }

    public String getFilePath(String key) {
        // Key 42 gives backup dir + prefix + user&channel + "_42"; listBackupFiles callers recover
        // the key by splitting on the underscore.
        return PATH.getBackupDir() + sufix + getUserPath() + "_" + key;
    }

    public synchronized String readCompressed(String keyName) {

        String contents = "";

        String filePath = getFilePath(keyName);

        File file = new File(filePath);

        BufferedInputStream bis = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // A missing file yields "" without raising an error.
            if (!file.exists()) {
                return contents;
            }

            byte[] buffer = new byte[4096];
            bis = new BufferedInputStream(new FileInputStream(file));
            byteArrayOutputStream = new ByteArrayOutputStream();
            int retLen = 0;
            while ((retLen = bis.read(buffer, 0, buffer.length)) > 0) {
                byteArrayOutputStream.write(buffer, 0, retLen);
            }
            // An empty file also yields ""; non-empty content must be gzip data.
            if (byteArrayOutputStream.size() > 0) {
                buffer = Zip.unGZip(byteArrayOutputStream.toByteArray());
                contents = new String(buffer, "UTF-8");
            }

        } catch (Exception e) {
            // Any read or decompression failure deletes the file, so a corrupt record is dropped
            // and the next write starts fresh.
            LOG.e(e);
            if (file.exists()) {
                file.delete();
            }
            return "";
        } finally {
            FILE.close(bis);
            FILE.close(byteArrayOutputStream);
        }
        return contents;
    }


    /**
     * Returns true when no file exists afterwards, including when there never was one; false only
     * when it exists and delete fails.
     */
    public boolean deleteFile(String key) {
        String filePath = getInstance().getFilePath(key);
        File file = new File(filePath);
        if ((file.exists() && file.delete()) || !file.exists()) {
            return true;
        }
        return false;
    }

    public synchronized void writeCompressed(String keyName, String contents) {
        // Empty content is never written, so an existing record stays as it was.
        if (StringUtil.isEmpty(contents)) {
            return;
        }

        String filePath = getFilePath(keyName);
        File file = new File(filePath);
        BufferedOutputStream bos = null;
        try {
            byte[] data = Zip.gZip(contents.getBytes("UTF-8"));

            // The old file is removed first; if createNewFile then returns false, nothing is
            // written and no error is raised.
            if (file.exists()) {
                file.delete();
            }

            if (file.createNewFile()) {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(data);
            }
        } catch (Exception e) {
            LOG.e(e);
            // On failure the partly written file is deleted so that later reads do not meet
            // truncated gzip data.
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(bos);
        }
    }

    /**
     * Rewrites the record with new data and keeps the other fields; a missing preTime is set to
     * now, and a record lacking task, version, interval or flag is left unchanged.
     */
    public void updateData(String key, String data) {
        String content = readCompressed(key);

        if (StringUtil.isEmpty(content)) {
            return;
        }

        try {
            JSONObject fileObj = new JSONObject(content);
            int taskId = fileObj.getInt("task");
            String taskVersion = fileObj.getString("version");
            long inteval = fileObj.getLong("interval");
            long preTime = fileObj.optLong("preTime", System.currentTimeMillis());
            String flag = fileObj.getString("flag");

            JSONObject log = new JSONObject();
            log.put("task", taskId);
            log.put("interval", inteval);
            log.put("version", taskVersion);
            log.put("preTime", preTime);
            log.put("flag", flag);
            log.put("data", data);
            writeCompressed(key, log.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Same rewrite with preTime set to now; the record must also hold data, or nothing is written.
     */
    public void refreshPreTime(String key) {
        String content = readCompressed(key);

        if (StringUtil.isEmpty(content)) {
            return;
        }

        try {
            JSONObject fileObj = new JSONObject(content);
            int taskId = fileObj.getInt("task");
            String taskVersion = fileObj.getString("version");
            long inteval = fileObj.getLong("interval");
            String flag = fileObj.getString("flag");
            String data = fileObj.getString("data");

            JSONObject log = new JSONObject();
            log.put("task", taskId);
            log.put("interval", inteval);
            log.put("version", taskVersion);
            log.put("preTime", System.currentTimeMillis());
            log.put("flag", flag);
            log.put("data", data);
            writeCompressed(key, log.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns the current user's files under this device prefix, or null when the directory is
     * missing or cannot be listed; the returned list cannot grow or shrink.
     */
    public synchronized List<File> listBackupFiles() {
        File dir = new File(PATH.getBackupDir());
        final String userPath = getUserPath();
        final List<File> delList = new ArrayList<File>();
        if (dir.exists()) {
            File[] files = dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // Files without the device prefix are neither returned nor deleted.
                    if (!StringUtil.isEmpty(filename) && filename.startsWith(sufix)) {
                        if (filename.startsWith(sufix + userPath))
                            return true;
                        // 其他用户的文件需要删除
                        File needDel = new File(dir.getAbsolutePath() + File.separator + filename);
                        delList.add(needDel);
                    }
                    return false;
                }
            });
            // 处理需要删除的文件
            int size = delList.size();
            // The files collected by the filter are deleted only after listing has finished.
            for (int i = 0; i < size; i++) {
                File del = delList.get(i);
                if (del.exists()) {
                    del.delete();
                }
            }
            delList.clear();
            if (files != null) {
                return Arrays.asList(files);
            }
        }
        return null;
    }


}

/*
 * Assembles a diagnostic report archive. prepareReport sets a report directory under the work
 * directory and names the archive from the user name and device id with the .iz suffix. It then
 * fills the shared params map with account, device and app fields, calls the subclass's
 * collectFiles, writes params as info.json and zips every collected file. Files register through
 * addFile or addTempFile into collectedFiles, which is capped at 4 MiB in total and records
 * whether each file is deleted once zipping succeeds.
 */
package app.core;

import android.os.Build;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.ReportLevel;
import com.torbedor.report.report.ReportType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportPacker {

    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_NETWORK = "network";
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_APP_PLATFORM = "app_platform";
    public static final String KEY_SCENE = "scene";
    public static final String KEY_SCENE_REASON = "scene_reason";
    public static final String KEY_SCENE_REASON_CODE = "scene_reason_code";
    public static final String KEY_ERROR_MSG = "error_msg";
    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_TS = "ts";
    public static final String KEY_MODEL_NUMBER = "model_number";
    public static final String KEY_ANDROID_RELEASE = "android_release";
    /**
     * 4 MiB (4,194,304 bytes), the ceiling addFile keeps totalSize under.
     */
    private static final long MAX_TOTAL_SIZE = (1024 * 1024) * 4;
    private static final String ZIP_SUFFIX = ".iz";
    public Map<String, String> params;
    public String reportDir;
    /**
     * Maps each collected file to whether deleteFiles removes it after a successful zip; created
     * on the first addFile.
     */
    private ArrayMap<File, Boolean> collectedFiles;
    private String zipFileName;
    private ReportType reportSource;
    private long totalSize;
    private String showUserMessage;

    /**
     * If either argument is null, both fields stay null, and the param steps of prepareReport then
     * return at once for the null map.
     */
    public ReportPacker(ReportType r, Map<String, String> params) {
        if (params == null || r == null) {
            return;
        }
        this.params = params;
        this.reportSource = r;
    }

    /**
     * Overwrites any caller values for these keys, including book_id, which is always reset to an
     * empty string. reportSource is not null here, since the constructor sets it together with
     * params.
     */
    private void fillCommonParams(Map<String, String> map) {
        if (map == null) {
            return;
        }

        map.put(KEY_USER_ID, Account.getInstance().getUserName());
        map.put(KEY_DEVICE_ID, DeviceInfoUtil.getUtdid(APP.getAppContext()));
        map.put(KEY_APP_VERSION, Device.APP_UPDATE_VERSION);
        map.put(KEY_NETWORK, "" + DeviceInfor.getNetAndApnType(APP.getAppContext()));
        map.put(KEY_CHANNEL_ID, Device.channel);
        map.put(KEY_APP_PLATFORM, "501603");
        map.put(KEY_SCENE, "" + reportSource.getCode());
        map.put(KEY_MODEL_NUMBER, "" + DeviceInfor.mModelNumber);
        map.put(KEY_ANDROID_RELEASE, "" + Build.VERSION.RELEASE);
        map.put(KEY_BOOK_ID, "");
        map.put(KEY_TS, "" + System.currentTimeMillis());
    }

    private void deleteFiles() {
        if (collectedFiles == null || collectedFiles.isEmpty()) {
            return;
        }

        // Failed deletions are ignored, and files added with false stay on disk.
        for (Map.Entry<File, Boolean> entry : collectedFiles.entrySet()) {
            Boolean deleteAfter = entry.getValue();
            if (deleteAfter) {
                File file = entry.getKey();
                file.delete();
            }
        }
    }

    private void writeInfoJson(Map<String, String> map) {
        if (map == null) {
            return;
        }

        try {
            // Added to the map itself, so the params returned by prepareReport also carry
            // scene_message.
            map.put("scene_message", reportSource.getValue());
            String filePath = reportDir + File.separator + "info.json";
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }

            JSONObject jsonObj = new JSONObject();
            Set<Map.Entry<String, String>> set = map.entrySet();
            for (Map.Entry<String, String> entry : set) {
                jsonObj.put(entry.getKey(), entry.getValue());
            }

            FILE.writeFile(jsonObj.toString().getBytes(), file.getAbsolutePath());
            // info.json goes through the same 4 MiB check and is deleted after a successful zip.
            addFile(file, true);
        } catch (JSONException e) {
            LOG.e("JSONException", e);
        } catch (IOException ioe) {
            LOG.e("IOException", ioe);
        }

    }

    /**
     * Writes a file as one entry named basePath plus its name, or recurses into a directory with
     * the directory's name appended to basePath. Directories get no entry of their own, so an
     * empty one adds nothing. Example: basePath "" and a directory logs holding a.txt give the
     * entry logs/a.txt on Android.
     */
    private static void addToZip(ZipOutputStream zipOut, File input, String basePath) throws Exception {
        if (!input.isDirectory()) {
            byte buffer[] = new byte[1024];
            int count;
            InputStream is = new FileInputStream(input);
            try {
                zipOut.putNextEntry(new ZipEntry(basePath + input.getName()));
                while ((count = is.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, count);
                }
                zipOut.closeEntry();
            } finally {
                is.close();
            }
        } else {
            File[] files = input.listFiles();
            for (File file : files) {
                addToZip(zipOut, file, basePath + input.getName() + File.separator);
            }
        }
    }

    /**
     * reportDir must be set before writeInfoJson writes into it, and info.json is registered
     * before compressFiles reads collectedFiles. Returns the params map itself, or null if the
     * constructor received a null argument; the archive path comes from getZipFileName.
     */
    public final Map<String, String> prepareReport() {
        reportDir = PATH.getWorkDir() + "report";
        FILE.createDir(reportDir);
        zipFileName = reportDir + File.separator + Account.getInstance().getUserName() + "_"
                + DeviceInfoUtil.getUtdid(APP.getAppContext()) + ZIP_SUFFIX;
        fillCommonParams(params);
        collectFiles();
        writeInfoJson(params);
        compressFiles();
        return params;
    }

    public void putParam(String key, String value) {
        if (params != null) {
            params.put(key, value);
        }
    }

    /**
     * Returns null when nothing was collected or when prepareReport has not yet named the archive.
     * A collected directory's children are stored under the directory's name, plain files go at
     * the archive root, and files that no longer exist are skipped. Any exception deletes the
     * partial archive, returns null and leaves every collected file in place, because flagged
     * files are deleted only after finish succeeds.
     */
    public File compressFiles() {
        if (zipFileName == null || collectedFiles == null || collectedFiles.isEmpty()) {
            return null;
        }

        File zipedfile = null;
        ZipOutputStream zos = null;
        try {
            zipedfile = new File(zipFileName);
            if (!zipedfile.exists()) {
                zipedfile.createNewFile();
            }

            // FileOutputStream truncates an archive left from an earlier run.
            zos = new ZipOutputStream(new FileOutputStream(zipedfile));
            Iterator iterator = collectedFiles.entrySet().iterator();
            Set<File> files = collectedFiles.keySet();
            for (File file : files) {
                if (!file.exists()) {
                    continue;
                }

                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    for (File fileItem : children) {
                        addToZip(zos, fileItem, file.getName() + File.separator);
                    }
                } else {
                    addToZip(zos, file, "");
                }

            }
            zos.finish();

            deleteFiles();
        } catch (Exception e) {
            if (zipedfile != null) {
                zipedfile.delete();
            }
            zipedfile = null;
            LOG.e("compressFile::" + e);
        } finally {
            Util.close(zos);
        }

        return zipedfile;
    }

    public abstract ReportLevel getReportInfo();

    /**
     * Called by prepareReport after the common params are filled; files registered here through
     * addFile or addTempFile end up in the archive.
     */
    public abstract void collectFiles();

    public String getShowUserMessage() {
        return showUserMessage;
    }

    public void setShowUserMessage(String msg) {
        showUserMessage = msg;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    /**
     * Ignores null or missing files. The size is added first and backed out when the running total
     * would pass 4 MiB, so that file is dropped while smaller later files may still fit. With 3
     * MiB collected, a 2 MiB file is rejected and a 0.5 MiB file is then accepted. Adding the same
     * file twice replaces its flag but counts its size twice.
     */
    public void addFile(File file, boolean isDeleteAfter) {
        if (file == null || !file.exists()) {
            return;
        }

        if (collectedFiles == null) {
            collectedFiles = new ArrayMap<>();
        }

        totalSize += FILE.getFileSize(file);
        if (totalSize <= MAX_TOTAL_SIZE) {
            collectedFiles.put(file, isDeleteAfter);
        } else {
            totalSize -= file.length();
            LOG.d("文件过大...");
        }

    }

    /**
     * Registers a file that deleteFiles leaves on disk.
     */
    public void addTempFile(File file) {
        addFile(file, false);
    }
}

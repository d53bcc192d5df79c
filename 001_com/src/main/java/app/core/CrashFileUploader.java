/*
 * Sends crash-related files to the file upload URL from AppContext's config, but only when
 * FeatureSwitch allows uploads. For ANR, uploadCrashFiles collects the files each
 * CrashInfoCallback lists and keeps those within the size caps. It passes them with apiKey to
 * com.apm.insight.n.b.r, then gives the same list to each non-null callback's onFileUpload. For
 * other crash types it only appends each file's absolute path to root/external_files, which
 * uploadExternalFiles reads back and sends the same way.
 */
package app.core;

import android.text.TextUtils;

import com.apm.insight.CrashInfoCallback;
import com.apm.insight.CrashType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CrashFileUploader {

    /**
     * 读取外部文件目录，读取并上传其中的外部列表文件
     */
    public static void uploadExternalFiles(File root, String apiKey) {
        if (!FeatureSwitch.isUploadEnabled()) {
            return;
        }

        File externalDir = new File(root, "external_files");
        if (!externalDir.exists()) {
            return;
        }
        try {
            // The path list comes from the same external_files entry that uploadCrashFiles appends
            // to; a null result means there is nothing to send.
            JSONArray externalFilesPathList = FileUtils2.readJsonArray(externalDir.getAbsolutePath());
            if (externalFilesPathList == null) return;

            List<File> fileList = new ArrayList<>();
            long totalSize = 0;
            for (int i = 0; i < externalFilesPathList.length(); i++) {
                String path = externalFilesPathList.optString(i);
                if (TextUtils.isEmpty(path)) continue;
                File file = new File(path);
                if (!file.exists()) continue;
                // 总大小不超过 20MB，超出的文件跳过
                long newSize = file.length() + totalSize;
                // An oversized file is skipped rather than ending the loop, so later smaller files
                // can still fit: with 15 MiB kept, an 8 MiB file (23 MiB) is skipped, but a
                // following 3 MiB file brings the total to 18 MiB.
                if (newSize > 20971520L) {
                    continue;
                }
                fileList.add(file);
                totalSize = newSize;
            }
            File[] fileArray = fileList.toArray(new File[0]);
            // Runs even when no path qualified, passing an empty array, unlike the ANR branch of
            // uploadCrashFiles, which needs at least one file.
            com.apm.insight.n.b.r(AppContext.getConfig().getFileUploadUrl(), apiKey, fileArray);
            for (CrashInfoCallback ach : com.apm.insight.runtime.c.search().h()) {
                if (ach != null) {
                    ach.onFileUpload(fileList);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 收集各回调提供的崩溃文件：ANR 直接上传，其它类型将文件路径记录到外部文件列表中
     */
    public static void uploadCrashFiles(File root, CrashType crashType, String apiKey) {
        try {
            if (!FeatureSwitch.isUploadEnabled()) {
                return;
            }
            File externalDir = crashType == CrashType.ANR ? null : new File(root, "external_files");

            // For non-ANR crashes an existing external_files entry makes the method return, so
            // paths are recorded only when no earlier list is present.
            if (externalDir != null && externalDir.exists()) {
                return;
            }
            // Creating root first gives the external_files path an existing parent directory for
            // the appends below.
            root.mkdirs();
            List<CrashInfoCallback> allAth = com.apm.insight.runtime.c.search().h();
            List<File> fileList = new ArrayList<>();
            File[] coreFiles;
            long totalSize;
            for (CrashInfoCallback ath : allAth) {
                coreFiles = ath.crashFileList(crashType);
                if (coreFiles == null) continue;
                // The 20 MiB total restarts for each callback, so the cap limits each callback's
                // share of files rather than the whole upload.
                totalSize = 0;
                for (File file : coreFiles) {
                    if (!file.exists() || file.isDirectory()) {
                        continue;
                    }
                    if (crashType == CrashType.ANR) {
                        // 单个文件不超过 1MB，总大小不超过 20MB
                        long length = file.length();
                        if (length > 1048576L ||
                                length + totalSize > 20971520L) {
                            continue;
                        }
                        totalSize += length;
                        fileList.add(file);
                    } else {
                        FileUtils2.writeText(externalDir,
                                file.getAbsolutePath() + "\n", true);
                    }
                }
            }

            if ((crashType == CrashType.ANR && !fileList.isEmpty())) {
                File[] fileArray = fileList.toArray(new File[0]);
                com.apm.insight.n.b.r(AppContext.getConfig().getFileUploadUrl(), apiKey, fileArray);
                for (CrashInfoCallback ach : allAth) {
                    if (ach != null) {
                        ach.onFileUpload(fileList);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
    }
}

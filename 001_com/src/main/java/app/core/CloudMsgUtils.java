/*
 * Helpers for APM cloud-message uploads: upload passes an ApmUploadInfo to ApmUploader, and
 * getCloudMsgZipName builds the zip name that goes with a gzip file.
 */
package app.core;

import android.text.TextUtils;

import java.util.ArrayList;

public class CloudMsgUtils {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        new ArrayList<>();
    }

    public static void upload(ApmUploadInfo uploadInfo) {
        if (ApmDebugLog.enabled) {
            ApmDebugLog.log("ApmInsight", "uploadInfo=" + uploadInfo);
        }
        // An info with a null or empty filePath is dropped after the debug log and is never
        // uploaded.
        if (TextUtils.isEmpty(uploadInfo.filePath)) {
            return;
        }
        ApmUploader.upload(uploadInfo);
    }

    public static String getCloudMsgZipName(String gzipFileName) {
        if (TextUtils.isEmpty(gzipFileName)) {
            return "";
        }
        // Only the last extension is replaced: "a.b.gz" gives "a.b-cloudMsg.zip", and "trace" with
        // no dot gives "trace-cloudMsg.zip".
        int index = gzipFileName.lastIndexOf(".");
        if (index == -1) {
            return gzipFileName + "-cloudMsg.zip";
        } else {
            return gzipFileName.substring(0, index) + "-cloudMsg.zip";
        }
    }

}

package com.torbedor.iReader.fileDownload.apk;

/**
 * The auto-download helper under the name its callers use.
 */
public class ApkDownloadManager extends AutoDownloadHelper {
}

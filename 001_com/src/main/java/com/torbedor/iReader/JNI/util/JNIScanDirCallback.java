package com.torbedor.iReader.JNI.util;

/** Told by the scan tool as a scan starts, finds a book file and ends; lastModified is in seconds. */
public interface JNIScanDirCallback {
    void onFind(String fullPath, String fileName, String pinyin, int bookType, long lastModified, long fileSize);

    void onScanStart();

    void onScanEnd();
}

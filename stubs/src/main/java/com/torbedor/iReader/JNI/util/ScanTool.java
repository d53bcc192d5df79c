// Stand-in for the native file-scan library (absent): walks folders for book files.
package com.torbedor.iReader.JNI.util;

import com.torbedor.iReader.JNI.core;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the native file-scan library: walks the folders (hidden ones skipped) and reports
 * each file whose extension is one of the given ones, with that extension's book type.
 */
public class ScanTool {
    private final JNIScanDirCallback mCallback;

    public ScanTool(JNIScanDirCallback callback, int cpuCoreNum, int threadCount) {
        mCallback = callback;
    }

    public void scanPath(String[] paths, String[] extensions, int[] types, int mode) {
        mCallback.onScanStart();
        for (String path : paths) {
            scan(new File(path), extensions, types);
        }
        mCallback.onScanEnd();
    }

    private void scan(File dir, String[] extensions, int[] types) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, extensions, types);
                continue;
            }
            for (int i = 0; i < extensions.length; i++) {
                if (name.toLowerCase(Locale.US).endsWith("." + extensions[i].toLowerCase(Locale.US))) {
                    mCallback.onFind(file.getPath(), name, core.getPinYinStr(name), types[i], file.lastModified() / 1000, file.length());
                    break;
                }
            }
        }
    }
}

// Stand-in for the APM crash SDK file uploader (com.apm.insight.n.b, a shrunk name): records the files that would be uploaded; sends nothing.
package com.apm.insight.n;

import android.util.Log;

import java.io.File;

public final class b {
    private b() {
    }

    public static boolean r(String url, String apiKey, File[] files) {
        if (files == null || files.length == 0) {
            return false;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Log.i("ApmUpload", files.length + " files, " + size + " bytes for " + url + " (not sent)");
        return false;
    }
}

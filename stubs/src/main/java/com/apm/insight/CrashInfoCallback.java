// Stand-in for the APM crash SDK file callback (com.apm.insight.CrashInfoCallback).
package com.apm.insight;

import java.io.File;
import java.util.List;

public interface CrashInfoCallback {
    File[] crashFileList(CrashType crashType);

    void onFileUpload(List<File> files);
}

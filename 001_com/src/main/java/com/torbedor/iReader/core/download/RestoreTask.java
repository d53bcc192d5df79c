/*
 * Downloads a backup zip and unpacks it into the shared-preferences directory, turning the
 * download's finish and error notifications into restore success or failure for the listener. On
 * finish it first checks that every entry resolves inside the target directory, then unzips. After
 * that it deletes the zip, notifies success and posts app message 621. A failed check or a failed
 * unzip reports failure instead.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Zip;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RestoreTask extends DownloadTask {
    private String zipPath;
    private BackupRestoreListener listener = null;

    @Override
    public void init(String url, String localPath, int fileSplitNum, boolean isTempFile) {
        String appendedUrl = "" + URL.appendURLParam(url);
        // Kept for notifyFinish, which unpacks and deletes the file the download wrote here.
        zipPath = localPath;
        super.init(appendedUrl, localPath, fileSplitNum, isTempFile);
    }

    @Override
    public void notifyError() {
        super.notifyError();
        if (listener != null) {
            listener.onFailed(BackupRestoreType.RESTORE);
        }
    }

    @Override
    public void notifyFinish() {
        super.notifyFinish();

        String targetDir = PATH.getSharePrefsDir();
        boolean ret = false;
        // If the check fails, ret stays false, nothing is extracted and the listener hears a
        // failure.
        if (entriesStayInside(zipPath, targetDir)) {
            Zip zip = new Zip();
            ret = zip.unzip(zipPath, targetDir, true);
        }
        if (ret) {
            FILE.delete(zipPath);
            if (listener != null) {
                listener.onSuccess(BackupRestoreType.RESTORE);
            }
            APP.sendEmptyMessage(621);
        } else {
            if (listener != null) {
                listener.onFailed(BackupRestoreType.RESTORE);
            }
        }
    }

    public void setOnBackupRestoreEventListener(BackupRestoreListener listener) {
        this.listener = listener;
    }

    private static boolean entriesStayInside(String zipFile, String baseDir) {
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile);
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                String target = new File(baseDir, entries.nextElement().getName()).getCanonicalPath();
                // Each entry name is resolved against baseDir and canonicalised, so ".." segments
                // collapse. Appending the separator lets an entry equal to baseDir itself pass,
                // while a sibling such as /x/prefs2/a fails against the base /x/prefs/.
                if (!(target + File.separator).startsWith(base)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}

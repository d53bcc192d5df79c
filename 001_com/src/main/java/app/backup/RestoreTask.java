/*
 * Downloads a backup zip and restores it into the shared-preferences directory. init records the
 * target file as zipPath. When the download finishes, the zip is unzipped there, deleted, and the
 * callback told of success. A failed download or a failed unzip reports RESTORE failure instead.
 */
package app.backup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Zip;

import transfer.BookDownloadRecord;

public class RestoreTask extends BookDownloadRecord {

    public String zipPath;

    public BackupCallback callback;

    @Override
    public void init(String url, String saveFileName, int fileLen, boolean appendResumeHead) {
        // Parameters are appended before the superclass sees the url.
        url = "" + URL.appendURLParam(url);
        zipPath = saveFileName;
        super.init(url, saveFileName, fileLen, appendResumeHead);
    }

    @Override
    public void onDownloadFail() {
        super.onDownloadFail();
        if (callback != null) {
            callback.onFail(BackupAction.RESTORE);
        }
    }

    @Override
    public void onDownloadFinish() {
        super.onDownloadFinish();
        // If unzipping fails, the zip file is left in place and message 621 is not sent.
        if (new Zip().unzip(zipPath, PATH.getSharePrefsDir(), true)) {
            FILE.delete(zipPath);
            if (callback != null) {
                callback.onSuccess(BackupAction.RESTORE);
            }
            APP.sendEmptyMessage(621);
        } else {
            if (callback != null) {
                callback.onFail(BackupAction.RESTORE);
            }
        }
    }

    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }
}

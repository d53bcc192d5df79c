/*
 * Download task that fetches a restore archive and unpacks it into the shared-preferences
 * directory. init adds the URL parameters from URL.appendURLParam and remembers the target path.
 * When the download finishes, the archive is unzipped, then deleted on success, the listener is
 * told, and message 621 is posted to APP. A failed download or a failed unzip both report onError
 * tagged RESTORE.
 */
package com.torbedor.iReader.online;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Zip;

/**
 * 服务器恢复操作
 */
public class RestoreTask extends DownloadTask {

	private String zipPath;
	private BackupRestoreListener listener;

	@Override
	public void init(String url, String filePath, int offset, boolean append) {
		url = "" + URL.appendURLParam(url);
		zipPath = filePath;
		super.init(url, filePath, offset, append);
	}

	@Override
	public void notifyError() {
		super.notifyError();
		if (listener != null) {
			listener.onError(BackupType.RESTORE);
		}
	}

	@Override
	public void notifyFinish() {
		super.notifyFinish();
		Zip zip = new Zip();
		boolean res = zip.unzip(zipPath, PATH.getSharePrefsDir(), true);
		// When unzipping fails, the archive is left in place and the message is not posted.
		if (res) {
			FILE.delete(zipPath);
			if (listener != null) {
				listener.onSuccess(BackupType.RESTORE);
			}
			APP.sendEmptyMessage(621);
		} else {
			if (listener != null) {
				listener.onError(BackupType.RESTORE);
			}
		}
	};
	
	public void setOnBackupRestoreEventListener(BackupRestoreListener backupRestoreListener) {
        this.listener = backupRestoreListener;
    }

}

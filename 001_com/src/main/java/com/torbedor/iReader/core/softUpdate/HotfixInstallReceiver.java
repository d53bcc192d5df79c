/*
 * Handles the install-result broadcast. On success it clears stored update info when the reported
 * path is the current update download; on failure it lets the update manager continue the update.
 * Either way, for a non-empty path it changes status 5 to 4 for the package and for its diff-named
 * companion in the download manager.
 */
package com.torbedor.iReader.core.softUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.fileDownload.FileDownloadManager;

import app.core.FileDownloadInfo;
import app.core.ThemeItem;

public class HotfixInstallReceiver extends BroadcastReceiver {

	/**
	 * The sending side must use these same extra keys and action string.
	 */
	public static String EXTRA_FILE_PATH = "file_path";
	public static String EXTRA_RESULT = "result";
	public static String ACTION_INSTALL = "install_result";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_INSTALL.equals(action)) {

			String file_path = intent.getStringExtra(EXTRA_FILE_PATH);

			// A missing result extra is treated as failure.
			boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
			if (result) {
				if (file_path != null && file_path.equals(SoftUpdateManager.getDownloadFilePath()))
					SoftUpdateManager.clearUpdateInfo();
			} else {
				SoftUpdateManager.continueUpdate();
			}

			//重置安装包及其关联文件的下载状态
			if (!TextUtils.isEmpty(file_path)) {
				ThemeItem item = FileDownloadManager.getInstance().getProperty(file_path);
				if (item != null) {
					FileDownloadInfo downloadInfo = item.downloadInfo;
					if (downloadInfo != null && downloadInfo.downloadStatus == 5) {
						downloadInfo.downloadStatus = 4;
					}
				}
				ThemeItem item_xml = FileDownloadManager.getInstance().getProperty(SoftUpdateManager.toDiffFileName(file_path));
				if (item_xml != null) {
					FileDownloadInfo downloadInfo = item_xml.downloadInfo;
					if (downloadInfo != null && downloadInfo.downloadStatus == 5) {
						downloadInfo.downloadStatus = 4;
					}
				}
			}
		}
	}
}

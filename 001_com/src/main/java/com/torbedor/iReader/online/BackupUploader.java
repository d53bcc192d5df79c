/*
 * Upload task for backup archives that turns upload events into BackupRestoreListener calls tagged
 * BACKUP. setUp installs the translating upload listener, so it must run before the upload for
 * anything to be reported. The backup listener is read only when an event fires, so it can be set
 * before or after setUp.
 */
package com.torbedor.iReader.online;

import com.torbedor.iReader.core.download.UploadTask;

import app.core.UploadEventListener;

public class BackupUploader extends UploadTask {

    private BackupRestoreListener backupRestoreListener;

    @Override
    public void setUp(String fileName, String url, String paramName, boolean isCacheFailResponse) {
        super.setUp(fileName, url, paramName, isCacheFailResponse);

        setOnUploadEventListener(new UploadEventListener() {
            @Override
            public void onUploadEvent(int tag, Object param) {
                // Tag 0 maps to onError and tag 5 to onSuccess. Other tags are ignored, and
                // nothing is reported while no backup listener is set.
                switch (tag) {
                    case 0:
                        // 上传失败
                        if (backupRestoreListener != null) {
                        	backupRestoreListener.onError(BackupType.BACKUP);
                        }
                        break;
                    case 5:
                        // 上传成功
                        if (backupRestoreListener != null) {
                        	backupRestoreListener.onSuccess(BackupType.BACKUP);
                        }
                        break;
                }
            }
        });
    }

    public void setOnBackupRestoreEventListener(BackupRestoreListener backupRestoreListener) {
        this.backupRestoreListener = backupRestoreListener;
    }

}

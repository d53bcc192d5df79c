/*
 * Adapts the generic upload task to the backup flow by translating raw upload result codes into
 * BackupRestoreListener calls. The manager therefore sees only the success or failure of a backup.
 */
package com.torbedor.iReader.core.download;

import app.core.UploadEventListener;

public class BackupUploadTask extends UploadTask {
    private BackupRestoreListener listener = null;

    @Override
    public void setUp(String filePath, String url, String key, boolean deleteOnFinish) {
        super.setUp(filePath, url, key, deleteOnFinish);
        setOnUploadEventListener(new UploadEventListener() {
            @Override
            public void onUploadEvent(int resultCode, Object obj) {
                // Code 5 reports success and 0 reports failure; any other code is ignored, so the
                // listener hears nothing for it.
                switch (resultCode) {
                    case 0:
                        if (listener != null) {
                            listener.onFailed(BackupRestoreType.BACKUP);
                        }
                        break;
                    case 5:
                        if (listener != null) {
                            listener.onSuccess(BackupRestoreType.BACKUP);
                        }
                        break;
                }
            }
        });
    }

    public void setOnBackupRestoreEventListener(BackupRestoreListener listener) {
        this.listener = listener;
    }
}

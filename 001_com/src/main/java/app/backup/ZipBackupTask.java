/*
 * Uploads a backup file through DictPlugin and reports the outcome to a BackupCallback as a BACKUP
 * action.
 */
package app.backup;

import transfer.DictPlugin;
import transfer.UploadListener;

public class ZipBackupTask extends DictPlugin {

    public BackupCallback callback;

    @Override
    public void initUpload(String urlAction, String fileName, String filePath, boolean ifMore) {
        super.initUpload(urlAction, fileName, filePath, ifMore);
        // The listener is installed after super.initUpload. Result state 0 reports failure, 5
        // reports success, and any other state reports nothing. callback is read when a result
        // arrives, so setCallback may be called after initUpload.
        setUploadListener(new UploadListener() {
            @Override
            public void onResult(int resultState, Object resultParams) {
                switch (resultState) {
                    case 0:
                        if (callback != null) {
                            callback.onFail(BackupAction.BACKUP);
                        }
                        break;
                    case 5:
                        if (callback != null) {
                            callback.onSuccess(BackupAction.BACKUP);
                        }
                        break;
                }
            }
        });
    }

    public void setCallback(BackupCallback callback) {
        this.callback = callback;
    }
}

/*
 * Coordinates backing up and restoring the reader's configuration. A backup first writes the
 * configuration to a zip at a fixed path and hands it to a BackupUploadTask; a restore hands the
 * same path to a RestoreTask, which downloads and unpacks it. Both tasks report through the one
 * listener built in initListener. That listener clears the matching in-progress flag, shows a
 * result toast, deletes the zip and closes the progress dialog. The flags backingUp and restoring
 * reject a second start of the same kind until the first one reports back.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

import app.core.FeeStrings;

/**
 * <p><b>类描述: </b>备份、恢复管理器</p>
 * 备份的时候先把配置保存为*.zip文件再上传
 * 恢复的时候先下载*.zip，再解压到SharePrefs目录
 */
public class BackupRestoreManager {

    /**
     * Created lazily by getInstance; every caller shares this one manager, and with it its flags
     * and zip path.
     */
    private static BackupRestoreManager sInstance = null;
    private BackupUploadTask backupTask = null;
    private RestoreTask restoreTask = null;

    private BackupRestoreListener listener = null;
    private boolean backingUp = false;
    private boolean restoring = false;
    /**
     * True while the progress dialog opened by a start method is up; the dialog's cancel callback
     * clears it, so the listener only hides a dialog that was not cancelled.
     */
    private boolean busy = false;
    /**
     * One path serves both directions: it is the backup's upload source and the restore's download
     * target, and the listener deletes it after either finishes.
     */
    private String configZipPath = null;

    private BackupRestoreManager() {
        initListener();
        configZipPath = PATH.getConfigZipFile_Baidu();

    }

    private void initListener() {
        listener = new BackupRestoreListener() {
            @Override
            public void onSuccess(BackupRestoreType type) {
                switch (type) {
                    case BACKUP:
                        backingUp = false;
                        APP.showToast(FeeStrings.BACKUP_SUCCESS);
                        FILE.delete(configZipPath);
                        break;
                    case RESTORE:
                        restoring = false;
                        APP.showToast(FeeStrings.RESTORE_SUCCESS);
                        FILE.delete(configZipPath);
                        break;
                    default:
                        break;
                }

                if (busy) {
                    APP.hideProgressDialog();
                }
            }

            @Override
            public void onFailed(BackupRestoreType type) {
                switch (type) {
                    case BACKUP:
                        backingUp = false;
                        APP.showToast(FeeStrings.BACKUP_FAILED);
                        FILE.delete(configZipPath);
                        break;
                    case RESTORE:
                        restoring = false;
                        APP.showToast(FeeStrings.RESTORE_FAILED);
                        FILE.delete(configZipPath);
                        break;
                    default:
                        break;
                }

                if (busy) {
                    APP.hideProgressDialog();
                }
            }
        };
    }

    public static BackupRestoreManager getInstance() {
        if (sInstance == null) {
            sInstance = new BackupRestoreManager();
        }
        return sInstance;
    }

    /**
     * Returns early with a toast if a backup is still running or the configuration cannot be saved
     * to the zip; in either case no task is created and backingUp stays false.
     */
    public void startBackup(String url) {
        if (backingUp) {
            APP.showToast(FeeStrings.BACKUP_BUSY);
            return;
        }
        boolean ret = ConfigMgr.getInstance().saveToZipFile(configZipPath);
        if (!ret) {
            APP.showToast(FeeStrings.BACKUP_SAVE_FAILED);
            return;
        }

        backingUp = true;
        backupTask = new BackupUploadTask();
        backupTask.setUp(configZipPath, url, "localSet", true);
        backupTask.setOnBackupRestoreEventListener(listener);
        APP.showProgressDialog(FeeStrings.BACKUP_PROGRESS, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object param) {
                busy = false;
            }
        }, backupTask.toString());

        // Set after the dialog is shown and before the upload begins, so a result that arrives
        // later hides the dialog.
        busy = true;
        backupTask.upload();
    }

    /**
     * Unlike startBackup, nothing is written beforehand; RestoreTask downloads the url into
     * configZipPath and unpacks it when the download is done.
     */
    public void startRestore(String url) {
        if (restoring) {
            APP.showToast(FeeStrings.RESTORE_BUSY);
            return;
        }

        restoring = true;
        restoreTask = new RestoreTask();
        restoreTask.init(url, configZipPath, 0, true);
        restoreTask.setOnBackupRestoreEventListener(listener);
        APP.showProgressDialog(FeeStrings.RESTORE_PROGRESS, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object param) {
                busy = false;
            }
        }, restoreTask.toString());
        busy = true;
        restoreTask.start();
    }
}

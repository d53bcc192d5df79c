package com.torbedor.iReader.core.download;

/**
 * One listener serves both operations, and the type argument tells them apart.
 */
public interface BackupRestoreListener {
    /**
     * 成功备份/恢复的通知
     * 
     * @param type BackupRestoreType.BACKUP/RESTORE
     */
    void onSuccess(BackupRestoreType type);

    /**
     * 失败备份/恢复的通知
     * 
     * @param type BackupRestoreType.BACKUP/RESTORE
     */
    void onFailed(BackupRestoreType type);
}

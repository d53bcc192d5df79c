/*
 * Tells callbacks whether a finished job was a backup or a restore.
 */
package app.backup;

public enum BackupAction {

    /**
     * 备份
     */
    BACKUP,
    /**
     * 恢复
     */
    RESTORE;
}

package com.torbedor.iReader.online;

/**
 * 备份恢复的请求类型
 */
enum BackupType {
    /** 备份 */
    BACKUP, 
    /** 恢复 */
    RESTORE;
}

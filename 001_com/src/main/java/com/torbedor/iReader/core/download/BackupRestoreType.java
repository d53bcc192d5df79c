/*
 * Tells the shared listener whether a finished task was a backup or a restore.
 */
package com.torbedor.iReader.core.download;

enum BackupRestoreType {
    BACKUP, RESTORE,
}

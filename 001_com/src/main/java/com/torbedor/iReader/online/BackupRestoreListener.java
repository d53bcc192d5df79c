package com.torbedor.iReader.online;

/**
 *  设置备份恢复的监听器
 */
public interface BackupRestoreListener {
	/** 备份恢复成功 */
	void onSuccess(BackupType type);

	/** 备份恢复失败 */
	void onError(BackupType type);
}

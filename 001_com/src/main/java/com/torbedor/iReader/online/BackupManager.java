/*
 * Runs at most one backup upload and one restore download of the settings archive at a time, and
 * both use the same zip path. A backup first writes the config into that zip and then uploads it,
 * while a restore downloads into it. Both tasks report to one shared listener. That listener
 * clears the matching busy flag, shows a toast, deletes the zip and hides the progress dialog if
 * it is still shown. The single instance is created on the first getInstance call.
 */
package com.torbedor.iReader.online;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.read.edu.R;

/**
 * 备份恢复管理器
 */
public class BackupManager {

	private static BackupManager instance;
	
	/**
	 * BackupManager持有ConfigMgr的zip文件名
	 */
	private String configZipPath;
	
	private BackupUploader uploader;
	/** 是否正在备份 */
	private boolean backingUp;
	
	/**
	 * Cleared when the user cancels the dialog, so the callback does not try to hide a dialog that
	 * is already gone.
	 */
	private boolean progressShowing;
	
	private RestoreTask restoreTask;
	/** 是否正在恢复 */
	private boolean restoring;
	
	private BackupRestoreListener callback;
	
	private BackupManager() {
		initCallback();
		configZipPath = PATH.getConfigZipFile_Baidu();
	}
	
	private void initCallback() {
		callback = new BackupRestoreListener() {
			
			@Override
			public void onSuccess(BackupType type) {
				// Both outcomes delete the zip at configZipPath, so the archive never outlives a
				// finished backup or restore.
				switch (type) {
				case BACKUP:
					backingUp = false;
					APP.showToast(APP.getString(R.string.backup_success));
					FILE.delete(configZipPath);
					break;
					
				case RESTORE:
					restoring = false;
					APP.showToast(APP.getString(R.string.restore_success));
					FILE.delete(configZipPath);
					break;
				}
				if (progressShowing) {
					APP.hideProgressDialog();
				}
			}
			
			@Override
			public void onError(BackupType type) {
				switch (type) {
				case BACKUP:
					backingUp = false;
					APP.showToast(APP.getString(R.string.backup_error));
					FILE.delete(configZipPath);
					break;

				case RESTORE:
					restoring = false;
					APP.showToast(APP.getString(R.string.restore_error));
					FILE.delete(configZipPath);
					break;
				}
				if (progressShowing) {
					APP.hideProgressDialog();
				}
			}
		};
	}
	
	public static BackupManager getInstance() {
		if (instance == null) {
			instance = new BackupManager();
		}
		return instance;
	}
	
	/**
	 * 开始备份
	 * 
	 * @param uploadUrl 备份数据上传的服务器
	 */
	public void startBackup(String uploadUrl) {
		
		// While an upload is pending, further calls only show a toast. The flag is reset only by
		// the callback.
		if (backingUp) {
			APP.showToast(APP.getString(R.string.waiting_backup));
			return;
		}
		
		// If the config cannot be written to the zip, the busy flag stays false, so a later call
		// can try again.
		if (!ConfigMgr.getInstance().saveToZipFile(configZipPath)) {
			APP.showToast(APP.getString(R.string.backup_data));
			return;
		}
		backingUp = true;
		uploader = new BackupUploader();
		uploader.setUp(configZipPath, uploadUrl, "localSet", true);
		uploader.setOnBackupRestoreEventListener(callback);
		APP.showProgressDialog(APP.getString(R.string.online_back_up), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                progressShowing = false;
            }
        }, uploader.toString());
		// Set after the dialog is shown and before the upload starts, so the callback knows there
		// is a dialog to hide.
		progressShowing = true;
		uploader.upload();
	}
	
	/**
	 * 开始恢复 
	 * 
	 * @param restoreUrl 需要恢复的文件地址。文件类型为.zip
	 */
    public void startRestore(String restoreUrl) {
    	
    	// Same guard as startBackup, but no config is written first. The download goes straight
    	// into configZipPath from offset 0.
    	if (restoring) {
    		APP.showToast(APP.getString(R.string.waiting_restore));
    		return;
    	}
    	restoring = true;
		restoreTask = new RestoreTask();
		restoreTask.init(restoreUrl, configZipPath, 0, true);
		restoreTask.setOnBackupRestoreEventListener(callback);
		APP.showProgressDialog(APP.getString(R.string.online_back_restore), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                progressShowing = false;
            }
        }, restoreTask.toString());
		progressShowing = true;
		restoreTask.start();
	}
    
    
}

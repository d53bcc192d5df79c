/*
 * Builds and configures MonitorUploader instances for two kinds of upload: general monitor logs,
 * and HTTP channel-error logs. The channel-error URL, size limit, enable flag and wait time are
 * kept in SPHelper preferences. uploadInBackground runs the log upload on its own thread, can
 * first pass a config text to MonitorReporter, and reports any exception to NetworkErrorUploader.
 * The channel-error URL and max size are also cached in static fields. The getters fill these
 * fields lazily from preferences, and the setters overwrite them and persist the new value.
 */
package com.torbedor.monitor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.networkDiagnose.errorUpload.NetworkErrorUploader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.FileInputStream;
import java.io.InputStream;

import app.core.TopicConfig;

public class MonitorUploadManager {
	/**
	 * Passed as KEY_MAX_FILES for the log uploader, so only the two newest log files are
	 * considered.
	 */
	public static final int LOG_MAX_FILES = 2;

	/**
	 * The same file-count limit for channel-error uploads: the three newest files.
	 */
	public static final int CHANNEL_ERR_MAX_FILES = 3;

	@SuppressLint("SdCardPath")
	public static final String CONFIG_SD_PATH = "/sdcard/monitor.conf";

	public static final String DEFAULT_LOG_UPLOAD_URL = URL.URL_LOG_AGENT;

	public static final String CONFIG_ASSET_NAME = "inner_monitor_config.txt";

	public static final String UPLOAD_THREAD_NAME = "Thread_MonitorUpload";

	public static final String KEY_CHANNEL_ERR_UPLOAD_ENABLE = "mt_channel_err_upload_enable";

	public static final String KEY_CHANNEL_ERR_MAXSIZE = "mt_channel_err_maxsize";

	public static final String KEY_CHANNEL_ERR_UPLOAD_URL = "mt_channel_err_upload_url";

	public static final String KEY_CHANNEL_ERR_TIMEOUT = "mt_channel_err_timeout";

	/**
	 * Fallback channel-error size limit in bytes, 100 * 1024 = 102400, used when preferences hold
	 * no value.
	 */
	public static final int DEFAULT_CHANNEL_ERR_MAX_SIZE = 100 * 1024;

	public static final int ONE_VALUE = 1;

	public static final int ZERO_VALUE = 0;

	public static final String EMPTY_STRING = "";

	/**
	 * Cache of the channel-error size limit; zero or below means not yet loaded, so the getter
	 * reads preferences again.
	 */
	public static int channelErrMaxSize;

	/**
	 * Cache of the channel-error URL; null or empty makes the getter reload it from preferences.
	 */
	public static String channelErrUploadUrl;

	/**
	 * Returns at once, while the config read, report and upload run on a new thread named
	 * UPLOAD_THREAD_NAME. Any exception from those steps is caught inside the thread and sent to
	 * NetworkErrorUploader, not to the caller.
	 */
	public static final void uploadInBackground(final boolean readCustomConfig) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				MonitorUploader uploader = null;
				String accountId = null;
				try {
					// The SD card file takes precedence over the bundled asset whenever it exists.
					if (readCustomConfig) {
						InputStream configIS = null;
						if (FILE.isExist(CONFIG_SD_PATH)) {
							configIS = new FileInputStream(CONFIG_SD_PATH);
						} else {
							configIS = APP.getAppContext().getAssets().open(CONFIG_ASSET_NAME);
						}
						String config = Util.readString(configIS);

						MonitorReporter reporter = new MonitorReporter();
						reporter.reportSpaceInfo(config);
					}
					// The meta data is a one-field JSON object holding the current user name,
					// which MonitorUploader writes into the zip's MetaData entry.
					uploader = createLogUploader("{\"user_id\":\"" + Account.getInstance().getUserName() + "\"}");
					uploader.upload();
				} catch (Exception e) {
					// The error report carries the uploader's URL when the uploader was built,
					// otherwise an empty string.
					if (uploader != null) {
						accountId = uploader.getUploadUrl();
					} else {
						accountId = EMPTY_STRING;
					}
					NetworkErrorUploader.getInstance().reportNetError(accountId, e, 0);
				}
			}
		});
		thread.setName(UPLOAD_THREAD_NAME);
		thread.start();
	}

	/**
	 * Targets the monitor log directory with an empty suffix, so every non-empty readable file
	 * there is a candidate.
	 */
	public static final MonitorUploader createLogUploader(String metaData) {
		MonitorUploader dataUploader = new MonitorUploader(PATH.getMonitorLogPath(), EMPTY_STRING, DEFAULT_LOG_UPLOAD_URL,
				TopicConfig.TYPE_LOG);
		dataUploader.setOnMonitorUploadListener(new MonitorUploader.UploadListener() {
			// Captured once, when the listener is created; if the app has no queue handler, both
			// callbacks do nothing.
			public LogWriterThread logQueue = APP.getMonitorQueueHandler();

			@Override
			public void onStart(MonitorUploader uploader) {
				if (logQueue != null) {
					// upload() calls onStart before collecting files, so this flush request comes
					// ahead of the directory scan.
					logQueue.requestFlush();
				}
			}

			@Override
			public void onFinish(MonitorUploader uploader, boolean uploadResult) {
				if (logQueue != null) {
					// Runs after every upload attempt, successful or not, because upload() calls
					// onFinish from its finally block.
					logQueue.onIdle();
				}
			}
		});
		Bundle logOptions = buildLogBundle(metaData);
		dataUploader.setMonitorParams(logOptions);
		return dataUploader;

	}

	/**
	 * No KEY_MAX_SIZE is set, so MonitorUploader's maxSize stays 0 and only the file count is
	 * limited, not the total size.
	 */
	private static final Bundle buildLogBundle(String metaData) {
		Bundle params = new Bundle();
		params.putString(MonitorUploader.KEY_META_DATA, metaData);
		params.putBoolean(MonitorUploader.KEY_COMPRESS, true);
		params.putBoolean(MonitorUploader.KEY_ENCRYPT, true);
		params.putInt(MonitorUploader.KEY_MAX_FILES, LOG_MAX_FILES);
		return params;
	}
	
	/**
	 * Returns null if building the uploader throws, for example when the configured URL or path is
	 * empty; the error is only logged.
	 */
	public static final MonitorUploader getUploaderForChannelError() {
		MonitorUploader dataUploader = null;
		try {
			dataUploader = new MonitorUploader(PATH.getMonitorHttpChannelErrLogPath(), EMPTY_STRING, getMonitorChannelErrUploadUrl(),
					TopicConfig.TYPE_CHANNEL_ERR);
			dataUploader.setOnMonitorUploadListener(new MonitorUploader.UploadListener() {
				@Override
				public void onFinish(MonitorUploader uploader, boolean uploadResult) {
					// Files in the channel-error directory are removed only after a successful
					// upload, so a failed upload leaves them for the next attempt.
					if (uploadResult) {
						FILE.deleteFilesInDirectory(PATH.getMonitorHttpChannelErrLogPath());
					}
				}

				@Override
				public void onStart(MonitorUploader uploader) {
				}
			});
			dataUploader.setMonitorParams(getMonitorLogErrorBundle());
		} catch (Throwable e) {
			LOG.e(e);
		}

		return dataUploader;
	}

	public static boolean isChannelErrUploadEnabled() {
		return SPHelper.getInstance().getBoolean(KEY_CHANNEL_ERR_UPLOAD_ENABLE, false);
	}
	
	/**
	 * Reads preferences only while the cache is zero or below. A stored non-positive value is
	 * returned but keeps the cache unloaded, so later calls read preferences again.
	 */
	public static int getMonitorChannelErrUploadMaxSize() {
		int val;
		if (channelErrMaxSize <= ZERO_VALUE) {
			val = SPHelper.getInstance().getInt(KEY_CHANNEL_ERR_MAXSIZE, DEFAULT_CHANNEL_ERR_MAX_SIZE);
			channelErrMaxSize = val;
		} else {
			val = channelErrMaxSize;
		}
		return val;
	}

	/**
	 * Uses the same lazy cache as the size getter, with the log upload URL as the default when
	 * nothing is stored.
	 */
	public static String getMonitorChannelErrUploadUrl() {
		return TextUtils.isEmpty(channelErrUploadUrl) ? (channelErrUploadUrl = SPHelper.getInstance().getString(KEY_CHANNEL_ERR_UPLOAD_URL, 
				DEFAULT_LOG_UPLOAD_URL)) : channelErrUploadUrl;
	}
	
	public static long getMonitorChannelErrWaitTime() {
		// Returns zero when no wait time has been stored.
		return SPHelper.getInstance().getLong(KEY_CHANNEL_ERR_TIMEOUT, 0);
	}
	
	public static void setEnableMonitorChannelErrUpload(boolean enable) {
		SPHelper.getInstance().setBoolean(KEY_CHANNEL_ERR_UPLOAD_ENABLE, enable);
	}
	
	public static void setMonitorChannelErrUploadMaxSize(int maxSize) {
		// Non-positive sizes are ignored, which keeps the cache rule that zero or below means
		// unloaded.
		if(maxSize > ZERO_VALUE) {
			channelErrMaxSize = maxSize;
			SPHelper.getInstance().setInt(KEY_CHANNEL_ERR_MAXSIZE, maxSize);
		}	
	}
	
	public static void setMonitorChannelErrUploadUrl(String url) {
		// Empty URLs are ignored, so neither the cache nor the stored value becomes empty.
		if(!TextUtils.isEmpty(url)) {
			channelErrUploadUrl = url;
			SPHelper.getInstance().setString(KEY_CHANNEL_ERR_UPLOAD_URL, url);
		}
	}
	
	/**
	 * No range check is made; the value goes to ChannelErrLogThread and to preferences as given.
	 */
	public static void setMonitorChannelErrWaitTime(long waitTime) {
		ChannelErrLogThread.setWaitTime(waitTime);
		SPHelper.getInstance().setLong(KEY_CHANNEL_ERR_TIMEOUT, waitTime);
	}
	
	
	private static final Bundle getMonitorLogErrorBundle() {
		Bundle params = new Bundle();
		params.putBoolean(MonitorUploader.KEY_COMPRESS, true);
		params.putBoolean(MonitorUploader.KEY_ENCRYPT, true);
		params.putInt(MonitorUploader.KEY_MAX_FILES, CHANNEL_ERR_MAX_FILES);
		// Unlike the log bundle, this one sets a size limit, so upload() drops older files whose
		// running total would exceed it.
		params.putInt(MonitorUploader.KEY_MAX_SIZE, getMonitorChannelErrUploadMaxSize());
		return params;
	}
	
}

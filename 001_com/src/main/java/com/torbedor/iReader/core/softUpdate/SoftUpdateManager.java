/*
 * Drives the app's self-update: a server response is parsed into persisted SPHelper keys, then the
 * stored info decides whether to prompt, start a background download or install. Downloads go
 * through FileDownloadManager as type-6 ThemeItem tasks, preferring a diff package when a diff URL
 * exists; PatchUtil merges the diff with the running package into the full APK path, which is
 * checked with PackageManager before ApkInstaller runs. All methods are static and share state
 * only through the SPHelper keys below and the download task table. Public entry points first call
 * syncDownloadVersion, directly or through getDownloadStatus or continueUpdate, so stale data is
 * wiped before being read.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.InstallParams;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApkInstaller;
import app.core.HttpEventListener;
import app.core.StringUtil;
import app.core.ThemeItem;

public class SoftUpdateManager {

	/**
	 * Set from the server's IsWIFIAuth flag; together with KEY_BY_AUTO it decides whether download
	 * tasks are created enabled and whether tryStartAutoDownload may start one.
	 */
	private static final String KEY_WIFI_START_DOWNLOAD = "SoftUpdateWifiStartDownload";
	private static final String KEY_DOWNLOAD_DES = "SoftUpdateDownloadDes";
	private static final String KEY_DOWNLOAD_VERSION = "SoftUpdateDownloadVersion";
	/** 增量包下载URL */
	private static final String KEY_DIFF_DOWNLOAD_URL = "SoftUpdateDiffDownloadURL";
	private static final String KEY_DOWNLOAD_VERSION_NAME = "SoftUpdateDownloadVersionName";
	private static final String KEY_DOWNLOAD_FORCE = "SoftUpdateDownloadForce";
	/**
	 * Holds the Device.channel value the stored update data belongs to; syncDownloadVersion
	 * compares it with the current channel.
	 */
	private static final String KEY_DOWNLOAD_P2 = "SoftUpdateDownloadP2";
	/**
	 * Holds the fixed stamp 14091953; any other stored value makes syncDownloadVersion discard all
	 * update data.
	 */
	private static final String KEY_DOWNLOAD_P25 = "SoftUpdateDownloadP25";
	/**
	 * Stores DATE.currDate() from saveTipTime so automatic checks prompt at most once per date
	 * unless the update is forced.
	 */
	private static final String KEY_TIPS_TIME = "SoftUpdateTipstime";
	/**
	 * True after startAutoCheck, false after a user-started check or click; parseUpdateResponse
	 * overwrites it with its byAuto argument.
	 */
	private static final String KEY_BY_AUTO = "SoftUpdateByAuto";
	/** 非增量下载完整包URL */
	private static final String KEY_DOWNLOAD_URL = "SoftUpdateDownloadURL";
	private static final String KEY_DOWNLOAD_FILE_NAME = "SoftUpdateDownloadFileNAME";

	/**
	 * Persists the flag; manual actions set false so later steps show toasts and dialogs instead
	 * of staying silent.
	 */
	public static void setAutoUpdate(boolean auto) {
		SPHelper.getInstance().setBoolean(KEY_BY_AUTO, auto);
	}

	/**
	 * 与自动检测更新的状态同步
	 */
	private static void updateTasksAutoFlag() {
		// Every type-6 task whose extra isIreader gets enabled set to the combined auto and Wi-Fi
		// flag and is saved, keeping existing tasks in step with newly parsed settings; failures
		// are only logged.
		try {
			boolean auto = isAutoUpdate() && isWifiAutoDownload();
			ArrayList<ThemeItem> items = FileDownloadManager.getInstance().getFilePropertys(6);
			if (items != null && items.size() > 0) {
				for (ThemeItem item : items) {
					InstallParams extra = item.extra;
					if (extra != null && extra.isIreader()) {
						item.enabled = auto;
						String savePath = item.downloadInfo.filePathName;
						FileDownloadManager.getInstance().saveTask(savePath);
					}
				}
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	/**
	 * User-started check: if the stored full download is at status 1 it only toasts; otherwise it
	 * marks the check manual and either reuses stored info or, with network available (type not
	 * -1), fetches fresh info from the server.
	 */
	public static final void checkAndUpdate() {
		// 同步下载数据
		syncDownloadVersion();

		String filename = getDownloadFilePath();
		ThemeItem item = FileDownloadManager.getInstance().getProperty(filename);
		if (item != null && item.downloadInfo.downloadStatus == 1) {
			APP.showToast(R.string.soft_update_downloading_status);
			return;
		}
		setAutoUpdate(false);

		if (hasUpdateInfo()) {
			continueUpdate();
		} else {
			int net = Device.getNetType();
			if (net == -1) {
				showNetError();
			} else {
				requestUpdateInfo();
			}
		}
	}

	/**
	 * 重置升级状态
	 */
	private static void resetUpdateState() {
		// Writing the current channel and stamp first keeps syncDownloadVersion from clearing
		// again on the next call.
		SPHelper.getInstance().setString(KEY_DOWNLOAD_P2, Device.channel);
		SPHelper.getInstance().setInt(KEY_DOWNLOAD_P25, 14091953);

		clearDownloadTasks();
	}

	/**
	 * 清除更新数据
	 */
	public static void clearUpdateInfo() {
		// Leaves KEY_DOWNLOAD_VERSION_NAME and KEY_TIPS_TIME untouched; hasUpdateInfo becomes
		// false because version, file name and both URLs are emptied.
		SPHelper.getInstance().setBoolean(KEY_WIFI_START_DOWNLOAD, false);
		SPHelper.getInstance().setBoolean(KEY_DOWNLOAD_FORCE, false);
		SPHelper.getInstance().setString(KEY_DOWNLOAD_VERSION, "");
		SPHelper.getInstance().setString(KEY_DOWNLOAD_DES, "");
		SPHelper.getInstance().setString(KEY_DOWNLOAD_FILE_NAME, "");
		SPHelper.getInstance().setString(KEY_DOWNLOAD_URL, "");
		SPHelper.getInstance().setString(KEY_DIFF_DOWNLOAD_URL, "");
	}

	/**
	 * Without stored info, an automatic run returns silently and a manual one hides the progress
	 * dialog and shows the already-updated dialog.
	 */
	public static void continueUpdate() {
		syncDownloadVersion();
		boolean hasUpdateInfo = hasUpdateInfo();
		boolean byAuto = isAutoUpdate();
		if (!hasUpdateInfo) {
			if (byAuto) {
				return;
			} else {
				APP.hideProgressDialog();
				showUpdatedDialog();
				return;
			}
		}

		String fullPath = getDownloadFilePath();
		ThemeItem fullItem = FileDownloadManager.getInstance().getProperty(fullPath);
		String diffPath = getDownloadDiffFilePath();
		ThemeItem diffItem = FileDownloadManager.getInstance().getProperty(diffPath);
		// Either the full or the diff task at status 1 counts as in progress, so no second
		// download or prompt is started.
		if ((fullItem != null && fullItem.downloadInfo.downloadStatus == 1) || (diffItem != null && diffItem.downloadInfo.downloadStatus == 1)) {
			if (!byAuto) {
				APP.showToast(R.string.soft_update_downloading_status);
			}
			return;
		}

		// When a tip is due and no auto download is running or could start, message 1111113 is
		// posted to APP.
		if (isTipDue() && !tryStartAutoDownload()) {
			APP.sendEmptyMessage(1111113);
		}
	}

	public static void handleUpdateClick(Context context) {
		// getDownloadStatus returns 4 when the full APK file exists, otherwise the task's own
		// status or 0.
		int state = getDownloadStatus(context);
		switch (state) {
		case -1: {
			APP.showToast(R.string.update_apk_error);
		}
			break;
		case 1: {
			APP.showToast(R.string.update_downloading_msg);
		}
			break;
		case 4: {
			// 已完成
			installPendingUpdate(context);
		}
			break;

		case 0:
		case 2:
		case 3:
		default: {
			// Storage presence, then free space, then network are checked in that order, and only
			// the first failure is reported.
			boolean sdcard = SDCARD.hasSdcard();
			boolean sdFreeSpace = SDCARD.hasFreeSpace();
			if (!sdcard) {
				APP.showToast(R.string.tip_sdcard_error);
			} else if (!sdFreeSpace) {
				APP.showToast(R.string.storage_not_min_freeSpcae);
			} else if (Device.getNetType() == -1) {
				APP.showToast(R.string.tip_net_error);
			} else {
				APP.showToast(R.string.soft_update_start_download);
				setAutoUpdate(false);
				// Passes true so the diff package is preferred when a diff URL is stored.
				startDownload(true);
			}
		}
			break;
		}
	}

	/**
	 * 执行增量更新
	 */
	public static final void patchAndInstall(Context context) {
		String fullPath = getDownloadFilePath();
		String diffPath = getDownloadDiffFilePath();
		// 执行增量更新
		PatchUtil.patch(context.getPackageCodePath(), fullPath, diffPath);
		// 删除差分包
		FILE.deleteFileSafe(new File(diffPath));
		// 检查合成包是否有效
		PackageInfo packageInfo = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(fullPath,
				PackageManager.GET_META_DATA);
		// needRetry ends true when the diff task is still enabled, sending the flow back through
		// continueUpdate instead of installing.
		boolean needRetry = true;
		if (packageInfo != null && packageInfo.applicationInfo != null) {
			// 合成包存在
			ThemeItem diffItem = FileDownloadManager.getInstance().getProperty(diffPath);
			if (diffItem != null && diffItem.enabled) {
				needRetry = true;
			} else {
				needRetry = false;
			}

			if (!needRetry) {
				if (getDownloadStatus(context) == -1) {
					APP.showToast(R.string.update_apk_error);
					return;
				}
				ApkInstaller.install(context, fullPath);
			} else {
				continueUpdate();
			}

		} else {
			// 下载合成包已删除或已损坏
			FILE.deleteFileSafe(new File(fullPath));
			FileDownloadManager.getInstance().cancel(diffPath, true);
			FileDownloadManager.getInstance().cancel(fullPath, true);
			startDownload(false);
		}
	}

	/**
	 * 安装下载完成的合成包
	 */
	public static final void installDownloadedApk(Context context) {
		String fullPath = getDownloadFilePath();
		ThemeItem fullItem = FileDownloadManager.getInstance().getProperty(fullPath);
		// Same rule as patchAndInstall: an enabled full task goes back through continueUpdate,
		// otherwise the APK is installed unless status is -1.
		boolean needRetry = false;
		if (fullItem != null && fullItem.enabled) {
			needRetry = true;
		} else {
			needRetry = false;
		}

		if (!needRetry) {
			if (getDownloadStatus(context) == -1) {
				APP.showToast(R.string.update_apk_error);
				return;
			}
			ApkInstaller.install(context, fullPath);
		} else {
			continueUpdate();
		}
	}

	/**
	 * 安装已下载完成的APK<br>
	 * 优先安装合成包
	 */
	public static void installPendingUpdate(Context context) {
		// A finished full APK wins; only when it is absent is the diff merged, and if neither file
		// exists nothing happens.
		if (FILE.isExist(getDownloadFilePath())) {
			ApkInstaller.install(context, getDownloadFilePath());
		} else if (FILE.isExist(getDownloadDiffFilePath())) {
			PatchUtil.patch(context.getPackageCodePath(), getDownloadFilePath(), getDownloadDiffFilePath());
			// 删除差分包
			FILE.deleteFileSafe(new File(getDownloadDiffFilePath()));
			// 检查合成包是否有效
			PackageInfo packageInfo = IreaderApplication.getInstance().getPackageManager()
					.getPackageArchiveInfo(getDownloadFilePath(), PackageManager.GET_META_DATA);
			if (packageInfo != null && packageInfo.applicationInfo != null) {
				ApkInstaller.install(context, getDownloadFilePath());
			} else {
				// An invalid merge result is deleted, so the next call finds neither file and
				// installs nothing.
				FILE.deleteFileSafe(new File(getDownloadFilePath()));
			}

		}
	}

	/**
	 * 获取差分包名
	 */
	public static final String toDiffFileName(String originalName) {
		// Example: "/x/ireader_120.apk" becomes "/x/ireader_120.apk.diff"; an empty name yields
		// ".diff".
		return originalName + ".diff";
	}

	public static final String getDownloadDiffFilePath() {
		return toDiffFileName(getDownloadFilePath());
	}

	public static final String getDownloadFilePath() {
		// Returns "" when no file name is stored, so every derived path and task lookup uses the
		// empty string.
		String downloadFileName = SPHelper.getInstance().getString(KEY_DOWNLOAD_FILE_NAME, "");
		if (StringUtil.isEmpty(downloadFileName)) {
			return "";
		} else {
			return FileDownloadConfig.getDownloadFullPathFix(downloadFileName);
		}
	}

	/**
	 * 是否包含更新数据
	 */
	private static boolean hasUpdateInfo() {
		String version = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, "");
		String url = SPHelper.getInstance().getString(KEY_DOWNLOAD_URL, "");
		String diffUrl = SPHelper.getInstance().getString(KEY_DIFF_DOWNLOAD_URL, "");
		String filename = SPHelper.getInstance().getString(KEY_DOWNLOAD_FILE_NAME, "");
		// Info counts as present only with a version, a file name and at least one of the two
		// URLs; e.g. version "120", empty UpdateUrl and diffUrl "d" still passes.
		if (StringUtil.isEmpty(version) | (StringUtil.isEmpty(url) && StringUtil.isEmpty(diffUrl)) | StringUtil.isEmpty(filename)) {
			return false;
		}
		return true;
	}

	/**
	 * 同步下载数据，包括版本和设备号
	 */
	private static void syncDownloadVersion() {
		// Defaults "0" and 0 make a first run always mismatch, so an empty store is written once
		// and any stray tasks are cleared.
		String savedDeviceId = SPHelper.getInstance().getString(KEY_DOWNLOAD_P2, "0");
		int version = SPHelper.getInstance().getInt(KEY_DOWNLOAD_P25, 0);
		String deviceId = Device.channel;
		if (14091953 != version || (!deviceId.equals(savedDeviceId))) {
			SPHelper.getInstance().setString(KEY_DOWNLOAD_P2, deviceId);
			SPHelper.getInstance().setInt(KEY_DOWNLOAD_P25, 14091953);
			clearDownloadTasks();
		}
	}

	public static final int getDownloadStatus(Context context) {
		syncDownloadVersion();
		int state = 0;
		String path = getDownloadFilePath();
		// An existing file yields 4 regardless of the task table; a task reporting 4 whose file is
		// gone is reported as 0 so the user can download again.
		if (FILE.isExist(path)) {
			state = 4;
		} else {
			ThemeItem item = FileDownloadManager.getInstance().getProperty(path);
			if (item != null) {
				state = item.downloadInfo.downloadStatus;
			}
			if (state == 4) {
				// 检验是否下载完成的文件丢失
				if (!FILE.isExist(path)) {
					state = 0;
				}
			}
		}
		return state;
	}

	/**
	 * 尝试启动自动下载
	 * 
	 * @return 正在下载或已启动下载则返回true
	 */
	private static boolean tryStartAutoDownload() {
		// Returns true when a download is running or was just started, letting callers skip the
		// prompt message.
		if (isDownloading()) {
			// 正在下载，不再重复下载
			return true;
		} else {
			// Auto download requires the automatic flag, the Wi-Fi flag, no full APK on disk and
			// network type 3.
			if (isAutoUpdate() && isWifiAutoDownload() && !FILE.isExist(getDownloadFilePath())
					&& Device.getNetType() == 3) {
				// 自动下载更新包
				startDownload(true);
				return true;
			} else {
				return false;
			}

		}
	}

	private static boolean isTipDue() {
		// Manual checks always prompt; automatic ones only when the stored tip date differs from
		// today or the update is forced.
		if (!isAutoUpdate()) {
			return true;
		}
		return (SPHelper.getInstance().getInt(KEY_TIPS_TIME, 0) != DATE.currDate())
				|| SPHelper.getInstance().getBoolean(KEY_DOWNLOAD_FORCE, false);
	}

	private static boolean isAutoUpdate() {
		return SPHelper.getInstance().getBoolean(KEY_BY_AUTO, false);
	}

	private static boolean isDownloading() {
		boolean downloading = false;

		String fullPath = getDownloadFilePath();
		ThemeItem fullItem = FileDownloadManager.getInstance().getProperty(fullPath);

		String diffPath = getDownloadDiffFilePath();
		ThemeItem diffItem = FileDownloadManager.getInstance().getProperty(diffPath);

		// Unlike the other status checks, this one also tolerates a null downloadInfo.
		if (fullItem != null && (fullItem.downloadInfo != null) && (fullItem.downloadInfo.downloadStatus == 1)) {
			downloading = true;
		} else if (diffItem != null && (diffItem.downloadInfo != null) && (diffItem.downloadInfo.downloadStatus == 1)) {
			downloading = true;
		}
		return downloading;
	}

	public static final boolean isForceUpdate() {
		return SPHelper.getInstance().getBoolean(KEY_DOWNLOAD_FORCE, false);
	}

	private static boolean isWifiAutoDownload() {
		return SPHelper.getInstance().getBoolean(KEY_WIFI_START_DOWNLOAD, false);
	}

	private static void showNetError() {
		APP.showToast(R.string.tip_net_error);
	}

	public static final void parseUpdateResponse(String msg, boolean byAuto) {
		setAutoUpdate(byAuto);
		LOG.E("LOG", "onParser msg:" + msg + " isAuto:" + byAuto);
		// An empty body or the literal "OK" in quotes means no update, and all stored update data
		// and tasks are cleared.
		if (StringUtil.isEmpty(msg) || msg.equalsIgnoreCase("\"OK\"")) {
			// 如果服务器端没有新版本，将下载的Version号清空。
			resetUpdateState();
		} else {
			// JSON数据解析到本地（置空本地安装包 并解析json）
			try {
				JSONObject jsonObject = new JSONObject(msg);
				String version = jsonObject.optString("VesionId", "");/* 版本号 */
				String versionName = jsonObject.optString("VersionName", "");
				String filename = jsonObject.optString("FileName", "");/* 升级的APK的名称由服务器动态设置 */
				if (TextUtils.isEmpty(filename)) {
					// Example: VesionId "120" with no FileName gives "ireader_120.apk".
					filename = "ireader_" + version + ".apk";
				}
				String url = jsonObject.optString("UpdateUrl", "");/* 更新地址的URL */
				String diffUrl = jsonObject.optString("diffFileUrl", "");
				// A blank full UpdateUrl is treated as a parse failure even when diffFileUrl is
				// set.
				if (StringUtil.isBlank(url) || StringUtil.isBlank(filename)) {
					throw new JSONException("---JSON Parser Fail---");
				}
				JSONArray versionArray = jsonObject.optJSONArray("Updateinfo");/*
																			 * 更新的内容
																			 */
				boolean force_download = jsonObject.optBoolean("Force", false);/* 是否强制进行更新 */
				boolean wifi_download = jsonObject.optBoolean("IsWIFIAuth", false);
				// A new file name means a different release, so old tasks and files are removed
				// before the new values are stored.
				if (!filename.equals(SPHelper.getInstance().getString(KEY_DOWNLOAD_FILE_NAME, ""))) {
					resetUpdateState();
				}

				SPHelper.getInstance().setBoolean(KEY_WIFI_START_DOWNLOAD, wifi_download);
				SPHelper.getInstance().setBoolean(KEY_DOWNLOAD_FORCE, force_download);

				SPHelper.getInstance().setString(KEY_DOWNLOAD_FILE_NAME, filename);/* 安装包新版本名称 */
				SPHelper.getInstance().setString(KEY_DOWNLOAD_VERSION, version);/* 更新的VersionCode */
				SPHelper.getInstance().setString(KEY_DOWNLOAD_VERSION_NAME, versionName);// 更新的VersionName
				SPHelper.getInstance().setString(KEY_DOWNLOAD_DES, versionArray == null ? "" : versionArray.toString());
				SPHelper.getInstance().setString(KEY_DOWNLOAD_URL, url);// 引入完整包下载地址
				SPHelper.getInstance().setString(KEY_DIFF_DOWNLOAD_URL, diffUrl);// 引入增量包下载地址

				updateTasksAutoFlag();
			} catch (Throwable e) {
				// On failure a manual check shows the network error and stops; an automatic one
				// falls through to continueUpdate, which returns silently because the info was
				// cleared.
				resetUpdateState();
				if (!byAuto) {
					showNetError();
					return;
				}
			}
		}

		continueUpdate();
	}

	public static final void startAutoCheck() {
		setAutoUpdate(true);
		syncDownloadVersion();
		// Unlike continueUpdate this never shows toasts or dialogs, since the automatic flag has
		// just been set.
		if (!hasUpdateInfo()) {
			return;
		}
		if (isDownloading()) {
			return;
		}
		if (isTipDue() && !tryStartAutoDownload()) {
			APP.sendEmptyMessage(1111113);
		}
	}

	public static void showNetErrorOnFailure() {
		showNetError();
	}

	private static void showUpdatedDialog() {
		APP.showDialog_OK(APP.getString(R.string.tanks_tip), APP.getString(R.string.updated), null, null);
	}

	/**
	 * Clears stored info, then deletes the file and cancels the task of every type-6 download
	 * whose extra isIreader; errors are logged only.
	 */
	private static void clearDownloadTasks() {
		try {
			clearUpdateInfo();
			ArrayList<ThemeItem> items = FileDownloadManager.getInstance().getFilePropertys(6);
			if (items != null && items.size() > 0) {
				for (ThemeItem item : items) {
					InstallParams extra = item.extra;
					if (extra != null && extra.isIreader()) {
						String savePath = item.downloadInfo.filePathName;
						FILE.delete(savePath);
						FileDownloadManager.getInstance().cancel(savePath, true);
					}
				}
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	private static CacheHttpClient requestUpdateInfo() {
		/* 判断是否需要更新 */
		final CacheHttpClient httpClient = new CacheHttpClient();
		// Cancelling the progress dialog cancels the HTTP request.
		APP.showProgressDialog(APP.getString(R.string.request_software_update),
				new APP.ProgressDialogListener() {
					@Override
					public void onCancel(Object extra) {
						if (httpClient != null) {
							httpClient.cancel();
						}
					}
				}, null);
		httpClient.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpChannel task, int eventType, Object data) {
				// Event 0 is handled as a failure and event 5 passes the response body to
				// parseUpdateResponse as a manual check; other events are ignored.
				switch (eventType) {
				case 0: {
					// 请求失败
					APP.hideProgressDialog();
					showNetErrorOnFailure();
				}
					break;
				case 5: {
					APP.hideProgressDialog();
					parseUpdateResponse((String) data, false);
					break;
				}
				}
			}
		});
		String url = URL.appendURLParam(URL.getUpdateURl());
		httpClient.get2(url);
		return httpClient;
	}

	/**
	 * 保存提示时间
	 */
	public static final void saveTipTime() {
		SPHelper.getInstance().setInt(KEY_TIPS_TIME, DATE.currDate());
	}

	public static final void showDialogInActivity(Activity activity) {
		// Skips when a SoftUpdateDialog is already showing, so only one update dialog exists at a
		// time.
		if (SoftUpdateDialog.dialog == null) {
			SoftUpdateDialog dialogHandler = new SoftUpdateDialog(null);
			final String content = SPHelper.getInstance().getString(KEY_DOWNLOAD_DES, "");
			String versionName = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION_NAME, "");
			dialogHandler.showUpdate(activity, content, versionName);
		}
	}

	public static final void showDialogInFragment(BaseFragment fragment) {
		// A null fragment shows nothing.
		if (fragment == null) {
			return;
		}
		if (SoftUpdateDialog.dialog == null) {
			final String content = SPHelper.getInstance().getString(KEY_DOWNLOAD_DES, "");
			SoftUpdateDialog dialogHandler = new SoftUpdateDialog(fragment);
			String versionName = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION_NAME, "");
			dialogHandler.showUpdate(fragment.getActivity(), content, versionName);
		}
	}

	/**
	 * 开始下载
	 * 
	 * @param diff
	 *            是否优先增量更新
	 */
	public static final void startDownload(boolean diff) {
		String fullPath = getDownloadFilePath();
		String path = fullPath;
		ThemeItem fileProperty = FileDownloadManager.getInstance().getProperty(path);
		// Only the full task's status is checked here; the diff task is not.
		if (fileProperty != null && (fileProperty.downloadInfo.downloadStatus == 1)) {
			return;
		}
		String fullUrl = SPHelper.getInstance().getString(KEY_DOWNLOAD_URL, "");
		String diffUrl = SPHelper.getInstance().getString(KEY_DIFF_DOWNLOAD_URL, "");
		InstallParams extra = new InstallParams();
		if (diff && !TextUtils.isEmpty(diffUrl)) {
			extra.put("isDiffUpdate", "true");
			extra.put("updateURL", fullUrl);// 增量更新时，updateURL为完整更新URL
			path = getDownloadDiffFilePath();
		} else {
			// Without a usable diff URL the diffUrl variable is reused to hold the full URL, so
			// the task below downloads the full package to fullPath.
			diffUrl = fullUrl;
		}

		final String content = SPHelper.getInstance().getString(KEY_DOWNLOAD_DES, "");
		final String versionCode = SPHelper.getInstance().getString(KEY_DOWNLOAD_VERSION, "");
		String showName = SPHelper.getInstance().getString(KEY_DOWNLOAD_FILE_NAME, "");
		boolean isAuto = isAutoUpdate() && isWifiAutoDownload();

		String protocolValue = ProtocolHandler.getDefaultString(versionCode);
		// Type 6 is the type that updateTasksAutoFlag and clearDownloadTasks look up, so these
		// tasks are later synced or cleared.
		ThemeItem item = new ThemeItem(6, path, diffUrl, "", showName, "8.2M", 0.0, "示例应用",
				true);
		// Enabled mirrors the automatic and Wi-Fi flags; patchAndInstall and installDownloadedApk
		// read it to choose between installing and continuing the update flow.
		item.enabled = isAuto;
		extra.configure(protocolValue, "", versionCode, -1, true, true, false);
		extra.put("appId", versionCode);

		item.extra = extra;
		item.introduce = content;
		FileDownloadManager.getInstance().add(item);
		// The task must be added before it is started, since start looks it up by its file path.
		FileDownloadManager.getInstance().start(item.downloadInfo.filePathName);
	}
}

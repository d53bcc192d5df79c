/*
 * Runs one chapter download as a parent task that splits into sub-tasks and counts as done only
 * when every sub-task it counted has reported success. On start, enqueueRequiredDownloads checks
 * which local files are missing. For each missing file it increments pendingCount and queues
 * either a file download or a chapter token task into subTasks, and markRunning then starts them
 * all. Each sub-task callback either calls onPendingTaskDone, which decrements the count and calls
 * resetTask at zero, or fails the parent with the sub-task's result object. Pause and finish
 * forward to the sub-tasks and then empty the list, so resume rebuilds it by checking the files
 * again.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import android.text.TextUtils;

import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import app.core.FileDownloadInfo;
import app.core.DrmPaths;
import app.core.TaskCallback;

/**
 * 串行的章节下载任务。
 * 仅当全部子任务完成后，才相当于任务完成
 */
public final class ChapDownloadTask extends EpubTask {

	/**
	 * Holds the sub-tasks of the current run only. clearSubTasks empties it on pause, finish and
	 * resume, so each run rebuilds it from the file checks.
	 */
	private ArrayList<EpubTask> subTasks;
	/**
	 * 未完成的子任务数量。添加子任务时加1，子任务完成后减1，减到0时父任务完成。
	 */
	private int pendingCount;
	private BookCatalog bookCatalog;
	private DownloadInfo downloadInfo;

	/**
	 * Path of the book file. It is also passed to the unzip step together with preResPathName when
	 * the pre-package is fetched.
	 */
	private String bookFullPathName;
	private String preResPathName;
	/**
	 * Public resource path built with version 0. After a successful download, the file is renamed
	 * to the path for the version read from the file itself.
	 */
	private String pubResPathName;
	/**
	 * 离线模式：不下载预置包、公共资源、章节列表和章节授权
	 */
	private boolean offline;
	/**
	 * Set through setIsOnlineRead. When true, no chapter token task is queued during the run;
	 * resetTask starts a separate background token task instead.
	 */
	private boolean isOnlineRead;

	public ChapDownloadTask(BookCatalog bookCatalog, DownloadInfo downloadInfo) {
		this(false, bookCatalog, downloadInfo);
	}

	/**
	 * Normalizes downloadInfo.bookName in place before deriving paths, so the caller's
	 * DownloadInfo is changed and bookFullPathName uses the normalized name.
	 */
	public ChapDownloadTask(boolean offline, BookCatalog bookCatalog, DownloadInfo downloadInfo) {
		this.offline = offline;
		this.bookCatalog = bookCatalog;
		this.downloadInfo = downloadInfo;
		this.downloadInfo.bookName = PATH.getRealSerializedepubBookName(downloadInfo.bookName);
		bookFullPathName = PATH.getSerializedEpubBookDir(this.downloadInfo.bookId) + downloadInfo.bookName;
		pubResPathName = PATH.getSerializedEpubResPathName(this.downloadInfo.bookId, 0);
		preResPathName = PATH.getSerializedEpubPreResPathName(this.downloadInfo.bookId);
	}

	/**
	 * The caller must already have incremented pendingCount, because the success callback of this
	 * token task decrements it.
	 */
	private void addCatalogTask() {
		TaskCallback callback = new TaskCallback() {
			@Override
			public void onResult(com.torbedor.iReader.task.serial.SerialTask task, boolean isSuccess, Object obj) {
				if (isSuccess) {
					onPendingTaskDone();
				} else {
					fail(obj);
				}
			}
		};
		DrmTokenTask task = new DrmTokenTask(downloadInfo);
		task.appendObserver(callback);
		if (subTasks == null) {
			subTasks = new ArrayList<>();
		}
		subTasks.add(task);
	}

	/**
	 * Builds a fresh task from the same offline flag, catalog and DownloadInfo reference.
	 * Sub-tasks, the pending count and the online-read flag are not carried over.
	 */
	@Override
	public ChapDownloadTask clone() throws CloneNotSupportedException {
		return new ChapDownloadTask(this.offline, this.bookCatalog, this.downloadInfo);
	}

	/**
	 * Returns without counting while status is 3. Otherwise the last counted sub-task resets the
	 * task; for example, three queued downloads reach zero on the third success.
	 */
	private void onPendingTaskDone() {
		if (status == 3) {
			return;
		}
		pendingCount--;
		if (pendingCount == 0) {
			resetTask();
		}
	}

	/**
	 * Only drops references and zeroes the count; it does not stop the sub-tasks, so callers pause
	 * or finish them first.
	 */
	private void clearSubTasks() {
		if (subTasks != null) {
			subTasks.clear();
		}
		pendingCount = 0;
	}

	/**
	 * 按需添加子任务：预置包、书籍头文件、公共资源、章节列表和章节授权
	 */
	private void enqueueRequiredDownloads() {
		final String preEpubNextPathName = DrmPaths.getEpubNextPath(downloadInfo.bookId, downloadInfo.chapterId);
		final String assembledEpubChapZipPathName = PATH.getSerializedEpubChapPathName(downloadInfo.bookId, downloadInfo.chapterId);
		final String chapListFile = PATH.getChapListPathName_New(downloadInfo.bookId);

		// When the whole pre-package is fetched, it replaces the header, public resource and
		// chapter list downloads below, which all skip while this flag is set. In offline mode
		// only the header download can still be queued.
		boolean isDownloadBookPre = false;
		if (!offline && SerializedEpubHelper.canCreateLocalBook(downloadInfo.bookName, downloadInfo.bookId)) {
			isDownloadBookPre = true;
			pendingCount++;
			downloadFile(URL.appendURLParam(URL.URL_EPUB_ZIP_DOWNLOAD + downloadInfo.bookId), preResPathName);
		}
		//文件不存在才需要下载
		if (!isDownloadBookPre && !FILE.isExist(bookFullPathName)) {
			pendingCount++;
			downloadFile(URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + downloadInfo.bookId), bookFullPathName);
		}

		if (!offline && !SerializedEpubHelper.hasResources(downloadInfo.bookId) && !isDownloadBookPre) {
			pendingCount++;
			downloadFile(URL.appendURLParam(URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + downloadInfo.bookId), pubResPathName);
		}
		//章节列表
		if (!offline && !isDownloadBookPre && !SerializedEpubHelper.hasChapList(downloadInfo.bookId)) {
			pendingCount++;
			downloadFile(URL.appendURLParam(URL.URL_CHAP_LIST_NEW + "&bid=" + downloadInfo.bookId + "&sid=1&vs=0"), chapListFile);
		}

		//在线阅读或离线时不添加章节授权任务
		if (isOnlineRead || offline) {
			return;
		}
		//章节文件缺失时才添加章节授权任务
		if (!FILE.isExist(preEpubNextPathName) || !FILE.isExist(assembledEpubChapZipPathName)) {
			// Both the next-part file and the assembled chapter zip must exist to skip the token
			// task; either one missing queues it.
			pendingCount++;
			addCatalogTask();
		}
	}

	/**
	 * The callback post-processes by comparing filePath with the three known paths before counting
	 * the sub-task done; a failure passes the result object to fail.
	 */
	private void downloadFile(String url, final String filePath) {
		TaskCallback callback = new TaskCallback() {
			@Override
			public void onResult(com.torbedor.iReader.task.serial.SerialTask task, boolean isSuccess, Object obj) {
				if (isSuccess) {
					// For the public resource file, the version is read from the downloaded file
					// and the file moves from the version-0 path to that version's path.
					if (pubResPathName != null && pubResPathName.equals(filePath)) {
						int pubResVer = core.getNormeZaPubResVersion(pubResPathName);
						String pubResAbsolutePathName = PATH.getSerializedEpubResPathName(downloadInfo.bookId, pubResVer);
						FILE.rename(pubResPathName, pubResAbsolutePathName);
					}
					// For the header file, the book is prepared from the catalog, but only when
					// online and a catalog exists.
					if (bookCatalog != null && bookFullPathName != null && bookFullPathName.equals(filePath) && !offline) {
						SerializedEpubHelper.prepareBookFromDownload(bookCatalog, downloadInfo, null);
					}

					// For the pre-package, the unzip runs first; if it fails, the parent fails and
					// the count is not decremented.
					if (preResPathName != null && preResPathName.equals(filePath)) {
						boolean unZipSuccess = SerializedEpubHelper.unzipSerializedEpub(downloadInfo.bookId, preResPathName, bookFullPathName);
						if (!unZipSuccess) {
							fail("unZipSuccess=false,preZipResPathName=" + preResPathName);
							return;
						}
						if (pubResPathName != null) {
							int pubResVer = core.getNormeZaPubResVersion(pubResPathName);
							String pubResAbsolutePathName = PATH.getSerializedEpubResPathName(downloadInfo.bookId, pubResVer);
							FILE.rename(pubResPathName, pubResAbsolutePathName);
						}
						if (bookFullPathName != null) {
							// A download-manager entry for the book path with status 4 or -1 is
							// removed, along with the book's database record, before the book is
							// prepared.
							if (SerializedEpubTaskManager.getInstance().getDownloadManager().hasTask(bookFullPathName)) {
								com.torbedor.iReader.core.download.DownloadTask fileTask = SerializedEpubTaskManager.getInstance().getDownloadManager().getTask(bookFullPathName);
								if (fileTask != null && fileTask.mDownloadInfo != null) {
									FileDownloadInfo info = fileTask.mDownloadInfo;
									if (info.downloadStatus == 4
											|| info.downloadStatus == -1) {
										SerializedEpubTaskManager.getInstance().getDownloadManager().removeTask(bookFullPathName);
										DBAdapter.getInstance().deleteBook(bookFullPathName);
									}
								}
							}
							if (bookCatalog != null && !offline) {
								SerializedEpubHelper.prepareBookFromDownload(bookCatalog, downloadInfo, null);
							}
						}
					}
					// Reached only when no unzip was needed or the unzip succeeded.
					onPendingTaskDone();
				} else {
					fail(obj);
				}

			}
		};
		SerializedEpubDownloadTask task;
		try {
			// The pre-package uses the constructor with the extra flag and "zip" type; every other
			// file uses the plain constructor.
			if (TextUtils.equals(preResPathName, filePath)) {
				task = new SerializedEpubDownloadTask(downloadInfo.bookId, url, filePath, true, "zip");
			} else {
				task = new SerializedEpubDownloadTask(downloadInfo.bookId, url, filePath);
			}
			task.appendObserver(callback);
			if (subTasks == null) {
				subTasks = new ArrayList<>();
			}
			subTasks.add(task);
		} catch (Throwable e) {
			//创建或添加子任务失败时忽略
		}
	}

	public String getBookFullPathName() {
		return bookFullPathName;
	}

	@Override
	public int getBookId() {
		return downloadInfo.bookId;
	}

	@Override
	public String getKey() {
		// For example, book 12 chapter 3 gives ChapDownloadTask_12_3.
		return "ChapDownloadTask_" + downloadInfo.bookId + "_" + downloadInfo.chapterId;
	}

	@Override
	public void markFinished() {
		// Finishes this task first, then each non-null sub-task, then clears the list.
		super.markFinished();
		if (subTasks == null)
			return;
		for (EpubTask subTask : subTasks) {
			if (subTask != null) {
				LOG.e("cancel ChapDownload child ,index=" + subTasks.indexOf(subTask) + ", name=" + subTask.getClass().getSimpleName());
				subTask.markFinished();
			}
		}
		clearSubTasks();
	}

	@Override
	public void markRunning() {
		super.markRunning();
		// Each call enqueues afresh from the current file checks. With nothing queued it resets at
		// once without a network check; with no network it fails before any sub-task starts.
		enqueueRequiredDownloads();
		if (subTasks == null || subTasks.isEmpty()) {
			//什么都不需要下载了，自动认为完成了
			resetTask();
		} else {
			if (Device.getNetType() == -1) {
				//网络断开
				fail("HTTP.NET_TYPE_INVALID");
				return;
			}

			for (EpubTask subTask : subTasks) {
				subTask.markRunning();
			}
		}
	}

	@Override
	public void resetTask() {
		// Reached when the count hits zero or nothing was queued. In online-read mode it posts
		// 90073 with the chapter id on token success, or 90072 with the book and chapter ids on
		// failure.
		super.resetTask();
		//在线阅读时，重新获取章节授权并通知结果
		if (isOnlineRead) {
			DrmTokenTask tokenTask = new DrmTokenTask(downloadInfo);
			tokenTask.appendObserver(new TaskCallback() {
				@Override
				public void onResult(com.torbedor.iReader.task.serial.SerialTask task, boolean isSuccess, Object obj) {
					if (isSuccess) {
						APP.sendMessage(90073, downloadInfo.chapterId);
					} else {
						APP.sendMessage(90072, downloadInfo.bookId, downloadInfo.chapterId);
					}
				}
			});
			SerializedEpubTaskManager.getInstance().addAndStartBackgroundTask(tokenTask);
		}
	}

	@Override
	public void pause() {
		// Pauses each sub-task, then clears the list and count, so counting restarts from zero on
		// resume.
		super.pause();
		if (subTasks == null)
			return;
		for (EpubTask subTask : subTasks) {
			if (subTask != null) {
				subTask.pause();
			}
		}
		clearSubTasks();
	}

	@Override
	public void resume() {
		super.resume();
		// Clearing before markRunning makes the run rebuild its sub-tasks instead of appending to
		// a stale list.
		clearSubTasks();
		markRunning();
	}

	public void setIsOnlineRead(boolean isOnlineRead) {
		this.isOnlineRead = isOnlineRead;
	}
}

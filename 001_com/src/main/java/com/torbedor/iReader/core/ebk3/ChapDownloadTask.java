/*
 * Downloads one chapter file and decides what happens on finish and error by whether a
 * ChapDownloadListener was set. Without a listener, the base handling runs and ChapterCacheManager
 * is told on the app handler to remove the task and start its next download, or on error to cancel
 * it and clear pending work. With a listener, finish appends the chapter into the book file
 * through core.appendChapFile on the handler thread. If the book file does not exist yet, the book
 * header is downloaded to bookPath first and the append happens when event 7 arrives. Append
 * failures with a code other than 205, for books that pass EbookFileChecker, are reported.
 * Downloaded files are validated with core.checkEbk3ChapCRC.
 */
package com.torbedor.iReader.core.ebk3;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.tools.FILE;

import app.core.ChapDownloadListener;
import app.core.ChapterCacheManager;
import app.core.EbookFileChecker;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

public class ChapDownloadTask extends com.torbedor.iReader.core.download.DownloadTask {
	private int bookId, chapId;
	private String bookPath;
	private ChapDownloadListener listener;
	private CacheHttpClient headerRequest;

	/**
	 * Book-append setup. The save path is deleted up front so an old file cannot stand in for the
	 * new download.
	 */
	public ChapDownloadTask(String url, String bookPath,String savePath, int bookId, int chapter) {
		super();
		init(url, savePath, 0, true);
		this.bookId = bookId;
		this.chapId = chapter;
		this.bookPath = bookPath;
		FILE.delete(savePath);
	}

	/**
	 * Downloads a single chapter file with CDN switching on and file type "cap"; set up by initChapTask.
	 */
	public ChapDownloadTask() {
		enableSwitchCdn(true);
		setFileType("cap");
	}

	/**
	 * Validity is decided by the native chapter CRC check, not by size or HTTP status.
	 */
	@Override
	public boolean isFileValid(String filePath) {
		return core.checkEbk3ChapCRC(filePath);
	}

	public int getBookId() {
		return bookId;
	}

	public int getChapId() {
		return chapId;
	}

	/**
	 * Setup for the cache path. Any existing file at fullPath is deleted before the download.
	 */
	public void initChapTask(int bookId, int chapId, String url, String fullPath) {
		super.init(url, fullPath, 0, true);
		this.bookId = bookId;
		this.chapId = chapId;

		FILE.delete(fullPath);
	}

	/**
	 * Every URL set here is first rewritten by BookshelfFileManager.resolveUrl for this task's
	 * bookId.
	 */
	@Override
	public void setURL(String url) {
		url = BookshelfFileManager.getInstance().resolveUrl(url, bookId);
		super.setURL(url);
	}

	/**
	 * Requests the book header with chapId as added data and saves the response to bookPath. Event
	 * 0 goes through notifyError, and event 7 performs the append that notifyFinish skipped
	 * because the book file was missing.
	 */
	private void downloadHeader() {
		String url = URL.URL_HEADER_DOWNLOAD + bookId;
		url = URL.appendURLParam(url);
		headerRequest = new CacheHttpClient();
		headerRequest.setAddedData(String.valueOf(chapId));
		headerRequest.setOnHttpEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpChannel request, int eventType, Object Param) {
				switch (eventType) {
				case 0: // request failed
					notifyError();
					break;
				case 7: // header downloaded

					IreaderApplication.getInstance().getHandler().post(new Runnable() {

						public void run() {
							ZLError error = new ZLError();
							// listener.onFinish is called whether or not the append succeeded.
							boolean succ = core.appendChapFile(bookPath, mDownloadInfo.filePathName, bookId, error);
							listener.onFinish();
							if (EbookFileChecker.check(bookPath)) {
								// Only reported when the book passes EbookFileChecker and the
								// error code is not 205.
								if (!succ && error.code != 205) {
									ArrayMap<String, String> map = new ArrayMap<String, String>();
									map.put("book_id", "" + bookId);
									map.put("bookPath", bookPath);
									String cp = mDownloadInfo.filePathName;
									// If a ".error" file exists next to the chapter, that path is
									// reported instead.
									if (FILE.isExist(cp + ".error"))
										cp += ".error";
									map.put("chapPath", cp);
									map.put("scene_reason_code", "" + error.code);
									map.put("error_msg", "on ChapDownload_Block.headerDownload::" + error.toString());
									map.put("scene_reason", "5");
									com.torbedor.report.ReportManager.report(com.torbedor.report.report.ReportType.OPEN_BOOK, map);
								}
							}
						}
					});
					break;
				}
			}

		});
		headerRequest.download(url, bookPath);
	}

	@Override
	public void notifyError() {
		// A task made with a listener reports to it; one set up by initChapTask reports to ChapterCacheManager.
		if (listener != null) {
			listener.onError();
			return;
		}
		// Base error handling runs first. The cache manager cleanup is then posted to the app
		// handler so it runs on that thread.
		super.notifyError();
		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				ChapterCacheManager.getInstance().cancelTask(mDownloadInfo.filePathName);
				ChapterCacheManager.getInstance().clearPending();
			}
		});
	}

	/**
	 * Without a listener, base finish runs and the cache manager moves on to its next download.
	 * With one, the chapter is appended into bookPath.
	 */
	@Override
	public void notifyFinish() {
		if (listener == null) {
			super.notifyFinish();
			IreaderApplication.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					ChapterCacheManager.getInstance().removeTask(mDownloadInfo.filePathName);
					ChapterCacheManager.getInstance().startNextDownload();
				}
			});
			return;
		}
		// The book file must exist before a chapter can be appended. Otherwise downloadHeader
		// fetches it and appends when the header arrives.
		if (FILE.isExist(bookPath)) {
			IreaderApplication.getInstance().getHandler().post(new Runnable() {

				public void run() {
					ZLError error = new ZLError();
					boolean succ = core.appendChapFile(bookPath, mDownloadInfo.filePathName, bookId, error);
					listener.onFinish();
					if (EbookFileChecker.check(bookPath)) {
						if (!succ && error.code != 205) {
							ArrayMap<String, String> map = new ArrayMap<String, String>();
							map.put("book_id", "" + bookId);
							map.put("bookPath", bookPath);
							String cp = mDownloadInfo.filePathName;
							if (FILE.isExist(cp + ".error"))
								cp += ".error";
							map.put("chapPath", cp);
							map.put("scene_reason_code", "" + error.code);
							map.put("error_msg", "on ChapDownload_Block.onFinish::" + error.toString());
							map.put("scene_reason", "5");
							com.torbedor.report.ReportManager.report(com.torbedor.report.report.ReportType.OPEN_BOOK, map);
						}
					}
				}
			});
		} else {
			downloadHeader();
		}
	}

	/**
	 * Set before start for a task made with the chapter constructor; start, notifyError and the
	 * header path then report to it.
	 */
	public void setListener(ChapDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		if (listener != null) {
			listener.onStart();
		}
		super.start();
	}
}

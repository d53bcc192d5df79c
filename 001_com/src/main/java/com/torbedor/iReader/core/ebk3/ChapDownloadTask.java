package com.torbedor.iReader.core.ebk3;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import app.core.ChapDownloadListener;
import app.core.EbookFileChecker;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

/**
 * Downloads one chapter file, then merges it into the book file through core.appendChapFile. If
 * the book file does not exist yet, the header is downloaded into bookPath first.
 */
public class ChapDownloadTask extends com.torbedor.iReader.core.download.DownloadTask {
	private int bookId, chapId;
	private String bookPath;
	private ChapDownloadListener listener;
	private CacheHttpClient headerRequest;

	public ChapDownloadTask(String url, String bookPath,String savePath, int bookId, int chapter) {
		super();
		init(url, savePath, 0, true);
		this.bookId = bookId;
		this.chapId = chapter;
		this.bookPath = bookPath;
		// Any leftover file at savePath is removed, so an old partial chapter is never appended.
		FILE.delete(savePath);
	}

	/**
	 * Downloads the header into bookPath, with the chapter id attached as added data. Once event 7
	 * arrives, the append runs on the application handler.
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
							boolean succ = core.appendChapFile(bookPath, mDownloadInfo.savePath, bookId, error);
							// Called whether or not the append succeeded.
							listener.onFinish();
							if (EbookFileChecker.check(bookPath)) {
								// A failure is reported only when the book file passes
								// EbookFileChecker and the error code is not 205.
								if (!succ && error.code != 205) {
									ArrayMap<String, String> map = new ArrayMap<String, String>();
									map.put("book_id", "" + bookId);
									map.put("bookPath", bookPath);
									String cp = mDownloadInfo.savePath;
									// If an ".error" copy of the chapter exists, that path is
									// reported instead.
									if (FILE.isExist(cp + ".error"))
										cp += ".error";
									map.put("chapPath", cp);
									map.put("scene_reason_code", "" + error.code);
									map.put("error_msg", "on ChapDownload_Block.headerDownload::" + error.toString());
									map.put("scene_reason", "5");
									com.torbedor.report.Reporter.report(com.torbedor.report.report.EventType.OPEN_BOOK, map);
								}
							}
						}
					});
					break;
				}
			}

		});
		headerRequest.getUrlFile(url, bookPath);
	}

	@Override
	public void notifyError() {
		listener.onError();
	}

	@Override
	public void notifyFinish() {
		if (FILE.isExist(bookPath)) {
			// The append is posted to the application handler rather than run on the thread
			// calling notifyFinish.
			IreaderApplication.getInstance().getHandler().post(new Runnable() {

				public void run() {
					ZLError error = new ZLError();
					boolean succ = core.appendChapFile(bookPath, mDownloadInfo.savePath, bookId, error);
					if (EbookFileChecker.check(bookPath)) {
						if (!succ && error.code != 205) {
							ArrayMap<String, String> map = new ArrayMap<String, String>();
							map.put("book_id", "" + bookId);
							map.put("bookPath", bookPath);
							String cp = mDownloadInfo.savePath;
							if (FILE.isExist(cp + ".error"))
								cp += ".error";
							map.put("chapPath", cp);
							map.put("scene_reason_code", "" + error.code);
							map.put("error_msg", "on ChapDownload_Block.onFinish::" + error.toString());
							map.put("scene_reason", "5");
							com.torbedor.report.Reporter.report(com.torbedor.report.report.EventType.OPEN_BOOK, map);
						}
					}
				}
			});
		} else {
			downloadHeader();
		}
	}

	/**
	 * Must be set before start. start, notifyError and the header path all call the listener
	 * without a null check.
	 */
	public void setListener(ChapDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		listener.onStart();
		super.start();
	}
}

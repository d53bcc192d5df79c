/*
 * Loads a book's chapter list and keeps it up to date. run first parses the cached list file and
 * reports it as event 3; a missing, unparsable or empty list has its file deleted. It then
 * requests the list from the server when requestWhenFailed is set or no usable list was loaded,
 * downloading into a .o temp file. parseListFile turns the download into the new list file, either
 * as downloaded or rewritten with the old chapters merged in, and reports event 4. Failures report
 * event 2 unless suppressError is set. The listener must be set before start, since every path
 * calls it.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookDownloadTask;
import app.core.ChapterDownloadItem;
import app.core.HttpEventListener;
import app.core.TaskEventListener;

public class PaintListThread extends Thread {

	private TaskEventListener listener;
	private String listPath;
	private String tempPath; // 下载的tmp
	private BookDownloadTask chapterList;
	/**
	 * The queueTime of the cached list, copied onto each downloaded list; it stays 0 when no
	 * cached list was loaded.
	 */
	private long lastTimestamp;

	private CacheHttpClient httpClient;
	private Params params;

	public static class Params {
		public boolean requestWhenFailed;
		public String bookId;
		public boolean fromCache;
		public boolean suppressError;

		public Params(boolean requestWhenFailed, boolean suppressError,
				boolean fromCache, String bookId) {
			super();
			this.requestWhenFailed = requestWhenFailed;
			this.suppressError = suppressError;
			this.fromCache = fromCache;
			this.bookId = bookId;
		}

		/**
		 * Params.
		 *
		 * @param requestWhenFailed the request when failed
		 * @param suppressError suppress error
		 * @param bookId the book id
		 */
		public Params(boolean requestWhenFailed, boolean suppressError,
				String bookId) {
			this(requestWhenFailed, suppressError, false, bookId);
		}
	}

	/**
	 * Instantiates a new paint list thread.
	 */
	public PaintListThread(Params params) {
		super("---CartoonPaintListThread---");
		listPath = PATH.getPaintListPath(params.bookId);
		tempPath = listPath + ".o";
		this.params = params;
	}

	private void requestList() {
		listener.onTaskEvent(1,
				chapterList, "");

		// Any earlier download is cancelled and its temp file removed before the new download
		// writes to the same path.
		FILE.deleteFileSafe(new File(this.tempPath));
		if (httpClient != null) {
			httpClient.cancel();
		}

		FILE.delete(tempPath);

		httpClient = new CacheHttpClient();
		httpClient.setOnHttpEventListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpChannel taskId, int eventId, Object data) {
				switch (eventId) {
				case 7:
					if (FILE.isExist(tempPath)) {
						parseListFile(tempPath);
						break;
					}
					// 文件不存在时按出错处理
				case 0:
					if (!params.suppressError) {
						listener.onTaskEvent(
								2,
								chapterList, "");
					}
					break;
				}
			}
		});
		String url = buildListUrl(chapterList);
		httpClient.download(url, tempPath);
	}

	private String buildListUrl(BookDownloadTask chapterList) {
		String url = URL.URL_CARTOON_CHAPLIST_UPDATE;
		List<ChapterDownloadItem> paints = (chapterList == null ? null
				: chapterList.getPaints());
		int version = (chapterList == null ? 0 : chapterList.chapterCount);
		// The request starts after the last known chapter: a last chapterId of 40 gives sid=41,
		// while no list or an empty list gives sid=1. vs carries the known chapter count, or 0
		// without a list.
		int startChapId = (paints != null && paints.size() > 0 ? 1 + paints.get(paints.size() - 1).chapterId : 1);
		url += "&bid=" + params.bookId + "&sid=" + startChapId + "&vs=" + version;
		if (params.fromCache) {
			url += "&timestamp=" + DATE.getFixedTimeStamp();
		}
		url = URL.appendURLParam(url);
		return url;
	}

	/**
	 * Serializes the list in the layout of the list file: parseListFile writes this text there,
	 * and run later reads that file back through parseCartoonInfo. Each free chapter appears by id
	 * in freecp as well as in chapters.
	 */
	public static String toJson(BookDownloadTask chapterList) throws JSONException{
		JSONObject root = new JSONObject();
		JSONObject attr = new JSONObject();

		JSONArray chaps = new JSONArray();
		JSONArray freeChaps = new JSONArray();

		attr.put("bookId", chapterList.bookId);
		attr.put("totalcp", chapterList.chapterCount);
		attr.put("author", chapterList.author);
		attr.put("cs", chapterList.cs);
		attr.put("version", chapterList.version);
		attr.put("bookName", chapterList.bookName);
		attr.put("timestamp", chapterList.timestamp);

		int size = chapterList.getPaints().size();
		for (int i = 0; i < size; i++) {
			ChapterDownloadItem item = (ChapterDownloadItem) chapterList.getPaints()
					.get(i);
			JSONObject cp = new JSONObject();
			cp.put("id", item.chapterId);
			cp.put("chapterName", item.chapterName);
			cp.put("size",  item.fileSize);

			if(item.free){
				freeChaps.put( item.chapterId);
			}
			chaps.put(cp);
		}
		root.put("attr", attr);
		root.put("freecp", freeChaps);
		root.put("chapters", chaps);
		
		return root.toString();
	}

	/**
	 * Parses the list file.
	 *
	 * @param chapFile the chap file
	 */
	private void parseListFile(String chapFile) {
		// The chapter count of the list loaded in run (0 if none), compared below with the
		// downloaded count.
		int oldchaptersize = (chapterList == null ? 0
				: chapterList.chapterCount);
		try {
			String content = CartoonUtil.readFileToString(chapFile);
			// This local list shadows the field, so this.chapterList is still the list loaded in
			// run.
			BookDownloadTask chapterList = CartoonUtil.parseCartoonInfo(content);
			if (chapterList != null) {
				chapterList.queueTime = this.lastTimestamp;

				// A changed count replaces the list file with the download unchanged.
				if (oldchaptersize != chapterList.chapterCount) {
					FILE.rename(chapFile, listPath);
					listener.onTaskEvent(
							4,
							chapterList, "");
				} else {
					List<ChapterDownloadItem> paints= (this.chapterList == null ? null
							: this.chapterList.getPaints());
					if(paints != null && !paints.isEmpty()){
						// With an equal count, the old chapters are merged into the downloaded
						// list from index 0, and the result is written back as JSON before the
						// rename.
						chapterList.mergePaints(0, paints);
					}
					
					byte[] data = toJson(chapterList).getBytes("UTF-8");
					FILE.writeFile(data, chapFile);
					FILE.rename(chapFile, listPath);
					listener.onTaskEvent(
							4,
							chapterList, "");
				}
			} else {
				throw new NullPointerException("--List is Null--");
			}
		} catch (Exception e) {
			LOG.e(e);
			// Only the temp file is deleted; any existing list file stays in place.
			FILE.deleteFileSafe(new File(this.tempPath));
			if (!params.suppressError) {
				listener.onTaskEvent(2,
						this.chapterList, "");
			}
		}
	}

	/**
	 * Sets the caroont paint list listener.
	 *
	 * @param listener the new caroont paint list listener
	 */
	public void setCaroontPaintListListener(TaskEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			String content = CartoonUtil.readFileToString(listPath);
			chapterList = CartoonUtil.parseCartoonInfo(content);
			// An empty list counts as a failure and its file is deleted. chapterList is still
			// non-null then, so the request below also checks for an empty list.
			if (chapterList == null || chapterList.getSize() == 0) {
				throw new NullPointerException("--List is NUll--");
			} else {
				lastTimestamp = chapterList.queueTime;
				listener.onTaskEvent(
						3,
						chapterList, "");
			}
		} catch (Exception e) {
			LOG.e(e);
			FILE.deleteFileSafe(new File(this.listPath));
		} finally {
			// With requestWhenFailed set, the list is requested even after a good cached load.
			if (params.requestWhenFailed) {
				requestList();
				return;
			}
			// Otherwise a request is made only when no non-empty list was loaded; either way the
			// outcome reaches the caller through the listener.
			if (chapterList == null || chapterList.getSize() == 0) {
				requestList();
				return;
			}
		}
	}
}

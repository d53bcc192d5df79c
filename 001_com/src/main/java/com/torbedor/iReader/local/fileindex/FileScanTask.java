/*
 * Walks the given storage paths with the native ScanTool, turns each file it reports into a
 * LocalBookItem, and, when the scan ends, sorts and groups the list and marks shelf books before
 * handing it to the static SearchCallback. The static scanning flag is set in onScanStart and
 * cleared only after onScanEnd has delivered results, and run returns at once while it is set. A
 * callback must be registered through setSearchDataCallback before the scan ends, or the results
 * are dropped.
 */
package com.torbedor.iReader.local.fileindex;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.util.JNIScanDirCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.BookFile;
import app.core.LocalBookItem;

public class FileScanTask implements Runnable {

	private static SearchCallback searchCallback;
	
	public static final int THREAD_COUNT = 4;
	/** 类型为1且小于10k的文件被过滤*/
	public static final long MIN_FILE_SIZE = 10240;
	private String[] scanPaths;
	private String[] extensions;
	private boolean wifi;
	public static boolean scanning;
	
	public interface SearchCallback {
		public void onSearchComplete(ArrayList<LocalBookItem> bookItems);
	}
	
	public FileScanTask(String[] scanPaths, String[] extensions, boolean wifi) {
		this.scanPaths = scanPaths;
		this.extensions = extensions;
		this.wifi = wifi;
	}

	private void sortAndMarkBooks(ArrayList<LocalBookItem> bookItems) {
		if (bookItems == null || bookItems.size() == 0) {
			return;
		}
		
		// The sort type is read from preferences under a separate key for wifi and for local
		// scans, with a default of 1. Type 1 groups by date range and type 2 by initial; any other
		// value only sorts.
		String sortTypeKey = wifi ? "fileSortTypeIndexWifi" : "fileSortTypeIndex";
		int sortType = SPHelper.getInstance().getInt(sortTypeKey, 1);
		Comparator<LocalBookItem> comparator = FileIndexComparators.getComparator(sortType, true);
		if (!bookItems.isEmpty() && comparator != null) {
			Collections.sort(bookItems, comparator);
			
			switch (sortType) {
			case 1:
				FileIndexManager.getInstance().groupByVolume(bookItems);
				break;
			case 2:
				FileIndexManager.getInstance().groupByInitial(bookItems);
				break;
			}
			
			ArrayList<BookItem> shelfItems = DBAdapter.queryALLBook();
			if (shelfItems == null || shelfItems.size() == 0) {
				return;
			}
			
            // Marks the local items whose path equals a shelf book's file as loaded, stopping at
            // the first match per shelf book. Items without a path are skipped.
            for (BookItem shelfItem : shelfItems) {
            	if (TextUtils.isEmpty(shelfItem.mFile)) {
            		continue;
            	}
            	
                for (LocalBookItem item : bookItems) {
                	if (TextUtils.isEmpty(item.path)) {
                		continue;
                	}
                	
                	if (item.path.equals(shelfItem.mFile)) {
                		item.loaded = true;
                		break;
                	}
                }
			}
		}
	}

	private synchronized void startScan() {
		ScanTool mTool = new ScanTool(new JNIScanDirCallback() {
			private LocalBookItem item = null;
			
			private ArrayList<LocalBookItem> resultList = new ArrayList<LocalBookItem>();

			@Override
			public void onFind(String fullPath, String fileName, String pinyin, int bookType, long lastModified, long fileSize) {
				LOG.E("haoranTest", "file:" + fullPath + "pinyin:" + pinyin + " fileName:" + fileName + " type:" + bookType + " size:" + fileSize);

				// Skips files of type 1 smaller than 10240 bytes, and, on wifi scans, files of
				// size 0.
				if ((bookType == 1 && fileSize < MIN_FILE_SIZE) || (FileScanTask.this.wifi && fileSize == 0)) {
					return;
				}

				item = new LocalBookItem();
				item.path = fullPath;
				item.fileName = fileName;
				item.pinYin = pinyin;
				item.bookType = bookType;
				item.size = fileSize;
				item.state = 0;
				item.loaded = false;
				// The reported value is scaled by 1000 before it is stored, so 5 becomes 5000.
				item.createdTime = lastModified * 1000;

				int idx = fullPath.lastIndexOf(File.separator);
				// The title is the text after the last separator, so "/sdcard/a/b.txt" gives
				// "b.txt"; a path with no separator is used whole.
				item.title = idx >= 0 ? fullPath.substring(idx + 1, fullPath.length()) : fullPath;
				resultList.add(item);
			}

			@Override
			public void onScanStart() {
				scanning = true;
			}

			@Override
			public void onScanEnd() {
				sortAndMarkBooks(resultList);
				if (searchCallback != null) {
					searchCallback.onSearchComplete(resultList);
				}
				scanning = false;
			}
		}, Util.getCpuCoreNum(), THREAD_COUNT);
		
		// Each extension maps to its type code at the same index, and both arrays go to scanPath
		// together.
		int[] type = new int[extensions.length];
		for (int i = 0; i < type.length; i++) {
			type[i] =  BookFile.getTypeFromExtension(extensions[i]);
		}
		mTool.scanPath(scanPaths, extensions, type, 0);
	}

	public static void setSearchDataCallback(SearchCallback callback) {
		searchCallback = callback;
	}
	
	@Override
	public void run() {
		if (scanning) {
			return;
		}
		// With no paths to scan, the callback receives null instead of a list.
		if (this.scanPaths == null || this.scanPaths.length == 0) {
			if (searchCallback != null) {
				searchCallback.onSearchComplete(null);
			}
			return;
		}
		// 去掉路径末尾的斜杠
		for (int i = 0; i < this.scanPaths.length; i++) {
			// Strips one trailing slash in place, so "/sdcard/" becomes "/sdcard"; this changes
			// the array handed to the constructor.
			if (this.scanPaths[i].endsWith("/")) {
				this.scanPaths[i] = this.scanPaths[i].substring(0, this.scanPaths[i].length() - 1);
			}
		}
		
		startScan();
	}
}

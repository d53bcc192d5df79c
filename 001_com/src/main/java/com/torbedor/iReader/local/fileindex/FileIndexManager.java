/*
 * Scans storage for local books and manages the resulting list of LocalBookItem entries: it starts
 * a background scan, inserts group header items by date range or by initial letter, deletes files
 * and their database rows, imports items into the shelf, and handles renames. Deleting, importing,
 * collecting and path updates run on a new thread or on SharedThreadPool, and they report through
 * DeleteCallback, ShelfCallback or PathUpdateListener on that worker thread. The one shared
 * instance holds the volatile flags deleteRunning and shelfRunning, which a worker sets true when
 * it starts and checks between items, so clearing a flag ends the matching loop early.
 * confirmRemove shows a choice dialog through the activity's handler and starts the delete only
 * when the dialog reports its confirm event.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;

import app.core.BookFile;
import app.core.BookFileFilter;
import app.core.LocalBookImporter;
import app.core.LocalBookItem;
import app.core.StorageDateUtil;

public class FileIndexManager {
	private static FileIndexManager INSTANCE;
	public volatile boolean deleteRunning = false;
	public volatile boolean shelfRunning = false;

	public interface DeleteCallback {
		void onStart();
		void onFinished(ArrayList<LocalBookItem> deletedItems, int confirmed);
	}

	public interface ActionCallback {
		void onResult(ArrayList<LocalBookItem> bookItems);
		void onCancel();
	}

	public interface ShelfCallback {
		void onStart();
		void onFinished(ArrayList<LocalBookItem> resultList, int actuallyCount);
	}
	
	public interface PathUpdateListener {
		void onPathUpdated(LocalBookItem item, String newPath);
	}

	/**
	 * Runs on a new thread. With all, every item whose file is removed is deleted, but count
	 * includes only flagged ones. Without all, only flagged items are touched. Clearing
	 * deleteRunning stops the loop between items. onFinished always runs from finally, even after an
	 * exception, with whatever was deleted so far.
	 */
	private void deleteBooksAsync(final ArrayList<LocalBookItem> bookItems, final DeleteCallback callback, final boolean all) {
		if (bookItems == null || bookItems.size() <= 0) {
			return;
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is set inside the worker, so a false written before this thread runs is
				// overwritten; only a clear during the loop stops it.
				deleteRunning = true;
				if (callback != null) {
					callback.onStart();
				}

				int count = 0;
				ArrayList<LocalBookItem> resultBookItems = new ArrayList<LocalBookItem>();
				try {
					FileOps fileOps = new FileOps();
					DBAdapter db = DBAdapter.getInstance();
					for (int i = 0; i < bookItems.size(); i++) {
						if (!deleteRunning) {
							break;
						}

						LocalBookItem item = bookItems.get(i);
						if (all) {
							if (fileOps.removeFile(new File(item.path))) {
								db.deleteBook(item.path);
								resultBookItems.add(item);

								if (item.flagged) {
									count++;
								}
							}
						} else {
							if (item.flagged) {
								if (fileOps.removeFile(new File(item.path))) {
									db.deleteBook(item.path);
									resultBookItems.add(item);

									count++;
								}
							}
						}
					}
				} catch (Exception e) {
					LOG.e(e);
				} finally {
					if (callback != null) {
						callback.onFinished(resultBookItems, count);
					}
				}
			}
		});
		thread.start();
	}

	private FileIndexManager() {

	}

	/**
	 * Creates the instance lazily; the second null check inside the lock keeps two racing first
	 * callers from each creating one.
	 */
	public static FileIndexManager getInstance() {
		if (INSTANCE == null) {
			synchronized (FileIndexManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new FileIndexManager();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Sets each item's separator from its createdTime and inserts a header item (state 1) before
	 * each run of equal separators, changing the list in place. The list should already be sorted
	 * so that equal ranges are adjacent, or a range gets more than one header. Example: separators
	 * [a, a, b] become [H(a), a, a, H(b), b]. An exception is logged and leaves the list partly
	 * grouped.
	 */
	public void groupByVolume(ArrayList<LocalBookItem> bookItems) {
		if (bookItems == null || bookItems.size() <= 0) {
			return;
		}
		LocalBookItem item = null, lastItem = null;
		try {
			long[] range = StorageDateUtil.getTimeBoundaries();

			for (int i = 0; i < bookItems.size(); i++) {
				item = bookItems.get(i);
				item.separator = StorageDateUtil.getTimeRange(range, item.createdTime);

				if (lastItem == null || item.separator != lastItem.separator) {
					// 插入分组标题项
					lastItem = new LocalBookItem();
					lastItem.separator = item.separator;
					lastItem.state = 1;
					bookItems.add(i, lastItem);
					// The insert moved the current item to i + 1. This step and the loop's own
					// increment land on the next unprocessed item, and size() is read again on
					// each pass, so the growing list is handled.
					++i;
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * The caller's extensions are used only for a wifi scan with a non-null array; otherwise the
	 * default extended list applies. No thread is started while a scan is marked running, and
	 * FileScanTask.run checks the flag again.
	 */
	public void startIndexing(boolean wifi, String[] extensions) {
		String[] array = StorageDateUtil.getVolumePaths();
		String[] suffix = BookFileFilter.EXTENDED_BOOK_EXTENSIONS;
		if (wifi && extensions != null) {
			suffix = extensions;
		}
		if (!FileScanTask.scanning) {
			Thread thread = new Thread(new FileScanTask(array, suffix, wifi));
			thread.setName("Thread_Index_create");
			thread.start();
		}
	}

	/**
	 * The separator is the upper-cased first pinyin character when it is A to Z, else '#'. For
	 * example, "zhang" gives 'Z', while "3d" or an empty pinyin gives '#'. Headers are inserted
	 * the same way as in groupByVolume. Returns the same list, or null on empty input.
	 */
	public ArrayList<LocalBookItem> groupByInitial(ArrayList<LocalBookItem> bookItems) {
		if (bookItems == null || bookItems.size() <= 0) {
			return null;
		}
		LocalBookItem item = null, lastItem = null;
		try {
			char initial;
			char tmpChar;
			for (int i = 0; i < bookItems.size(); i++) {
				item = bookItems.get(i);
				initial = '#';
				if (!TextUtils.isEmpty(item.pinYin)) {
					tmpChar = Character.toUpperCase(item.pinYin.charAt(0));
					LOG.E("haoranTest", "tmpChar:" + tmpChar);
					if (tmpChar >= 'A' && tmpChar <= 'Z') {
						initial = tmpChar;
					}
				}

				item.separator = initial;
				if (lastItem == null || item.separator != lastItem.separator) {
					// 插入分组标题项
					lastItem = new LocalBookItem();
					lastItem.separator = item.separator;
					lastItem.state = 1;
					bookItems.add(i, lastItem);
					++i;
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return bookItems;
	}

	/**
	 * Takes the first unadded item matching each file that is neither loaded nor a folder, and
	 * counts the flagged ones. onFinished runs on the pool thread. On empty input the callback is
	 * never called.
	 */
	public void collectCheckedItems(final ArrayList<LocalBookItem> unAddedItems, final ArrayList<BookFile> files, final DeleteCallback callback) {
		if (files == null || files.size() == 0 || unAddedItems == null || unAddedItems.size() == 0) {
			return;
		}

		SharedThreadPool.execute3(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				ArrayList<LocalBookItem> checked = new ArrayList<LocalBookItem>();
				for (BookFile bookFile : files) {
					if (!bookFile.isLoaded() && !bookFile.isFolder()) {
						for (LocalBookItem item : unAddedItems) {
							if (item.path.equals(bookFile.getFullPath())) {
								checked.add(item);
								if (item.flagged) {
									count++;
								}
								break;
							}
						}
					}
				}

				if (callback != null) {
					callback.onFinished(checked, count);
				}
			}
		});
	}

	/**
	 * The activity must be an ActivityBase, or the cast fails. The listener is registered before
	 * the message is sent, so the dialog's events reach it. Event 11 starts deleteBooksAsync with
	 * includeAll, and event 1 cancels.
	 */
	public void confirmRemove(Activity activity, final ArrayList<LocalBookItem> bookItems, final DeleteCallback callback, final boolean includeAll) {
		if (bookItems == null || bookItems.size() == 0) {
			return;
		}

		String removeBook = APP.getString(R.string.remove_book);
		String deleteFile = APP.getString(R.string.file_delete);

		ActivityBase base = (ActivityBase) activity;
		base.setDialogEventListener(new IDefaultFooterListener() {
			@Override
			public void onEvent(int arg0, Object arg1) {
				// 1: 取消
				if (arg0 == 1) {
					// Clearing the flag also stops a delete that is already running, at its next
					// item.
					deleteRunning = false;
					return;
				}

				// 11: 确认删除
				if (arg0 == 11) {
					deleteBooksAsync(bookItems, callback, includeAll);
				}
			}
		}, null);

		String[] choices = new String[] { removeBook, deleteFile };
		Message msg = base.getHandler().obtainMessage();
		// 弹出移除/删除选项
		msg.what = 3100;
		msg.obj = choices;
		base.getHandler().sendMessage(msg);
	}

	/**
	 * Builds a FileRenameDialog from the item's folder name, its path and its file name without
	 * the extension. After a rename the listener receives the original item and the new path.
	 */
	public void showFileInfo(Context context, final LocalBookItem item, final PathUpdateListener listener) {
		if (item == null) {
			return;
		}

		String name = item.getDirName();
		String path = item.path;
		String title = FILE.getNameNoPostfix(path);
		new FileRenameDialog(context, path, name, title, new FileRenameDialog.RenameCallback() {
			@Override
			public void onRenamed(String newPath) {
				if(listener != null) {
					listener.onPathUpdated(item, newPath);
				}
			}
		});
	}
	
	/**
	 * On the pool thread, finds the first item whose path equals oldPath, refreshes its pinyin
	 * from the new file and passes it to the listener. Empty oldPath or empty list does nothing
	 * and calls nothing.
	 */
	public void updateFilePath(final String oldPath, final ArrayList<LocalBookItem> bookItems, final String newPath, final PathUpdateListener listener) {
		if (TextUtils.isEmpty(oldPath)) {
			return;
		}
		
		if (bookItems == null || bookItems.size() == 0) {
			return;
		}
		
		SharedThreadPool.execute3(new Runnable() {
			@Override
			public void run() {
				for (LocalBookItem b : bookItems) {
					if (oldPath.equals(b.path)) {
						b.updatePinYin(new File(newPath));
						if (listener != null) {
							listener.onPathUpdated(b, newPath);
						}
						break;
					}
				}
			}
		});
	}

	/**
	 * With isShowMenu, every item is imported, passing true to the importer. Without it, only
	 * flagged items are imported, passing false. Each successful import clears flagged, sets
	 * loaded and is counted.
	 */
	public void addToShelf(final ArrayList<LocalBookItem> selectedBooks, final ShelfCallback callback, final boolean isShowMenu, final boolean ifSelectOp) {
		if (selectedBooks == null || selectedBooks.size() <= 0) {
			return;
		}

		SharedThreadPool.execute3(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				LOG.I("LOG", "---------Thread Local File Add 2 Shelf---------------");
				shelfRunning = true;
				int count = 0;
				if (callback != null) {
					callback.onStart();
				}

				ArrayList<LocalBookItem> resultList = new ArrayList<LocalBookItem>();
				// The whole import holds the DBAdapter lock in one transaction. Because the
				// transaction is marked successful in finally, imports made before an exception
				// are kept, and onFinished still reports them.
				synchronized (DBAdapter.getInstance()) {
					DBAdapter.getInstance().beginTransaction();
					try {
						LocalBookImporter importer = new LocalBookImporter();
						for (int i = 0, len = selectedBooks.size(); i < len; i++) {
							// Clearing shelfRunning from elsewhere ends the import between items;
							// the ones already imported stay committed.
							if (!shelfRunning) {
								break;
							}
							LocalBookItem item = selectedBooks.get(i);
							if (isShowMenu) {
								if (importer.importBook(item, true, ifSelectOp)) {
									item.flagged = false;
									item.loaded = true;
									resultList.add(item);
									count++;
								}
							} else {
								if (item.flagged) {
									if (importer.importBook(item, false, ifSelectOp)) {
										item.flagged = false;
										item.loaded = true;
										resultList.add(item);
										count++;
									}
								}
							}
						}
						LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --" + (System.currentTimeMillis() - startTime));
					} catch (Exception e) {
						LOG.e(e);
					} finally {
						DBAdapter.getInstance().setTransactionSuccessful();
						DBAdapter.getInstance().endTransaction();
						if (callback != null) {
							callback.onFinished(resultList, count);
						}
					}
				}
			}
		});
	}
	
	public void release() {
		
	}
}

/*
 * Gathers the book browser's operations on local files: search, rename, default-folder setting,
 * import, deletion, opening, letter-grouped lists, the PDF plugin prompt, moving and matching.
 * Long work runs on SharedThreadPool.execute3, and its listeners are called on that worker thread.
 * The public volatile flags scanning and deleting are shared with callers, who can set them to
 * false to stop a running loop. Dialogs are shown by registering an IDefaultFooterListener on the
 * ActivityBase and posting a message to its handler; the action runs only when the event code is
 * 11.
 */
package com.torbedor.iReader.local.filelocal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.local.fileindex.FileIndexManager;
import com.torbedor.iReader.local.fileindex.FileRenameDialog;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;

import app.core.BookFile;
import app.core.BookFileFilter;
import app.core.LocalBookImporter;
import app.core.LocalBookItem;

public class LocalFileHelper {

	private static LocalFileHelper instance;

	private LocalFileHelper() {
	}

	/**
	 * Created on the first call; the null check is repeated inside the synchronized block so that
	 * two threads racing here build only one instance.
	 */
	public static LocalFileHelper getInstance() {
		if (instance == null) {
			synchronized (FileIndexManager.class) {
				if (instance == null) {
					instance = new LocalFileHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * onStateChanged runs on the caller's thread before the search thread starts. Results go only to
	 * returnListener.
	 */
	public void startBackgroundTask(String path, Handler msgListener, FileLocalSearchTask.Callback returnListener, boolean scan_all) {
		if (returnListener != null) {
			returnListener.onStateChanged(scan_all);
		}
		// Each call starts its own thread rather than using the shared pool, so overlapping calls
		// search in parallel.
		new Thread(new FileLocalSearchTask(path, BookFileFilter.EXTENDED_BOOK_EXTENSIONS, returnListener)).start();
	}

	/**
	 * Opens a rename dialog for the file. The callback receives the original BookFile and the new
	 * path only after a rename; a null file returns with no dialog.
	 */
	public void indexFile(Context context, final BookFile file, final ItemCallback callback) {
		if (file == null) return;
		String filePath = file.getDirName();
		final String oldName = file.getFullPath();
		String fileName = file.getName();
		new FileRenameDialog(context, oldName, filePath, fileName, new FileRenameDialog.RenameCallback() {

			@Override
			public void onRenamed(String newPath) {
				if (callback != null) callback.onDone(file, newPath);
			}
		});
	}

	/**
	 * Nothing is stored unless the user confirms; an empty path returns before any dialog is
	 * shown.
	 */
	public void showSetPathDialog(Activity activity, final String path) {
		if (TextUtils.isEmpty(path)) return;
		String message = APP.getString(R.string.setting_common_dir);
		String yes = APP.getString(R.string.local_file_dir);

		ActivityBase activityBase = (ActivityBase) activity;
		activityBase.setDialogEventListener(new IDefaultFooterListener() {

			@Override
			public void onEvent(int what, Object arg) {
				// 1: cancel, 11: confirm
				if (what == 1) return;
				else if (what == 11) {
					SPHelper.getInstance().setString("localSettingPath", path);
					APP.showToast(R.string.file_tip_setting_path_ok);
				}

			}
		}, null);
		String[] strs = { message, yes };
		Message msg = activityBase.getHandler().obtainMessage();
		// default confirm dialog
		msg.what = 3100;
		msg.obj = strs;
		activityBase.getHandler().sendMessage(msg);
	}

	/**
	 * Imports books on a pool thread. With scan_all every file is offered to the importer with
	 * true; otherwise only checked files are, with false. Each imported file is unchecked and
	 * locked, so result always equals items.size(). A null or empty list returns without calling
	 * the listener.
	 */
	public void scanBooks(final ArrayList<BookFile> files, final ScanListener listener, final boolean scan_all, final boolean scan_auto_index) {
		if (files == null || files.size() <= 0) return;
		SharedThreadPool.execute3(new Runnable() {

			@Override
			public void run() {
				scanning = true;
				if (listener != null) listener.onStart();
				ArrayList<BookFile> items = new ArrayList<BookFile>();
				int result = 0;
				try {
					LocalBookImporter importer = new LocalBookImporter();
					int size = files.size();
					// The flag is checked before each file, so setting scanning to false from
					// another thread stops the loop after the current import.
					for (int i = 0; i < size && scanning; i++) {
						BookFile file = files.get(i);
						if (scan_all) {
							if (importer.importBook(file, true, scan_auto_index)) {
								file.checked = false;
								file.locked = true;
								items.add(file);
								result++;
							}
						} else if (file.checked) {
							if (importer.importBook(file, false, scan_auto_index)) {
								file.checked = false;
								file.locked = true;
								items.add(file);
								result++;
							}
						}
					}
				} catch (Exception e) {
					LOG.e(e);
				} finally {
					// Runs even when an import throws, reporting whatever was imported before the
					// failure.
					if (listener != null) listener.onFinished(items, result);
				}
			}
		});
	}

	/**
	 * Deletes on a pool thread and stops early when deleting is set to false. In both modes the
	 * database record is removed only after the file removal succeeds. With scan_all every file is
	 * tried and every removed one goes into items, but result counts only the checked ones. For
	 * example, five removed files with two checked give five items and a result of 2. Without
	 * scan_all only checked files are tried, so result equals items.size().
	 */
	public void deleteBooks(final ArrayList<BookFile> files, final ActionListener listener, final boolean scan_all) {
		SharedThreadPool.execute3(new Runnable() {

			@Override
			public void run() {
				deleting = true;
				if (listener != null) listener.onStart();
				ArrayList<BookFile> items = new ArrayList<BookFile>();
				int result = 0;
				try {
					FileOps fileOps = new FileOps();
					DBAdapter dbAdapter = DBAdapter.getInstance();
					File file = null;
					for (int i = 0; i < files.size() && deleting; i++) {
						BookFile fileItem = files.get(i);
						if (scan_all) {
							file = new File(fileItem.getFullPath());
							if (fileOps.removeFile(file)) {
								dbAdapter.deleteBook(fileItem.getFullPath());
								items.add(fileItem);
								if (fileItem.checked) {
									result++;
								}
							}
						} else if (fileItem.checked) {
							file = new File(fileItem.getFullPath());
							if (fileOps.removeFile(file)) {
								dbAdapter.deleteBook(fileItem.getFullPath());
								items.add(fileItem);
								result++;
							}
						}
					}
				} catch (Exception e) {
					LOG.e(e);
				} finally {
					if (listener != null) listener.onFinished(items, result);
				}
			}
		});
	}

	/**
	 * delete_all is passed to deleteBooks as scan_all, and the deletion starts only on confirm
	 * code 11.
	 */
	public void showDeleteConfirm(Activity activity, final ArrayList<BookFile> files, final ActionListener listener, final boolean delete_all) {
		if (files == null || files.size() == 0) return;
		String message = APP.getString(R.string.remove_book);
		String yes = APP.getString(R.string.file_delete);

		ActivityBase activityBase = (ActivityBase) activity;
		activityBase.setDialogEventListener(new IDefaultFooterListener() {

			@Override
			public void onEvent(int what, Object arg) {
				// 1: cancel, 11: confirm
				if (what == 1) return;
				else if (what == 11) {
					deleteBooks(files, listener, delete_all);
				}
			}
		}, null);
		String[] strs = { message, yes };
		Message msg = activityBase.getHandler().obtainMessage();
		// default confirm dialog
		msg.what = 3100;
		msg.obj = strs;
		activityBase.getHandler().sendMessage(msg);
	}

	/**
	 * A file on disk is first offered to the cartoon opener. A path that is not on disk is looked
	 * up in the database, and a completed cartoon download is opened from its saved read position.
	 * In every other case clazz is started with the path under "FilePath".
	 */
	public void openBook(Activity activity, int requestCode, String filePath, Class<?> clazz) {
		if (FILE.isExist(filePath)) {
			if (CartoonUtil.openCartoonFile(filePath)) {
				return;
			}
		} else {
			BookItem book = DBAdapter.getInstance().queryBook(filePath);
			if (CartoonUtil.isDownloadComplete(book)) {
				// The saved read position is parsed into two ints, which are passed with the book
				// id.
				int[] pageSize = CartoonUtil.parsePageSize(book.mReadPosition);
				CartoonUtil.openCartoonDefault(book.mBookID, pageSize[0], pageSize[1]);
				return;
			}
		}

		Intent intent = new Intent(activity, clazz);
		intent.putExtra("FilePath", filePath);
		activity.startActivity(intent);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.anim_none);
	}

	/**
	 * Inserts header entries (state 1) into the same list and returns it, or returns null when the
	 * list is null or empty. Each entry's group label is stored in author: folders get the dir
	 * string, and other files get the upper-cased first letter of sortKey when it is A to Z,
	 * otherwise '#'. For example, sort keys apple, avocado, banana and 9lives become [A, apple,
	 * avocado, B, banana, #, 9lives]. Only adjacent equal labels share a header, so a label that
	 * returns after another gets a second header.
	 */
	public ArrayList<BookFile> addInitialHeaders(ArrayList<BookFile> files) {
		if (files == null) return null;
		if (files.size() > 0) {
			BookFile header = null;
			try {
				for (int i = 0; i < files.size(); i++) {
					BookFile item = files.get(i);
					if (item.isFolder()) {
						item.author = APP.getString(R.string.dir);
					} else {
						char headChar = '#';
						if (!TextUtils.isEmpty(item.sortKey)) {
							headChar = Character.toUpperCase(item.sortKey.charAt(0));
							if (headChar < 'A' || headChar > 'Z') {
								headChar = '#';
							}
						}
						item.author = String.valueOf(headChar);
					}
					if (header == null || !item.author.equals(header.author)) {
						header = new BookFile();
						header.author = item.author;
						header.state = 1;
						// After the insert the header sits at i and the current item at i+1; this
						// step plus the loop's own advance moves on to the next unprocessed item.
						files.add(i, header);
						i++;
					}
				}
			} catch (Exception e) {
				LOG.e(e);
			}
		} else {
			return null;
		}
		return files;
	}

	/**
	 * Only an ActivityBase can show the prompt; any other activity gets nothing. The strings here
	 * are ordered button label first, and arg1 supplies the button set.
	 */
	public void showPdfPluginDialog(Activity activity) {
		String message = APP.getString(R.string.tanks_tip_confirm_download_pdf);
		String yes = APP.getString(R.string.install_pdf_plugin);
		if (activity instanceof ActivityBase) {
			ActivityBase activityBase = (ActivityBase) activity;
			activityBase.setDialogEventListener(new IDefaultFooterListener() {

				@Override
				public void onEvent(int what, Object arg) {
					// 11: confirm
					if (what == 11) {
						String pluginPath = FileDownloadConfig.getDownloadFullPath("pluginwebdiff_k12pdf");
						String[] params = new String[] { pluginPath };
						Plugin.startPlugin(APP.getCurrActivity(), params);
					}
				}
			}, null);
			String[] strs = { yes, message };
			Message msg = activityBase.getHandler().obtainMessage();
			// confirm dialog with custom buttons
			msg.what = 3103;
			msg.obj = strs;
			msg.arg1 = R.array.alert_btn_d;
			activityBase.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Updates only the first list entry whose full path equals path, reloading it from targetPath
	 * before the callback runs. No file-system move happens in this method, and when nothing
	 * matches the callback is not called.
	 */
	public void moveBook(final String path, final ArrayList<BookFile> files, final String targetPath, final ItemCallback callback) {
		if (TextUtils.isEmpty(path)) return;
		if (files == null || files.size() == 0) return;

		SharedThreadPool.execute3(new Runnable() {

			@Override
			public void run() {
				for (BookFile file : files) {
					if (path.equals(file.getFullPath())) {
						file.load(new File(targetPath), null);
						if (callback != null) callback.onDone(file, targetPath);
						break;
					}
				}
			}
		});
	}

	/**
	 * Collects files that are neither loaded nor folders and whose full path equals some
	 * LocalBookItem path; result counts the checked ones among them. The nested loop costs files
	 * times items comparisons.
	 */
	public void matchItems(final ArrayList<BookFile> files, final ArrayList<LocalBookItem> items, final ActionListener listener) {
		if (files == null || files.size() == 0 || items == null || items.size() == 0) return;
		SharedThreadPool.execute3(new Runnable() {

			@Override
			public void run() {
				ArrayList<BookFile> items1 = new ArrayList<BookFile>();
				int result = 0;
				for (BookFile file : files) {
					if (!file.isLoaded() && !file.isFolder()) {
						for (LocalBookItem _item : items) {
							if (_item.path.equals(file.getFullPath())) {
								items1.add(file);
								if (file.checked) result++;
								break;
							}
						}
					}
				}
				if (listener != null) listener.onFinished(items1, result);
			}
		});
	}

	public interface ScanListener {

		public void onStart();

		public void onFinished(ArrayList<BookFile> items, int result);

		public void onItemFound(BookFile item);
	}

	public interface ItemCallback {

		public void onDone(BookFile item, String extra);
	}

	public interface ActionListener {

		public void onStart();

		public void onFinished(ArrayList<BookFile> items, int result);
	}

	/**
	 * Set to true by deleteBooks and scanBooks when they start, and not reset by them when they
	 * end. Being volatile, a false written by another thread is seen by the running loop.
	 */
	public volatile boolean deleting = false;
	public volatile boolean scanning = false;
}

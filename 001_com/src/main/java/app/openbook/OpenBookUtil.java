/*
 * Handles two actions on the bookshelf: re-adding an existing book, and opening a book. The two
 * add methods run a chain of guard checks, including wfType, fee type, the storage permission
 * check, the id, and network state. They then delete the book's shelf entry, send message 10110,
 * and after a 200 ms delay ask the plugin to add the book back and hide the progress dialog.
 * openBook opens online types through PayUtils at a stored or given position, and local books in
 * the TXT browser.
 */
package app.openbook;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.permission.PermissionUtils;

import book.BookEntry;

import pay.PayUtils;

import record.BookRecordUtil;

public class OpenBookUtil {

	/**
	 * A true result means either the re-add was scheduled or a message or permission check was
	 * shown. A false result means a guard rejected the call, fee type 27 or 26 was handled, or an
	 * exception occurred.
	 */
	public static boolean addBookToShelf(Activity activity,
                                         final int bookId,
                                         String wfType,
                                         final int fee_type) {
		if (activity == null || wfType == null) {
			return false;
		}

		if (wfType.contains("com.torbedor.read.edu")) {
			return false;
		}

		if (PermissionUtils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return false;
		}

		BookItem book;
		// A non-negative fee_type narrows the lookup to that fee type, and a negative one looks up
		// by id alone.
		if (fee_type >= 0) {
			book = DBAdapter.getInstance().queryBookID(bookId, fee_type);
		} else {
			book = DBAdapter.getInstance().queryBookID(bookId);
		}

		if (bookId == 0 || book == null) {
			K12Rely.checkSDCardPermission(null);
			return true;
		}

		// 无网络
		if (Device.getNetType() == -1) {
			APP.showToast(R.string.network_general_error);
			return true;
		}

		// Fee types 27 and 26 are never re-added. When both a cover URL and a cover path are
		// stored, the path is rebased onto the current storage dir from its "iReader" segment. For
		// example, "/old/iReader/c/x.jpg" becomes storage dir + "iReader/c/x.jpg". The cover is
		// then requested, and message 10110 is sent when it arrives.
		if (fee_type == 27 || fee_type == 26) {
			// 本地有封面
			if (!TextUtils.isEmpty(book.mPicUrl) && !TextUtils.isEmpty(book.mCoverPath)) {
				String coverPath = SDCARD.getStorageDir() + book.mCoverPath.substring(book.mCoverPath.indexOf("iReader"));
				book.mCoverPath = coverPath;
				VolleyLoader.getInstance().get(book.mPicUrl, book.mCoverPath, new ImageListener() {
					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						APP.sendEmptyMessage(10110);
					}

					@Override
					public void onErrorResponse(ErrorVolley error) {
					}
				});
				DBAdapter.getInstance().updateBook(book);
			}

			return false;
		}

		try {
			APP.showProgressDialog("");
			DBAdapter.getInstance().deleteShelfItemBookById(bookId);

			APP.sendEmptyMessage(10110);
			// The plugin add runs 200 ms after the shelf entry is deleted and message 10110 is
			// sent, so it comes after that delete. The progress dialog is hidden only in this
			// runnable or on an exception.
			IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					PluginRely.addToBookShelf(bookId);
					APP.hideProgressDialog();
				}
			}, 200);
			return true;
		} catch (Exception e) {
			LOG.E("OpenBookUtil", "addToBookShelf error: " + bookId, e);
			APP.hideProgressDialog();
			return false;
		}

	}

	/**
	 * Follows the same flow as addBookToShelf, but rejects fee types 27 and 26 before the
	 * permission check and needs a non-empty bookName instead of a database record. It shows a
	 * different network toast.
	 */
	public static boolean addBookToShelfByName(Activity activity,
                                               final int bookId,
                                               String wfType,
                                               int fee_type,
                                               String bookName) {
		if (activity == null || wfType == null) {
			return false;
		}

		if (wfType.contains("com.torbedor.read.edu")) {
			return false;
		}

		if (fee_type == 27 || fee_type == 26) {
			return false;
		}

		if (PermissionUtils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return false;
		}

		if (bookId == 0 || TextUtils.isEmpty(bookName)) {
			K12Rely.checkSDCardPermission(null);
			return true;
		}

		if (Device.getNetType() == -1) {
			APP.showToast(R.string.tips_cannot_fix_net_invalid);
			return true;
		}

		try {
			APP.showProgressDialog("");
			// The read record is updated from the stored book before its shelf entry is deleted.
			BookRecordUtil.updateRecord(DBAdapter.getInstance().queryBook(bookId));
			DBAdapter.getInstance().deleteShelfItemBookById(bookId);

			APP.sendEmptyMessage(10110);
			IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					PluginRely.addToBookShelf(bookId);
					APP.hideProgressDialog();
				}
			}, 200);
			return true;
		} catch (Exception e) {
			LOG.E("OpenBookUtil", "addToBookShelf error: " + bookId, e);
			APP.hideProgressDialog();
			return false;
		}

	}

	/**
	 * For online types, a stored book resumes from the two ints parsed from its read position.
	 * Otherwise the book opens at entry.chapterId with 1 as the second position. Local books need
	 * a context that is an ActivityBase, because of the casts.
	 */
	public static void openBook(BookEntry entry, Context context,
                                int requestCode) {
		if (PayUtils.isOnlineType(entry.type)) {
			BookItem book = DBAdapter.getInstance().queryBookID(entry.bookId);
			if (book != null) {
				int[] rp = PayUtils.parseReadPosition(book.mReadPosition);
				PayUtils.openOnlineBook(entry.bookId, rp[0], rp[1], requestCode);
			} else {
				PayUtils.openOnlineBook(entry.bookId, entry.chapterId, 1, requestCode);
			}
		} else {
			Intent intent = new Intent(context, Activity_BookBrowser_TXT.class);
			intent.putExtra("FilePath", entry.getFilePath());
			((ActivityBase) context).startActivityForResult(intent,
					requestCode);
		}
		Util.overridePendingTransition((ActivityBase) context, 0, 0);
	}
}

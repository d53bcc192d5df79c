/*
 * Imports a local file into the bookshelf database. Each importBook overload reads the file's book
 * property, builds a BookItem for its view mode, prepares a cover, sets shared fields and inserts
 * the item through DBAdapter, either onto the default shelf or into a class named after the parent
 * folder. PDFs go to PDFBooksAdapter, and mode-5 books of ZY type 2 go to CartoonUtil; both count
 * as imported without a shelf insert.
 */
package app.core;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.PDFBooksAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Book_PDF;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;

import java.io.File;

public final class LocalBookImporter {
	/**
	 * Used by both overloads for every shelf insert.
	 */
	private DBAdapter dbAdapter = DBAdapter.getInstance();

	/**
	 * Returns true when the book was shelved or handed off. It returns false for a null file, for
	 * an unchecked file without enableInsertDB, for a book named "help", and when any exception is
	 * thrown.
	 */
	public boolean importBook(BookFile localFile, boolean enableInsertDB, boolean isLocalStore) {
		boolean isImport = false;
		try {
			if(localFile == null){
				return isImport;
			}
			// enableInsertDB lets an unchecked file through; a checked file passes either way.
			if (!localFile.checked&&!enableInsertDB)
				return isImport;
			String szFileName = localFile.getFullPath();
			String coverPathName = PATH.getCoverPathName(szFileName);
			// The property may be null, so every use below is guarded and the matching BookItem
			// fields keep their defaults.
			Book_Property bookProperty = LayoutCore.getFileBookProperty(szFileName);
			int viewMode = localFile.getViewMode();
			BookItem bookItem = null;
			// Java matches case labels by value, so the default placed before case 12 still runs
			// only for modes not listed, and its break keeps it from falling into case 12.
			switch (viewMode) {
			case 2:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
				}
				// A cover is extracted only when the book has no ID and no cover file exists yet.
				// It goes to a temporary file in the cover directory, named from the path's hash
				// code, is then cached at coverPathName, and the temporary file is deleted.
				if (bookItem.mBookID == 0 && !new File(coverPathName).exists()) {
					String tmpCoverPath = PATH.getCoverDir() + bookItem.mFile.hashCode();
					boolean ret = core.extractCover(bookItem.mFile, tmpCoverPath);
					if (ret) {
						// If caching throws, the error is logged and the delete is skipped;
						// mCoverPath is set below whether or not a cover was produced.
						try {
							BitmapUtil.cacheCoverBitmap(tmpCoverPath, coverPathName);
							FILE.delete(tmpCoverPath);
						} catch (Exception e) {
							LOG.e(e);
						}
					}
				}
				bookItem.mCoverPath = coverPathName;
				break;
			case 8:
			case 9:
			case 10:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
				}
				// Modes 8 to 10 extract nothing: a cover left at the old location is moved to the
				// current path, and the result of the rename is not checked.
				File oldCoverFile = new File(PATH.getCoverPathByOld(szFileName));
				if (oldCoverFile.exists()) {
					oldCoverFile.renameTo(new File(coverPathName));
				}
				bookItem.mCoverPath = coverPathName;
				break;
			case 24:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
					bookItem.mName = bookProperty.getBookName();
				}
				int type = -1;
				if (bookProperty != null) {
					type = bookProperty.getZYBookType();
				}
				// In this mode, ZY type 2 skips extraction.
				if (bookItem.mBookID == 0 && !new File(coverPathName).exists() && type != 2) {
					String tmpCoverPath = PATH.getCoverDir() + bookItem.mFile.hashCode();
					boolean ret = core.extractCover(bookItem.mFile, tmpCoverPath);
					if (ret) {
						try {
							BitmapUtil.cacheCoverBitmap(tmpCoverPath, coverPathName);
							FILE.delete(tmpCoverPath);
						} catch (Exception e) {
							LOG.e(e);
						}
					}
				}
				bookItem.mCoverPath = coverPathName;
				break;
			case 5:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
					bookItem.mName = bookProperty.getBookName();
					int bookType = bookProperty.getZYBookType();
					// Type 1 copies the magazine ID and name into the resource fields. Type 2
					// passes the file to CartoonUtil with the book ID as a string and returns at
					// once, so nothing is inserted here. Any other type goes on to cover
					// extraction.
					switch (bookType) {
						case 1:
							bookItem.mResourceType = bookType;
							bookItem.mResourceId = bookProperty.getBookMagazineId();
							bookItem.mResourceName = bookProperty.getBookMagazineName();
							break;
						case 2:
							final int paintStyle = bookProperty.getCartoonPaintId();
							CartoonUtil.renameAndCreateBook(szFileName, bookItem.mBookID + "", paintStyle, 1, 4);
							return true;
					}
				}
				int type2 = -1;
				if (bookProperty != null) {
					type2 = bookProperty.getZYBookType();
				}
				if (bookItem.mBookID == 0 && !new File(coverPathName).exists() && type2 != 2) {
					String tmpCoverPath = PATH.getCoverDir() + bookItem.mFile.hashCode();
					boolean ret = core.extractCover(bookItem.mFile, tmpCoverPath);
					if (ret) {
						try {
							BitmapUtil.cacheCoverBitmap(tmpCoverPath, coverPathName);
							FILE.delete(tmpCoverPath);
						} catch (Exception e) {
							LOG.e(e);
						}
					}
				}
				bookItem.mCoverPath = coverPathName;
				break;

			// Other modes keep no cover path.
			default:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
				}
				break;
			case 12:
				// A PDF already known to PDFBooksAdapter is not added again, yet it still counts
				// as imported; bookItem stays null, so the method returns before the shelf steps.
				if (!PDFBooksAdapter.getInstance().isFileIdentityExist(szFileName)) {
					Book_PDF book_PDF = PDFBooksAdapter.getInstance().addBookToLocalBookStore(szFileName, isLocalStore);
					BookItem bookItemPdf = book_PDF.toBookItem();
					bookItemPdf.mCoverPath = book_PDF.getCoverPath();
				}
				isImport = true;
				break;

			}

			// Only case 12 leaves bookItem null; a book named "help" is not shelved and the method
			// returns false.
			if (bookItem == null || bookItem.mName.equals("help"))
				return isImport;

			// These fields are set the same way for every mode: the view mode as type, source 4,
			// the current time as read time, and the default class label for the plain shelf.
			bookItem.mType = viewMode;
			bookItem.mBookSrc = 4;
			bookItem.mReadTime = System.currentTimeMillis();
			bookItem.mClass = "\u4e66\u67b6";
			// For EPUB files the resource fields are overwritten from the property, replacing any
			// values set in case 5.
			if (bookProperty != null && localFile.isEpub()) {
				bookItem.mResourceId = bookProperty.getBookMagazineId();
				bookItem.mResourceName = bookProperty.getBookMagazineName();
				bookItem.mResourceType = bookProperty.getZYBookType();
			}
			if (isLocalStore) {
				// The parent folder name decides the shelf class. With storage dir
				// /storage/emulated/0, /storage/emulated/0/a.txt has parent 0, which matches
				// defaultDir, and goes to insertBook. /storage/emulated/0/Novels/a.txt gets class
				// Novels through localInsertBook with 3. Only the folder name is compared.
				String[] path = bookItem.mFile.split("/");
				String defaultDir = "0";
				String[] lastFile = SDCARD.getStorageDir().split("/");
				// split drops trailing empty parts, so a storage dir made only of slashes gives an
				// empty array and "0" is kept.
				if (lastFile.length > 0) {
					defaultDir = lastFile[lastFile.length - 1];
				}
				if (path.length < 2 || defaultDir.equals(path[path.length - 2])) {//不在指定目录直接添加书架
					dbAdapter.insertBook(bookItem);
				}else {
					//如果是在指定目录下，那么其路径的上一层文件夹作为单独文件夹
					bookItem.mClass = path[path.length - 2];
					dbAdapter.localInsertBook(bookItem, 3);
				}
			} else
				dbAdapter.insertBook(bookItem);
			isImport = true;
		} catch (Exception e) {
			LOG.E("LOG", "LocalTryStream tryAnalyBook Error:" + e.getMessage());
		}
		return isImport;
	}

	/**
	 * Same steps as the overload above, but the path and the flagged field come from a
	 * LocalBookItem.
	 */
	public boolean importBook(LocalBookItem localBookItem, boolean enableInsertDB, boolean isLocalStore) {
		boolean isImport = false;
		try {
			if(localBookItem == null){
				return isImport;
			}
			if (!localBookItem.flagged&&!enableInsertDB)
				return isImport;
			String szFileName = localBookItem.path;
			String coverPathName = PATH.getCoverPathName(szFileName);
			Book_Property bookProperty = LayoutCore.getFileBookProperty(szFileName);
			int viewMode = localBookItem.getViewMode();
			BookItem bookItem = null;
			// The cases, cover handling and hand-offs match the overload above; only the input
			// fields and the resource-field test after the switch differ.
			switch (viewMode) {
			case 2:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
				}
				if (bookItem.mBookID == 0 && !new File(coverPathName).exists()) {
					String tmpCoverPath = PATH.getCoverDir() + bookItem.mFile.hashCode();
					boolean ret = core.extractCover(bookItem.mFile, tmpCoverPath);
					if (ret) {
						try {
							BitmapUtil.cacheCoverBitmap(tmpCoverPath, coverPathName);
							FILE.delete(tmpCoverPath);
						} catch (Exception e) {
							LOG.e(e);
						}
					}
				}
				bookItem.mCoverPath = coverPathName;
				break;
			case 8:
			case 9:
			case 10:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
				}
				File oldCoverFile = new File(PATH.getCoverPathByOld(szFileName));
				if (oldCoverFile.exists()) {
					oldCoverFile.renameTo(new File(coverPathName));
				}
				bookItem.mCoverPath = coverPathName;
				break;
			case 24:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
					bookItem.mName = bookProperty.getBookName();
				}
				int type = -1;
				if (bookProperty != null) {
					type = bookProperty.getZYBookType();
				}
				if (bookItem.mBookID == 0 && !new File(coverPathName).exists() && type != 2) {
					String tmpCoverPath = PATH.getCoverDir() + bookItem.mFile.hashCode();
					boolean ret = core.extractCover(bookItem.mFile, tmpCoverPath);
					if (ret) {
						try {
							BitmapUtil.cacheCoverBitmap(tmpCoverPath, coverPathName);
							FILE.delete(tmpCoverPath);
						} catch (Exception e) {
							LOG.e(e);
						}
					}
				}
				bookItem.mCoverPath = coverPathName;
				break;
			case 5:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
					bookItem.mName = bookProperty.getBookName();
					int bookType = bookProperty.getZYBookType();
					switch (bookType) {
						case 1:
							bookItem.mResourceType = bookType;
							bookItem.mResourceId = bookProperty.getBookMagazineId();
							bookItem.mResourceName = bookProperty.getBookMagazineName();
							break;
						case 2:
							final int paintStyle = bookProperty.getCartoonPaintId();
							CartoonUtil.renameAndCreateBook(szFileName, bookItem.mBookID + "", paintStyle, 1, 4);
							return true;
					}
				}
				int type2 = -1;
				if (bookProperty != null) {
					type2 = bookProperty.getZYBookType();
				}
				if (bookItem.mBookID == 0 && !new File(coverPathName).exists() && type2 != 2) {
					String tmpCoverPath = PATH.getCoverDir() + bookItem.mFile.hashCode();
					boolean ret = core.extractCover(bookItem.mFile, tmpCoverPath);
					if (ret) {
						try {
							BitmapUtil.cacheCoverBitmap(tmpCoverPath, coverPathName);
							FILE.delete(tmpCoverPath);
						} catch (Exception e) {
							LOG.e(e);
						}
					}
				}
				bookItem.mCoverPath = coverPathName;
				break;

			default:
				bookItem = new BookItem(szFileName);
				if (bookProperty != null) {
					bookItem.mAuthor = bookProperty.getBookAuthor();
					bookItem.mBookID = bookProperty.getBookId();
				}
				break;
			case 12:
				if (!PDFBooksAdapter.getInstance().isFileIdentityExist(szFileName)) {
					Book_PDF book_PDF = PDFBooksAdapter.getInstance().addBookToLocalBookStore(szFileName, isLocalStore);
					BookItem bookItemPdf = book_PDF.toBookItem();
					bookItemPdf.mCoverPath = book_PDF.getCoverPath();
				}
				isImport = true;
				break;

			}

			if (bookItem == null || bookItem.mName.equals("help"))
				return isImport;

			bookItem.mType = viewMode;
			bookItem.mBookSrc = 4;
			bookItem.mReadTime = System.currentTimeMillis();
			bookItem.mClass = "\u4e66\u67b6";
			// Here the resource fields are copied when BookFile.getTypeFromPath reports type 5 for
			// the path, in place of the isEpub check used above.
			if(bookProperty != null && BookFile.getTypeFromPath(localBookItem.path) == 5){
				bookItem.mResourceId = bookProperty.getBookMagazineId();
				bookItem.mResourceName = bookProperty.getBookMagazineName();
				bookItem.mResourceType = bookProperty.getZYBookType();
			}
			if (isLocalStore) {
				String[] path = bookItem.mFile.split("/");
				String defaultDir = "0";
				String[] lastFile = SDCARD.getStorageDir().split("/");
				if (lastFile.length > 0) {
					defaultDir = lastFile[lastFile.length - 1];
				}
				// A parent folder equal to the storage dir's last segment, or a path with no
				// parent, goes to the default shelf; any other folder becomes the class.
				if (path.length < 2 || defaultDir.equals(path[path.length - 2])) {//不在指定目录直接添加书架
					dbAdapter.insertBook(bookItem);
				}else {
					//如果是在指定目录下，那么其路径的上一层文件夹作为单独文件夹
					bookItem.mClass = path[path.length - 2];
					dbAdapter.localInsertBook(bookItem, 3);
				}
			} else
				dbAdapter.insertBook(bookItem);
			isImport = true;
		} catch (Exception e) {
			// Any exception, including one from cover extraction or the database, leaves the
			// result false.
			LOG.E("LOG", "LocalTryStream tryAnalyBook Error:" + e.getMessage());
		}
		return isImport;
	}
}

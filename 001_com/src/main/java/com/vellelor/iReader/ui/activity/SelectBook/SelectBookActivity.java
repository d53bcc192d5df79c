/*
 * Shows the book selection screen built around a category fragment. When a category is picked, the
 * books bundled for that channel are copied from assets into app storage and, on first install,
 * inserted into the book database. Then message 180 is queued, handleMessage closes the screen,
 * and finish records a version string. That stored string is the same key loadInternalBooks checks
 * for a first install, so once finish has written it, that insertion branch is skipped.
 * processBooks separately applies delete ids and open or download requests for a list of records.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.BookFile;
import app.core.DataRecord;
import app.core.HttpEventListener;
import app.core.InternalBook;
import app.core.StatusBarHelper;
import app.core.VersionStore;

public class SelectBookActivity extends ActivityBase {
	
	private static final int FIRST_CODE = 1190;
	private static final int SECOND_CODE = 3150;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private SelectCategoryFragment categoryFragment;
	private long startTime;
	private HttpEventListener httpListener = new HttpEventListener() {
		@Override
		public void onHttpEvent(HttpChannel channel, int event, Object msg) {
		}
	};
	
	@Override
	public void setCurrAcvitity() {
	}
	
	private void init() {
		initFragments();
		setListeners();
	}
	
	/**
	 * Expects allBooks to be non-null. Records also present in insertBooks are dropped from
	 * allBooks (List.remove, so equals decides and only the first match goes). Delete ids are
	 * removed from the database only when BookshelfFileManager lists them among its inserted ids.
	 * Each remaining record is then opened or downloaded.
	 */
	private void processBooks(List<Integer> deleteIds, List<DataRecord> insertBooks, List<DataRecord> allBooks) {
		// 剔除不需要加入我的书架的书籍
		if (insertBooks != null && insertBooks.size() > 0) {
			for (int i = 0; i < insertBooks.size(); i++) {
				allBooks.remove(insertBooks.get(i));
			}
		}
		
		// 先删除表中数据,再重新加入新的数据
		if (deleteIds != null && deleteIds.size() > 0) {
			List<Integer> insertBookIds = BookshelfFileManager.getInstance().getInsertBookIds();
			for (int i = 0; i < deleteIds.size(); i++) {
				int bookId = deleteIds.get(i);
				if (insertBookIds != null && insertBookIds.contains(bookId)) {
					DBAdapter.getInstance().deleteBookByBookId(bookId);
				}
			}
		}
		
		for (int i = 0; i < allBooks.size(); i++) {
			DataRecord dataRecord = allBooks.get(i);
			if (2 == dataRecord.firstCount) {// 漫画
				CartoonUtil.createOrOpenBook(String.valueOf(dataRecord.bookId), 1,
						1, FILE.getNameNoPostfix(dataRecord.tag), 1, false, null);
			} else {
				// Records with an empty tag that did not take the branch above are skipped.
				if (!TextUtils.isEmpty(dataRecord.tag)) {
					// The try is per record, so a failure is logged and the loop goes on to the
					// next record.
					try {
						if (dataRecord.bookType == 1) {
							
							// bookType 1 is fetched as a chapter pack from the record's firstText
							// URL, starting at chapter 1.
							final ChapPackFeeInfo info = new ChapPackFeeInfo();
							info.bookName = dataRecord.tag;
							info.bookId = dataRecord.bookId;
							info.downloadURL = dataRecord.firstText;
							info.startIndex = 1;
							info.endIndex = -1;
							BookCatalog c = new BookCatalog();
							c.bookId = dataRecord.bookId;
							c.bookType = dataRecord.bookType;
							ReadOrderDispatcher.getInstance().downloadChapPackSilently(
									c, 5, info);
						} else {
							
							// The tag is URL-decoded to form the file name, e.g. "a%20b.epub"
							// becomes "a b.epub" under the book directory; the declared encoding
							// exception is covered by the catch.
							String path = PATH.getBookDir() + URLDecoder.decode(dataRecord.tag, "utf-8");
							// Extra parameters for the download; the resource fields are copied
							// straight from the record.
							HashMap<String, Object> map = new HashMap<>();
							map.put("getDRMAuth", false);
							map.put("bookVersion", 0);
							map.put("resourceName", dataRecord.secondText);
							map.put("resourceId", dataRecord.firstLevel);
							map.put("resourceType", dataRecord.firstCount);
							map.put("resourceVersion", dataRecord.secondLevel);
							map.put("notShowToast", true);
							Ebk3DownloadManager.getInstance().downloadBook(dataRecord.bookId,
									path, 0, "", dataRecord.firstText, map);
						}
					} catch (Exception e) {
						LOG.e(e);
					}
				}
			}
		}
	}
	
	/**
	 * commitAllowingStateLoss lets the replace go through even after state has been saved, at the
	 * cost of it possibly not being restored.
	 */
	private void commitFragment() {
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, categoryFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	private void closeActivity() {
		finish();
	}
	
	private void onSelectFinished(boolean success) {
	}
	
	/**
	 * loadInternalBooks reads this "iReader_version" value; once it is set, that method's
	 * first-install insertion no longer runs.
	 */
	@Override
	public void finish() {
		// RECORD APP VERSION
		SPHelper.getInstance().setString("iReader_version", String.valueOf(14091953));
		VersionStore.save(2, String.valueOf(14091953));
		super.finish();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean isOpen = false;
		// 180 is the message queued after a category's books are loaded.
		if(msg.what == 180) {
			isOpen = true;
			closeActivity();
		}
		return isOpen || super.handleMessage(msg);
	}
	
	@Override
	public boolean isEnableGuesture() {
		return false;
	}
	
	@Override
	public boolean isSupportStartShowAd() {
		return false;
	}
	
	/**
	 * super is not called, so back only pops a cover fragment and otherwise leaves this screen
	 * open.
	 */
	@Override
	public void onBackPressed() {
		if (getCoverFragmentManager().getTopFragment() != null) {
			getCoverFragmentManager().onBackPress();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_book);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().getDecorView().setBackgroundDrawable(null);
		// init must follow setContentView, because the fragment is placed into
		// R.id.fragment_container from that layout.
		init();
	}
	
	/**
	 * synchronized keeps two loads on this activity from interleaving. Entries are handled from
	 * last to first. A null entry ends the loop, leaving entries before it unprocessed, and any
	 * thrown error ends it through the outer catch.
	 */
	synchronized public void loadInternalBooks(int channel_code) {
		String channel = "internal_book_" + channel_code;
		List<InternalBook> internal_books;
		internal_books = Util.parseInternalBook(channel);
		final int count = internal_books == null ? 0 : internal_books.size();
		try {
			
			for (int k = count - 1; k >= 0; k--) {
				InternalBook item = internal_books.get(k);
				if (item != null) {
					String postfix = item.fileName;
					boolean isZBook = "1".equals(item.zBookFlag);
					// Entries with zBookFlag "1" are handled even without an SD card; others need
					// a card with free space or are skipped.
					if (isZBook || (SDCARD.hasSdcard() && SDCARD.hasFreeSpace())) {
						
						String path = null;
						// resourceType 4 entries use a per-book directory keyed by the numeric
						// bookId and are skipped when flagged; all others share the book
						// directory.
						if (item.resourceType == 4) {
							if (isZBook) {
								continue;
							} else {
								path = PATH.getSerializedEpubBookDir(Integer.parseInt(item.bookId));
							}
							
						} else {
							path = PATH.getBookDir();
						}
						String coverDir = PATH.getCoverDir();
						File dir = new File(path);
						if (!dir.exists()) {
							if(!dir.mkdirs()) {
								// A directory that cannot be created returns from the whole
								// method, so later entries are never processed.
								return;
							}
						}
						String file = path + postfix;
						
						BookItem bookItem = new BookItem(file);
						
						String str = item.fileName;
						// Drops the extension, e.g. "Story.txt" becomes "Story"; a name without a
						// dot makes substring throw, which the outer catch logs, ending the loop.
						str = str.substring(0, str.lastIndexOf("."));
						str = Util.getClearBookName(str);
						bookItem.mName = str;
						bookItem.mAuthor = "";
						bookItem.mCharset = "UTF-16LE";
						bookItem.mType = BookFile.getTypeFromPath(item.fileName);
						bookItem.mResourceType = item.resourceType;
						bookItem.mShelfHide = item.shelfHide == 1;
						// An empty bookId becomes 0; a non-numeric one throws into the outer
						// catch.
						bookItem.mBookID = TextUtils.isEmpty(item.bookId) ? 0 : Integer.parseInt(item.bookId);
						bookItem.mResourceId = item.resourceId;
						bookItem.mResourceName = item.resourceName;
						String cover = null;
						// Example: book id 0 gives "0".hashCode() = 48, so the cover is coverDir +
						// "48.jpg".
						if (bookItem.mType == 26) {
							//书籍id的的hashcode值
							cover = coverDir + String.valueOf(bookItem.mBookID).hashCode() + ".jpg";
						} else {
							// Other covers use the asset path's base name when isOpenTypeTwo
							// holds, otherwise the target file's base name, with ".jpg" appended.
							cover = coverDir + (CartoonUtil.isOpenTypeTwo(item.resourceType) ? FILE.getNameNoPostfix(item.assetPath) + ".jpg" : FILE.getNameNoPostfix(file) + ".jpg");
						}
						bookItem.mCoverPath = cover;
						bookItem.mBookSrc = 3;
						
						// The book asset is copied only when the target is missing, so existing
						// files stay as they are; open-type-two and type 26 entries get no file
						// here. resourceType 4 assets are unzipped, others are written unchanged.
						if (!new File(file).exists()) {
							if (!CartoonUtil.isOpenTypeTwo(item.resourceType) && bookItem.mType != 26) {
								
								InputStream is = APP.getAppContext().getAssets().open(item.assetPath);
								if (item.resourceType == 4) {
									unzipEpub(is, bookItem);
								} else {
									FILE.writeFile(is, file);
								}
								if (is != null) {
									is.close();
								}
							}
						}
						
						// Covers are copied in the same way whenever the cover file is missing.
						if (!(new File(cover).exists())) {
							
							InputStream is = APP.getAppContext().getAssets().open(item.coverAssetPath);
							FILE.writeFile(is, cover);
							if (is != null) {
								is.close();
							}
						}
						DBAdapter dba = DBAdapter.getInstance();
						int maxPostion = DBAdapter.getInstance().queryFirstOrder();
						// Insertion happens only when the last login did not succeed and finish
						// has not yet stored a version; the copying above happens either way.
						if (!Account.getInstance().isLastLoginOk() &&
								TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", ""))) {
							// 首次安装
							if (CartoonUtil.isOpenTypeTwo(item.resourceType)) {
								CartoonUtil.findOrCreateBookWithAuthor(String.valueOf(bookItem.mBookID), 1, 1,
										bookItem.mName, bookItem.mAuthor, bookItem.mBookSrc);
							} else {
								dba.insertBookFirst(bookItem, maxPostion - 1, 1);
							}
						}
					}
				} else {
					break;
				}
			}
		} catch (Throwable e) {
			// Throwable is caught, so any failure, including parse errors, stops the load with a
			// log entry instead of propagating out of the selection callback.
			LOG.e(e);
		}
	}
	
	/**
	 * Must run before setListeners, which registers on the categoryFragment created here; init
	 * keeps that order.
	 */
	public void initFragments() {
		categoryFragment = new SelectCategoryFragment();
		fragmentManager = getSupportFragmentManager();
		commitFragment();
		// When needed, a view of status-bar height in the cover color is laid over the top of the
		// window.
		if (StatusBarHelper.needStatusBarCover()) {
			View statusBarMask = new View(APP.getAppContext());
			statusBarMask.setBackgroundColor(StatusBarHelper.getStatusBarCoverColor());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, Util.getStatusBarHeight(), Gravity.TOP);
			getWindow().addContentView(statusBarMask, params);
		}
	}
	
	public void setListeners() {
		categoryFragment.setEnterNextFragmentListener(new SelectCategoryFragment.EnterNextListener() {
			@Override
			public void onCategorySelected(int channel) {
				// Loading runs synchronously inside the callback and the close message is queued
				// afterwards, so the screen closes only after copying and insertion are done.
				loadInternalBooks(channel);
				getHandler().sendEmptyMessageDelayed(180, 0);
			}
		});
	}
	
	/**
	 * Extracts each entry under the serialized-epub root, skipping names that contain "../".
	 * Directories are created. A file that already exists is left unchanged and its entry skipped.
	 * Entries whose name ends in "ix" go to the book's chapter-list path instead of their archive
	 * path. Data is copied through a 1 MiB buffer until read returns no more bytes for the entry.
	 */
	private void unzipEpub(InputStream is, BookItem bookItem) throws IOException {
		String path = PATH.getSerializedEpubRootDir();
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		ZipInputStream zipInputSteam = new ZipInputStream(is);
		ZipEntry zipEntry = null;
		int len = 0;
		byte[] buffer = new byte[1024 * 1024];
		while ((zipEntry = zipInputSteam.getNextEntry()) != null) {
			String name = zipEntry.getName();
			if (name != null && !name.contains("../")) { // 防止zip文件目录遍历漏洞
				if (zipEntry.isDirectory()) {
					File newFile = new File(path + File.separator + name);
					newFile.setReadable(true);
					newFile.setWritable(true);
					if (!newFile.exists())
						newFile.mkdir();
					continue;
				}
				String fileName = path + File.separator + name;
				if (fileName.endsWith("ix")) {
					fileName = PATH.getChapListPathName_New(bookItem.mBookID);
				}
				File newFile = new File(fileName);
				if (!newFile.exists()) {
					newFile.createNewFile();
				} else {
					continue;
				}
				newFile.setReadable(true);
				newFile.setWritable(true);
				FileOutputStream fout = new FileOutputStream(newFile);
				while ((len = zipInputSteam.read(buffer)) > 0) {
					fout.write(buffer, 0, len);
				}
				fout.close();
			}
		}
		zipInputSteam.close();
	}
}

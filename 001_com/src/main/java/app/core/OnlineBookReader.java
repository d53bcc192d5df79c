/*
 * Reads an online book chapter by chapter. When a position needs a chapter the layout core lacks,
 * a copy already cached on disk is appended. cacheChaptersFrom prefetches the following chapters,
 * first through ChapterCacheManager and the remainder through ChapDownloadManager. getChapterList
 * lazily creates a ChapterListCache, whose counters feed getChapterPvs and getChapterVs.
 * initReadPosition fills bookProperty, and caching does nothing until it is set.
 */
package app.core;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.ChapterListCache;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;

/**
 * 整书模式情况下，检测章是否存在，不存在则下载制定章
 */
public class OnlineBookReader extends BaseBook {
	public ChapterListCache chapterLoader;
	public OnlineBookReader(String bookPath) {
		super(bookPath);
	}

	private static boolean isChapCached(Book_Property pro, int chapindex) {
		if(pro == null){
			return false;
		}
		String chapPath = PATH.getChapPathName(pro.getBookId(), chapindex);
		return new File(chapPath).exists();
	}
	
	private boolean isChapMissing(int chapIndex) {
		return layoutCore.isMissingChap(chapIndex);
	}

	/**
	 * A missing book file or a chapter found neither in the file nor on disk means repair; a null
	 * book property counts as not cached.
	 */
	public static boolean needsRepair(String bookPath, int chapIndex) {
		Book_Property bookProperty = LayoutCore.getFileBookProperty(bookPath);
		if (!new File(bookPath).exists()) {
			return true;
		} else if (core.hasChap(bookPath, chapIndex)) {
			return false;
		} else if (!isChapCached(bookProperty, chapIndex)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean initReadPosition() {
		if(layoutCore == null){
			return false;
		}
		bookProperty = layoutCore.getBookProperty();
		if(bookProperty != null){
			bookItem.mAuthor = bookProperty.getBookAuthor();
			bookItem.mName = bookProperty.getBookName();
			bookItem.mBookID = bookProperty.getBookId();
			bookItem.mType = bookProperty.getBookType();
			DBAdapter.getInstance().updateBook(bookItem);
		}
		beforeInsertCover();
		layoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
		layoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
		afterInsertCover();
		beforeOpenPosition();

		String positionTemp = startPosition;
		// 回退到描述的位置
		if (positionTemp != null && (positionTemp.startsWith("|EBK3_byte_") 
				|| positionTemp.startsWith("/EBK3_c_"))) {
			// The first 64 characters of the reading summary are appended after "_text_", so a
			// 100-character summary adds only 64. A null summary leaves the position unchanged.
			String desc = bookItem.mReadSumary;
			int endIndex = 0;
			if (desc != null) {
				endIndex = desc.length();
				endIndex = endIndex > 64 ? 64 : endIndex;
				positionTemp = positionTemp + "_text_"
						+ desc.substring(0, endIndex);
			}
		}

		if (positionTemp != null && !"".equals(positionTemp)) {
			int chapIndex = core.getPositionChapIndex(positionTemp);
			// A chapter absent from the layout but present on disk is appended before
			// openPosition, so the position can resolve without a download.
			if (isChapMissing(chapIndex) && isChapCached(bookProperty, chapIndex)) {
				String path = PATH.getChapPathName(bookItem.mBookID, chapIndex);
				layoutCore.appendChap(path, 10, null);
			}
		}

		return layoutCore.openPosition(positionTemp, startMode);
	}

	@Override
	public void onScroll(float dx, float dy) {
		bookItem.mNewChapCount = 0;
		super.onScroll(dx, dy);
	}

	@Override
	public boolean isOnlineBook() {
		return bookItem != null && bookItem.mType == 10;
	}

	@Override
	public int getChapterPvs() {
		return chapterLoader == null ? 0 : chapterLoader.totalRecord;
	}

	@Override
	public int getChapterVs() {
		int vs = 0;
		if (chapterLoader != null) {
			// A positive live value wins; otherwise the cached one is used, and the result is 0
			// without a loader.
			if (chapterLoader.vsValue > 0) {
				vs = chapterLoader.vsValue;
			} else {
				vs = chapterLoader.cachedVsValue;
			}
		}
		return vs;
	}

	public boolean needsDownload(int chapIndex) {
		return isChapMissing(chapIndex) && !isChapCached(bookProperty, chapIndex);
	}

	@Override
	public void onChapterChange(final int chapIndex) {
		cacheChaptersFrom(chapIndex);
	}

	/**
	 * Covers chapters from chapIndex+1 up to mEbk3CacheChapLen of them, skipping those already
	 * laid out or on disk. The first nextCacheChapMaxNum go through ChapterCacheManager and the
	 * rest are queued to ChapDownloadManager. For example, chapIndex 5, length 10 and max 3 give a
	 * pass over 6 to 8 and queued requests for 9 to 15.
	 */
	public void cacheChaptersFrom(final int chapIndex) {
		if (bookProperty == null) {
			return;
		}
		LOG.E("LOG","try cache:" + chapIndex);
		int chapIndexTmp = chapIndex + 1;
		int count = ConfigMgr.getInstance().getReadConfig().mEbk3CacheChapLen;
		int stopIndex = chapIndexTmp + count;
		ChapDownloadManager dManager = ChapDownloadManager.getInstance();
		// 清除之前异步下载的任务
		dManager.removeWaitingTasksByBook(bookProperty.getBookId(), 1);
		// 清除之前同步下载的任务
		ChapterCacheManager.getInstance().clearPending();
		int cur = chapIndexTmp;
		ArrayList<Integer> cacheChaps = new ArrayList<Integer>();
		// 同步下载接下来的章节
		int downloadCount = ChapterCacheManager.getInstance().nextCacheChapMaxNum;
		// 处理后续自动下载状态
		ChapterCacheManager.getInstance().setBookAutoOrder(bookProperty.getBookId());
		for (; cur < chapIndexTmp + downloadCount && cur < stopIndex; cur++) {
			// 后续自动下载开关已关闭，不再进行下载
			if (!ChapterCacheManager.getInstance().getBookAutoOrder()) {
				// Breaking skips no chapters: the queued loop below continues from the same cur.
				break;
			}
			if (isChapMissing(cur)) {
				if (!isChapCached(bookProperty, cur)) {
					ChapterCacheManager.getInstance().getChapterPathOrCache(
							bookProperty.getBookId(), cur);
				}
			}
		}
		// 剩下的异步下载
		for (; cur < stopIndex; cur++) {
			if (isChapMissing(cur)) {
				if (!isChapCached(bookProperty, cur)) {
					cacheChaps.add(cur);
				}
			}
		}
		for (int i = 0; i < cacheChaps.size(); i++) {
			LOG.E("LOG","cache" + cacheChaps.get(i));
			dManager.requestChap(bookProperty.getBookId(),
					cacheChaps.get(i), 1);
		}
	}

	@Override
	public ArrayList<ChapterItem> getChapterList(boolean isCache) {
		if (bookProperty != null && bookProperty.isOnline()) {
			// The first call creates the loader and refreshes the list; later calls use
			// loadChapters with the cache flag.
			if (chapterLoader == null) {
				chapterLoader = new ChapterListCache(bookItem);
				return chapterLoader.refreshChapters();
			}
			return chapterLoader.loadChapters(isCache);
		}
		return super.getChapterList(isCache);
	}
	
	@Override
	public int getDefaultBookType() {
		return 10;
	}

	@Override
	public JNIAdItem[] loadChapterFooterAdItem(int catIndex) {
		JNIAdItem[] adsItems = new JNIAdItem[0];
		return adsItems;
	}
}

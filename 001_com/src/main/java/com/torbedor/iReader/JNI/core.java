/*
 * Wraps one native reading-engine instance, which Init creates when the object is constructed;
 * afterwards the instance is reached through the long handle mPtr. Most public instance methods
 * are thin forwarders: they may first run coreAssertMainThread, then call a private native
 * overload with the same or a related name, passing mPtr first and the caller's arguments
 * unchanged. Results come back as return values or through fresh Java objects (RectF, ZLError,
 * JNIComicsFrameInfo) that the native side fills. close releases the handle and zeroes it, and the
 * synchronized methods share the instance lock with close. Static natives need only the loaded
 * library, not an instance.
 */
package com.torbedor.iReader.JNI;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Looper;

import com.torbedor.iReader.JNI.engine.JNIComicsFrameInfo;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.JNISnapshootCallback;
import com.torbedor.iReader.JNI.engine.JNITwsContent;
import com.torbedor.iReader.JNI.engine.RenderLayoutParam;
import com.torbedor.iReader.JNI.engine.ResDownloader;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.reflect.CoreConfiger;
import com.torbedor.iReader.JNI.tuya.JNISnapshootPosMergeCallback;
import com.torbedor.iReader.JNI.tuya.JNITuyaDataLoader;
import com.torbedor.iReader.JNI.tuya.JNITuyaPainter;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIAdItemCallback;
import com.torbedor.iReader.JNI.ui.JNICatalogProgress;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNISearchCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;

import java.io.IOException;
import java.io.InputStream;

public class core {

	/**
	 * Three consecutive int codes, 0 to 2. They are plain ints, so they pass to native int
	 * parameters such as a mode argument without any conversion.
	 */
	public static final int MODE_CONVERT_NONE =0;
	public static final int MODE_CONVERT_JIAN2FAN =1;
	public static final int MODE_CONVERT_FAN2JIAN =2;
	
	/**
	 * Codes 0 to 2 of the same plain-int kind. getTTSContent takes its mode as an int, which these
	 * values fit directly.
	 */
	public static final int TTS_NOMAL =0;
	public static final int TTS_ONE_CATALOG =1;
	public static final int TTS_ONE_CATALOG_SKIP_EMPTY_CATALOG =2;
	
	/**
	 * Six consecutive codes from 0 to 5, in the order the names list them. This class only
	 * declares them and does no area division itself.
	 */
	public static final int AREA_TYPE_TWO_LR =0;
	public static final int AREA_TYPE_TWO_TB =1;
	public static final int AREA_TYPE_FOUR =2;
	public static final int AREA_TYPE_NINE =3;
	public static final int AREA_TYPE_TWELVE =4;
	public static final int AREA_TYPE_SIXTEEN =5;
	
	/**
	 * A fixed index of 100000. A real chapter index equal to this value cannot be told apart from
	 * it by value alone.
	 */
	public static final int CHAPTER_INDEX_DETAIL_PAGE =100000;
	
	public static final int CATALOG_INDEX_COVER =-1;
	public static final int CATALOG_INDEX_COPYRIGHT =-1;
	
	/**
	 * The values 1, 2 and 4 are separate bits, so OR-ing any of them together gives a distinct
	 * result, and each one can be tested back with &.
	 */
	public static final int HIGH_EXT_TYPE_FONT_I =1;
	public static final int HIGH_EXT_TYPE_FONT_WEIGHT =2;
	public static final int HIGH_EXT_TYPE_FONT_COLOR =4;

	/**
	 * Runs once, when the class is first initialized and before any native method here can be
	 * bound.
	 */
	static
	{	
		// If the library cannot be found, this throws UnsatisfiedLinkError and class
		// initialization fails. Later uses of core then fail with NoClassDefFoundError instead of
		// reaching any native method.
		System.loadLibrary("UiControl"); 
	}

	/**
	 * Holds the result of the first getBookInfo call that returned non-null. Nothing clears it, so
	 * it is kept after close and after another openBook call on this object.
	 */
	private BookInfo mBookInfo;
	public RenderLayoutParam renderLayoutParam;
	/**
	 * Handle returned by Init. Zero means there is no native instance, either because Init has not
	 * yet returned or because close has run. The wrappers pass it to the natives unchanged, so
	 * after close they hand over 0.
	 */
	private long mPtr;

	/**
	 * coreAssertMainThread runs while mPtr still has its default of 0. With isDebugAble returning
	 * false, the constructor therefore throws IllegalArgumentException on any thread other than
	 * the main one.
	 */
	public core(JNIHandler msgEventHandler) {
		coreAssertMainThread();
		// The handler goes only to Init. No Java field keeps it, and the returned handle becomes
		// the key for every later wrapper call.
		mPtr = Init(msgEventHandler);
	}

	/**
	 * Asks the native side to build the table and accepts a null array without error, so a failed
	 * build raises no exception here.
	 */
	public static void compileJianFanTable() {
		String[] table = nativeCompileJianFanTable();
		if (table != null) {
			for (int i = 0; i < table.length; i++) {
				String item = table[i];
			}
		}
	}

	/**
	 * Returns an empty string instead of throwing for any failure. That includes a null name,
	 * where getBytes throws NullPointerException, and an encoding error; the stack trace is
	 * printed first.
	 */
	public static String getPinYinStr(String name) {
		try {
			// GBK turns each common CJK character into 2 bytes and each ASCII character into 1.
			// For example, two CJK characters give a 4-byte array and "ab" gives 2, and that count
			// is passed as len.
			byte[] bytes = name.getBytes("GBK");
			return getFirstLetter(bytes, bytes.length);
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Private helper that resolves configEdition on CoreConfiger by name and calls it with a null
	 * target. Method.invoke accepts a null target only for a static method.
	 */
	private static void initEdition() {
		try {
			// A missing method raises NoSuchMethodException, and an exception thrown inside
			// configEdition arrives wrapped in InvocationTargetException. Both are printed and
			// swallowed, so the caller never learns that the call failed.
			CoreConfiger.class.getMethod("configEdition").invoke(null);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends the whole catalog in one native call. The names, positions and
	 * chapterIndex2CatalogIndex arrays are forwarded as given, so nothing in Java checks their
	 * lengths against chapCount or against each other.
	 */
	public void addCatalogData(int bookId, int chapCount, String[] names, int[] positions, int[] chapterIndex2CatalogIndex) {
		coreAssertMainThread();
		addCatalogData(mPtr, bookId, chapCount, names, positions, chapterIndex2CatalogIndex);
	}

	/**
	 * Adds a single catalog entry. addCatalogStart, addCatalogItem and addCatalogOver each forward
	 * separately, and no Java state tracks or enforces the order in which they are called.
	 */
	public void addCatalogItem(String name, int index, int pageIndex, int level, boolean canRead) {
		coreAssertMainThread();
		addCatalogItem(mPtr, name, index, pageIndex, level, canRead);
	}

	public void addCatalogOver() {
		coreAssertMainThread();
		addCatalogOver(mPtr);
	}

	public void addCatalogStart(int bookId, int chapCount) {
		coreAssertMainThread();
		addCatalogStart(mPtr, bookId, chapCount);
	}

	/**
	 * color and alpha travel as strings with no parsing or range check in Java, so a malformed
	 * value reaches the native side unchanged.
	 */
	public void addHighlightItem(long id, int type, String color, String alpha) {
		coreAssertMainThread();
		addHighlightItem(mPtr, id, type, color, alpha);
	}

	/**
	 * Takes addHighlightItem's arguments plus extType and value, all forwarded untouched.
	 */
	public void addHighlightItemExt(long id, int type, String color, String alpha, int extType, int value) {
		coreAssertMainThread();
		addHighlightItemExt(mPtr, id, type, color, alpha, extType, value);
	}

	/**
	 * The snapshot request methods skip coreAssertMainThread, so any thread can call them. The
	 * three variants differ only in how the page is named (a position string, a page index or a
	 * percent); each carries the caller's requestId.
	 */
	public void addSnapshootRequest(long requestId, String position) {
		addSnapshootRequest(mPtr, requestId, position);
	}

	public void addSnapshootRequestWithPageIndex(long requestId, int pageIndex) {
		addSnapshootRequestWithPageIndex(mPtr, requestId, pageIndex);
	}

	public void addSnapshootRequestWithPercent(long requestId, float percent) {
		addSnapshootRequestWithPercent(mPtr, requestId, percent);
	}

	/**
	 * Like addSnapshootRequest, but also forwards picPosition. There is no main-thread check.
	 */
	public void addSnapshootTuyaRequest(long requestId, String position, String picPosition) {
		addSnapshootTuyaRequest(mPtr, requestId, position, picPosition);
	}

	/**
	 * Returns the native boolean directly. x and y are ints, len is a float and isEnd is passed as
	 * given; there is no thread check.
	 */
	public boolean addTuyaPoint(int method, int x, int y, float len, boolean isEnd) {
		return addTuyaPoint(mPtr, method, x, y, len, isEnd);
	}

	/**
	 * The caller's ZLError object goes to the native call along with the path. Success is reported
	 * separately through the boolean return.
	 */
	public boolean appendChap(String path, ZLError error) {
		coreAssertMainThread();
		return appendChap(mPtr, path, error);
	}

	/**
	 * Forwards only the file name and returns the native boolean. Unlike appendChap, this method
	 * has no error object.
	 */
	public boolean appendEpub(String fileName) {
		coreAssertMainThread();
		return appendEpub(mPtr, fileName);
	}

	/**
	 * Has no main-thread check. It pairs with requestMergeSnapshootPosition, which also has none.
	 */
	public void cancelMergeSnapshootPosition() {
		cancelMergeSnapshootPosition(mPtr);
	}

	/**
	 * Not synchronized, so it does not wait for the instance lock that a running openBook holds.
	 * That lets it run while an open is still in progress on another thread.
	 */
	public void cancelOpen() {
		coreAssertMainThread();
		cancelOpen(mPtr);
	}

	public void clearCatalogList() {
		coreAssertMainThread();
		clearCatalogList(mPtr);
	}

	public void clearHighlightItems() {
		coreAssertMainThread();
		clearHighlightItems(mPtr);
	}

	public void clearSnapshootRequest() {
		clearSnapshootRequest(mPtr);
	}

	/**
	 * Synchronized, so it waits for any running synchronized method on this object, such as
	 * openBook or onGotoPosition, before releasing the instance.
	 */
	public synchronized void close() {
		// A second close sees 0 here and returns before the thread check, so repeated closes do
		// nothing from any thread.
		if (mPtr == 0L) {
			return;
		}
		// mPtr is non-zero at this point, so with isDebugAble returning false the check passes on
		// every thread.
		coreAssertMainThread();
		// Must receive the live handle. If mPtr were zeroed first, the native close would get 0
		// and the instance would stay open.
		close(mPtr);
		// From here on, wrappers pass 0 to native, and isBookOpened and getNativePtr see a closed
		// object.
		mPtr = 0L;
	}

	public int convertEBK3ChapIndexToNormeZa(int oldIndex) {
		coreAssertMainThread();
		return convertEBK3ChapIndexToNormeZa(mPtr, oldIndex);
	}

	public String convertEBK3PosToNormeZa(String oldPos) {
		coreAssertMainThread();
		return convertEBK3PosToNormeZa(mPtr, oldPos);
	}

	/**
	 * Has no thread check. mode is forwarded as given and the native string is returned unchanged.
	 */
	public String convertPosition(String pos, int mode) {
		return convertPosition(mPtr, pos, mode);
	}

	/**
	 * Throws only when both hold: isDebugAble() returns true or mPtr is 0, and the calling thread
	 * is not the main looper's thread.
	 */
	public void coreAssertMainThread(){
		// With isDebugAble false as written here, the main thread never throws, a background
		// thread with a live handle passes, and a background thread before Init or after close
		// throws. Looper.myLooper() is null on a thread without a looper, and null never equals
		// the main looper, so such a thread counts as off-main. A subclass that overrides
		// isDebugAble to return true makes every asserted call main-thread only.
		if ((isDebugAble() || mPtr == 0L) && Looper.myLooper()!=Looper.getMainLooper()) {
			throw new IllegalArgumentException("You must call this method on the main thread");
		}
	}

	/**
	 * result is passed to native as an argument object rather than returned, and idList is
	 * forwarded as given.
	 */
	public void createHighlight(long id, int type, int color, int[] idList, MarkResult result) {
		coreAssertMainThread();
		createHighlight(mPtr, id, type, color, idList, result);
	}

	/**
	 * Adds desc and href to createHighlight's arguments and calls a separate native. All values
	 * are forwarded unchanged.
	 */
	public void createHighlightNew(long id, int type, int color, int[] idList, String desc, String href, MarkResult result) {
		coreAssertMainThread();
		createHighlightNew(mPtr, id, type, color, idList, desc, href, result);
	}

	/**
	 * This and createPositionByChapter have no thread check, unlike most position getters. The
	 * static createPosition builds a position without any instance.
	 */
	public String createPositionByCatalog(int catalogIndex, boolean includeTail) {
		return createPositionByCatalog(mPtr, catalogIndex, includeTail);
	}

	public String createPositionByChapter(int chapterIndex, boolean includeTail) {
		return createPositionByChapter(mPtr, chapterIndex, includeTail);
	}

	/**
	 * The stream is returned to the caller, who should close it when done.
	 */
	public InputStream createResStream(String name) throws IOException {
		coreAssertMainThread();
		InputStream stream = createResStream(mPtr, name);
		// A null from native becomes an IOException naming the resource, so this method never
		// returns null.
		if (stream == null) {
			throw new IOException("open res file:" + name);
		}
		return stream;
	}

	/**
	 * Supplies mPtr to the public native overload of the same name. Like dejian_mistaketouch, it
	 * has no thread check.
	 */
	public void dejian_3dturnpage(boolean enable) {
		dejian_3dturnpage(mPtr, enable);
	}

	public void dejian_mistaketouch(boolean enable) {
		dejian_mistaketouch(mPtr, enable);
	}

	public void deleteHighlightItem(long id, int type) {
		coreAssertMainThread();
		deleteHighlightItem(mPtr, id, type);
	}

	public void deleteHighlightItemByType(int type) {
		coreAssertMainThread();
		deleteHighlightItemByType(mPtr, type);
	}

	/**
	 * Returns the native long array exactly as it comes back; no copy or filtering happens in
	 * Java.
	 */
	public long[] deleteHighlightOverlap(int type) {
		coreAssertMainThread();
		return deleteHighlightOverlap(mPtr, type);
	}

	/**
	 * The tuya methods in this class skip the main-thread check, so they can be called from any
	 * thread.
	 */
	public void deleteTuya(String id) {
		deleteTuya(mPtr, id);
	}

	/**
	 * The native call returns a boolean, but this void wrapper does not pass it on.
	 */
	public void dirtyAllImages() {
		coreAssertMainThread();
		dirtyAllImages(mPtr);
	}

	public void editHighlightItem(long id, int type, int length) {
		coreAssertMainThread();
		editHighlightItem(mPtr, id, type, length);
	}

	/**
	 * Calls a static native that takes no handle. Its effect is therefore not tied to this
	 * object's mPtr, even though the main-thread check runs first.
	 */
	public void enableDeJian() {
		coreAssertMainThread();
		enableDeJianEdition();
	}

	public void enterSearchHighlight(String text) {
		coreAssertMainThread();
		enterSearchHighlight(mPtr, text);
	}

	/**
	 * Allocates a fresh Region and RectF on each call and hands native only the region, not the
	 * vector path. Like the other tuya methods, it has no main-thread check.
	 */
	public boolean eraseTuyaPoint(Path path) {
		Region region = new Region();
		RectF bounds = new RectF();
		// The bounds are measured first because the clip region below is built from them.
		path.computeBounds(bounds, true);
		// Region.setPath needs a clip region, so the path's own bounds are used as the clip. The
		// bounds are rounded outward. For example, bounds of left 10.7 and right 50.9 give a clip
		// of 10..51, so the clip covers every pixel the path touches. An empty path gives empty
		// bounds and therefore an empty region.
		region.setPath(path, new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
				(int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
		// The boolean the native side returns is handed back unchanged.
		return eraseTuyaPoint(mPtr, region);
	}

	public void exitSearch() {
		coreAssertMainThread();
		exitSearch(mPtr);
	}

	public void exitSearchHighlight() {
		coreAssertMainThread();
		exitSearchHighlight(mPtr);
	}

	/**
	 * This and extractHtmlContentAboveNew take identical arguments and call two separate natives.
	 * Switching between them changes which native path runs, not what the caller passes.
	 */
	public String extractHtmlContentAbove(JNIHtmlItem item, float destPage) {
		coreAssertMainThread();
		return extractHtmlContentAbove(mPtr, item, destPage);
	}

	public String extractHtmlContentAboveNew(JNIHtmlItem item, float destPage) {
		coreAssertMainThread();
		return extractHtmlContentAboveNew(mPtr, item, destPage);
	}

	public long[] findHighlightInCurtPage(int type) {
		coreAssertMainThread();
		return findHighlightInCurtPage(mPtr, type);
	}

	/**
	 * Uses the shared native getPosition with isReal false and isMin true. getPosition() passes
	 * false, false and getRealPosition() passes true, false, so these three wrappers differ only
	 * in those two flags.
	 */
	public String getAdPatchTargetStartPosition() {
		coreAssertMainThread();
		return getPosition(mPtr, false, true);
	}

	/**
	 * Has no thread check and no lock. The first non-null native result is kept, and later calls
	 * return that same object without asking native again.
	 */
	public BookInfo getBookInfo() {
		// A null native result is not stored, so the next call asks native again.
		if (mBookInfo == null) {
			mBookInfo = getBookInfo(mPtr);
		}
		return mBookInfo;
	}

	public int getBookPageCount() {
		coreAssertMainThread();
		return getBookPageCount(mPtr);
	}

	public int getBookSize() {
		coreAssertMainThread();
		return getBookSize(mPtr);
	}

	/**
	 * This and getCatalogCount skip the main-thread check, so any thread can read catalog
	 * mappings.
	 */
	public int getCatalogChapterIndex(int catalogIndex) {
		return getCatalogChapterIndex(mPtr, catalogIndex);
	}

	public int getCatalogCount() {
		return getCatalogCount(mPtr);
	}

	public int getCatalogFileSize(int catalogIndex) {
		coreAssertMainThread();
		return getCatalogFileSize(mPtr, catalogIndex);
	}

	public int getCatalogIndexCur() {
		coreAssertMainThread();
		return getCatalogIndexCur(mPtr);
	}

	/**
	 * The native result is typed only as Object, so callers must cast it themselves.
	 */
	public Object getCatalogItemByPageIndex(int pageIndex) {
		coreAssertMainThread();
		return getCatalogItemByPageIndex(mPtr, pageIndex);
	}

	/**
	 * The public name is spelled differently from the native getCatalogItemByPosition it calls.
	 * Here the position is an int, unlike the String positions used elsewhere in this class.
	 */
	public Object getCatalogItemByPositon(int position) {
		coreAssertMainThread();
		return getCatalogItemByPosition(mPtr, position);
	}

	public Object getCatalogItemCur() {
		coreAssertMainThread();
		return getCatalogItemCur(mPtr);
	}

	public int getChapIndexCur() {
		coreAssertMainThread();
		return getChapIndexCur(mPtr);
	}

	public int getChapSubPageIndexCur() {
		coreAssertMainThread();
		return getChapSubPageIndexCur(mPtr);
	}

	public int getChapterCatalogIndex(int chapIndex) {
		return getChapterCatalogIndex(mPtr, chapIndex);
	}

	public String getChapterNameByPageIndex(int pageIndex) {
		coreAssertMainThread();
		return getChapterNameByPageIndex(mPtr, pageIndex);
	}

	public String getChapterNameByPercent(float percent) {
		coreAssertMainThread();
		return getChapterNameByPercent(mPtr, percent);
	}

	public String getChapterNameByPosition(String position) {
		coreAssertMainThread();
		return getChapterNameByPosition(mPtr, position);
	}

	public String getChapterNameCur() {
		coreAssertMainThread();
		return getChapterNameCur(mPtr);
	}

	public String getChapterParasContent(int chapterIndex) {
		coreAssertMainThread();
		return getChapterParasContent(mPtr, chapterIndex);
	}

	/**
	 * Synchronized, like the other chapter-patch queries below, so on one object it cannot
	 * interleave with close, openBook or the go-to methods.
	 */
	public synchronized int getChapterPatchItemStartOffset() {
		coreAssertMainThread();
		return getChapterPatchItemStartOffset(mPtr);
	}

	public int getChapterVersionId(int chapIndex) {
		coreAssertMainThread();
		return getChapterVersionId(mPtr, chapIndex);
	}

	public int getChapterWordCount(int chapIndex) {
		coreAssertMainThread();
		return getChapterWordCount(mPtr, chapIndex);
	}

	/**
	 * Allocates an empty JNIComicsFrameInfo for native to fill. A non-null result is therefore
	 * always an object for which native reported true.
	 */
	public JNIComicsFrameInfo getComicsFramesInfo(int pageIndex) {
		coreAssertMainThread();
		JNIComicsFrameInfo info = new JNIComicsFrameInfo();
		// When native returns false, the partly or wholly unfilled info object is dropped and the
		// caller gets null.
		return !getComicsFramesInfo(mPtr, pageIndex, info) ? null : info;
	}

	public String getContentPositionInChapter(String position, String keyword, boolean isReverse, ZLError error) {
		coreAssertMainThread();
		return getContentPositionInChapter(mPtr, position, keyword, isReverse, error);
	}

	public String[] getContentStartEndPositionInChapter(String position, String keyword, boolean isReverse, ZLError error) {
		coreAssertMainThread();
		return getContentStartEndPositionInChapter(mPtr, position, keyword, isReverse, error);
	}

	/**
	 * The hash comes from native code working through this instance, so it is not String.hashCode
	 * and can differ from it for the same text.
	 */
	public int getContentStrHash(String content) {
		coreAssertMainThread();
		return getContentStrHash(mPtr, content);
	}

	/**
	 * Has no thread check, like the other pointer-only getters that skip coreAssertMainThread.
	 */
	public int[] getCurrentPageParagraphIDs() {
		return getCurrentPageParagraphIDs(mPtr);
	}

	public String getGraphKeywordContent(long graphKeywordId) {
		coreAssertMainThread();
		return getGraphKeywordContent(mPtr, graphKeywordId);
	}

	/**
	 * id is an int here but is widened to long for the native call. Highlight ids outside int
	 * range, which addHighlightItem accepts as long, cannot be passed through this method or
	 * getHighlightContentContainLineBreak.
	 */
	public String getHighlightContent(int id, int type) {
		coreAssertMainThread();
		return getHighlightContent(mPtr, id, type);
	}

	public String getHighlightContentByPos(String startPos, String endPos) {
		coreAssertMainThread();
		return getHighlightContentByPos(mPtr, startPos, endPos);
	}

	public String getHighlightContentContainLineBreak(int id, int type) {
		coreAssertMainThread();
		return getHighlightContentContainLineBreak(mPtr, id, type);
	}

	/**
	 * Here the native method itself takes an int id, so no widening takes place.
	 */
	public String[] getHighlightContextContent(int id) {
		coreAssertMainThread();
		return getHighlightContextContent(mPtr, id);
	}

	public float getHighlightEndPercentInChapter() {
		coreAssertMainThread();
		return getHighlightEndPercentInChapter(mPtr);
	}

	public int getHighlightParagraphChapterIndex() {
		coreAssertMainThread();
		return getHighlightParagraphChapterIndex(mPtr);
	}

	public int getHighlightParagraphID() {
		coreAssertMainThread();
		return getHighlightParagraphID(mPtr);
	}

	public int getHighlightParagraphSrcOff() {
		coreAssertMainThread();
		return getHighlightParagraphSrcOff(mPtr);
	}

	public String getHighlightPosition(boolean isStart) {
		coreAssertMainThread();
		return getHighlightPosition(mPtr, isStart);
	}

	/**
	 * Always returns a new RectF, never null.
	 */
	public RectF getHighlightRectF(long id, int type) {
		coreAssertMainThread();
		RectF rect = new RectF();
		// If native leaves the rect untouched, the caller gets the RectF default of all four sides
		// at 0.
		getHighlightRectF(mPtr, id, type, rect);
		return rect;
	}

	public float getHighlightStartPercentInChapter() {
		coreAssertMainThread();
		return getHighlightStartPercentInChapter(mPtr);
	}

	public String[] getHtmlFeeContentsPageCur() {
		coreAssertMainThread();
		return getHtmlFeeContentsPageCur(mPtr);
	}

	public int getLanguageMode() {
		coreAssertMainThread();
		return getLanguageMode(mPtr);
	}

	public synchronized int getLashAdTypeCur() {
		coreAssertMainThread();
		return getLashAdTypeCur(mPtr);
	}

	/**
	 * Creates a new ZLError for each call and lets native fill it. The object is not cached, so
	 * two calls give two independent objects.
	 */
	public ZLError getLastError() {
		coreAssertMainThread();
		ZLError error = new ZLError();
		getLastError(mPtr, error);
		return error;
	}

	/**
	 * Wraps the public native overload with mPtr and has no thread check.
	 */
	public RectF[] getLineRectBewteen(String startPos, String endPos) {
		return getLineRectBewteen(mPtr, startPos, endPos);
	}

	/**
	 * Exposes the raw handle, which reads 0 after close. A copy taken earlier keeps the old number
	 * after close.
	 */
	public long getNativePtr() {
		return mPtr;
	}

	/**
	 * Has no thread check, but getNextChapterPosition just below does. The same split applies to
	 * getPrevChapterIndex and getPrevChapterPosition.
	 */
	public int getNextChapterIndex(int chapIndex, boolean ignoreMissingChap) {
		return getNextChapterIndex(mPtr, chapIndex, ignoreMissingChap);
	}

	public String getNextChapterPosition(int chapIndex, boolean ignoreMissingChap) {
		coreAssertMainThread();
		return getNextChapterPosition(mPtr, chapIndex, ignoreMissingChap);
	}

	/**
	 * Same pattern as getLastError, but it calls the getOpenError native.
	 */
	public ZLError getOpenError() {
		coreAssertMainThread();
		ZLError error = new ZLError();
		getOpenError(mPtr, error);
		return error;
	}

	public JNICatalogProgress getPageEndCatalogProgress() {
		coreAssertMainThread();
		return getPageEndCatalogProgress(mPtr);
	}

	public float getPageEndPercentInBook() {
		coreAssertMainThread();
		return getPageEndPercentInBook(mPtr);
	}

	public int getPageIndexCur() {
		coreAssertMainThread();
		return getPageIndexCur(mPtr);
	}

	public int getPageMaxChapterIndex() {
		coreAssertMainThread();
		return getPageMaxChapterIndex(mPtr);
	}

	public float getPageMaxPercentInChapter() {
		coreAssertMainThread();
		return getPageMaxPercentInChapter(mPtr);
	}

	public String getPageMaxPosition() {
		coreAssertMainThread();
		return getPageMaxPosition(mPtr);
	}

	public int getPageMinChapterIndex() {
		coreAssertMainThread();
		return getPageMinChapterIndex(mPtr);
	}

	public float getPageMinPercentInChapter() {
		coreAssertMainThread();
		return getPageMinPercentInChapter(mPtr);
	}

	public String getPageMinPosition() {
		coreAssertMainThread();
		return getPageMinPosition(mPtr);
	}

	public JNICatalogProgress getPageStartCatalogProgress() {
		coreAssertMainThread();
		return getPageStartCatalogProgress(mPtr);
	}

	public RectF[] getPageStartEndLineRect() {
		coreAssertMainThread();
		return getPageStartEndLineRect(mPtr);
	}

	public float getPageStartPercentInBook() {
		coreAssertMainThread();
		return getPageStartPercentInBook(mPtr);
	}

	public int getPageTailCharIndexInPosition(String pos1, String pos2) {
		coreAssertMainThread();
		return getPageTailCharIndexInPosition(mPtr, pos1, pos2);
	}

	public String getParagraphContent(int paragraphIndex) {
		coreAssertMainThread();
		return getParagraphContent(mPtr, paragraphIndex);
	}

	public String getParagraphPosition(int paragraphIndex, boolean includeTail) {
		coreAssertMainThread();
		return getParagraphPosition(mPtr, paragraphIndex, includeTail);
	}

	public float getPercentByPosition(String position) {
		coreAssertMainThread();
		return getPercentByPosition(mPtr, position);
	}

	/**
	 * Both flags are false. See getAdPatchTargetStartPosition for the other combinations used with
	 * the same native.
	 */
	public String getPosition() {
		coreAssertMainThread();
		return getPosition(mPtr, false, false);
	}

	/**
	 * This and getPositionChapterIndex resolve a position through this instance with no thread
	 * check. The static getPositionChapIndex and getPositionChapIndexContainNegative work without
	 * an instance.
	 */
	public int getPositionCatalogIndex(String position) {
		return getPositionCatalogIndex(mPtr, position);
	}

	public int getPositionChapterIndex(String position) {
		return getPositionChapterIndex(mPtr, position);
	}

	public String getPositionContent() {
		coreAssertMainThread();
		return getPositionContent(mPtr);
	}

	public float getPositionPercent() {
		coreAssertMainThread();
		return getPositionPercent(mPtr);
	}

	public int getPrevChapterIndex(int chapIndex, boolean ignoreMissingChap) {
		return getPrevChapterIndex(mPtr, chapIndex, ignoreMissingChap);
	}

	public String getPrevChapterPosition(int chapIndex, boolean ignoreMissingChap) {
		coreAssertMainThread();
		return getPrevChapterPosition(mPtr, chapIndex, ignoreMissingChap);
	}

	public String getRealPosition() {
		coreAssertMainThread();
		return getPosition(mPtr, true, false);
	}

	public RectF getSelectRectF() {
		coreAssertMainThread();
		RectF rect = new RectF();
		getSelectRectF(mPtr, rect);
		return rect;
	}

	/**
	 * Full-argument overload that calls getTTSContent2. The two-argument overload near the end
	 * calls getTTSContentByPos instead, so the two overloads reach different natives rather than
	 * one filling in defaults for the other.
	 */
	public JNIPositionContent[] getTTSContent(String position, int mode, int maxChars, int minChars, boolean includeTail, ZLError error) {
		coreAssertMainThread();
		return getTTSContent2(mPtr, position, mode, maxChars, minChars, includeTail, error);
	}

	/**
	 * Synchronized, so a TWS read on one object cannot overlap close or the go-to methods.
	 */
	public synchronized JNITwsContent[] getTWSContent(String position, int mode, int length, ZLError error) {
		coreAssertMainThread();
		return getTWSContent2(mPtr, position, mode, length, error);
	}

	public long getTokenExpireTime(int limit) {
		coreAssertMainThread();
		return getTokenExpireTime(mPtr, limit);
	}

	public String[] getUnSupportFonts() {
		coreAssertMainThread();
		return getUnSupportFonts(mPtr);
	}

	/**
	 * This query and the has* navigation checks below add nothing in Java beyond the thread check;
	 * each returns the native boolean for the current state.
	 */
	public boolean hasCatalogChapter(int chapterIndex) {
		coreAssertMainThread();
		return hasCatalogChapter(mPtr, chapterIndex);
	}

	public boolean hasNextChap() {
		coreAssertMainThread();
		return hasNextChap(mPtr);
	}

	public boolean hasNextPage() {
		coreAssertMainThread();
		return hasNextPage(mPtr);
	}

	public boolean hasNextPageThisChap() {
		coreAssertMainThread();
		return hasNextPageThisChap(mPtr);
	}

	public boolean hasPrevChap() {
		coreAssertMainThread();
		return hasPrevChap(mPtr);
	}

	public boolean hasPrevPage() {
		coreAssertMainThread();
		return hasPrevPage(mPtr);
	}

	public boolean hasPrevPageThisChap() {
		coreAssertMainThread();
		return hasPrevPageThisChap(mPtr);
	}

	/**
	 * Returns the native boolean unchanged. paragraphIndex is not checked against the paragraph
	 * range in Java.
	 */
	public boolean highlightParagraph(int paragraphIndex) {
		coreAssertMainThread();
		return highlightParagraph(mPtr, paragraphIndex);
	}

	public void insertCover(int chapterIndex, String path) {
		coreAssertMainThread();
		insertCover(mPtr, chapterIndex, path);
	}

	/**
	 * Returns whether the native insert reported success. JNIAdItem is passed as given.
	 */
	public boolean insertDetailPage(int catalogIndex, JNIAdItem item) {
		coreAssertMainThread();
		return insertDetailPage(mPtr, catalogIndex, item);
	}

	/**
	 * The public name differs from the native insertEpubDownloadTip it calls.
	 */
	public void insertEpubDownload(String title, String path) {
		coreAssertMainThread();
		insertEpubDownloadTip(mPtr, title, path);
	}

	public void insertReadLastPage(int catalogIndex, String titleName, String adId) {
		coreAssertMainThread();
		insertReadLastPage(mPtr, catalogIndex, titleName, adId);
	}

	public synchronized void insertRecomend(String desc, int fileId, int fileSize) {
		coreAssertMainThread();
		insertRecomend(mPtr, desc, fileId, fileSize);
	}

	/**
	 * Synchronized. buf, offset and size are forwarded with no Java bounds check, so any range
	 * error is left to native.
	 */
	public synchronized void insertTempChapter(String buf, int offset, int size) {
		coreAssertMainThread();
		insertTempChapter(mPtr, buf, offset, size);
	}

	public void insertTxtSummary(String desc) {
		coreAssertMainThread();
		insertTxtSummary(mPtr, desc);
	}

	/**
	 * Has no thread check and no lock. It calls the native getBookOpened directly, and after close
	 * that call gets a handle of 0.
	 */
	public boolean isBookOpened() {
		return getBookOpened(mPtr);
	}

	public synchronized boolean isChapTailPageCur() {
		coreAssertMainThread();
		return isChapTailPageCur(mPtr);
	}

	public synchronized boolean isChapterLastPageCur(boolean positionLineEnd) {
		coreAssertMainThread();
		return isChapterLastPageCur(mPtr, positionLineEnd);
	}

	public synchronized boolean isContainChapterPatchCur() {
		coreAssertMainThread();
		return isContainChapterPatchCur(mPtr);
	}

	public boolean isContainFeeHtmlCur() {
		coreAssertMainThread();
		return isContainFeeHtmlCur(mPtr);
	}

	/**
	 * Calls the native getDividePageFinished, whose name differs from this wrapper's.
	 */
	public boolean isDividePageFinished() {
		coreAssertMainThread();
		return getDividePageFinished(mPtr);
	}

	public boolean isHighlightOverlap(int type) {
		coreAssertMainThread();
		return isHighlightOverlap(mPtr, type);
	}

	public synchronized boolean isHtmlFeePageCur() {
		coreAssertMainThread();
		return isHtmlFeePageCur(mPtr);
	}

	public boolean isInSearchHighlight() {
		coreAssertMainThread();
		return isInSearchHighlight(mPtr);
	}

	/**
	 * Has no thread check, unlike most catalog queries that take an index.
	 */
	public boolean isMissingChap(int catalogIndex) {
		return isMissingChap(mPtr, catalogIndex);
	}

	public synchronized boolean isOnlyContainChapterPatch(int chapIndex) {
		coreAssertMainThread();
		return isOnlyContainChapterPatch(mPtr, chapIndex);
	}

	public synchronized boolean isOnlyContainChapterPatchCur() {
		coreAssertMainThread();
		return isOnlyContainChapterPatchCur(mPtr);
	}

	public boolean isPatchPage(int pageIndex) {
		coreAssertMainThread();
		return isPatchPage(mPtr, pageIndex);
	}

	/**
	 * Calls the isPatchPage native with pageIndex fixed at 0 instead of a separate current-page
	 * native.
	 */
	public boolean isPatchPageCur() {
		coreAssertMainThread();
		return isPatchPage(mPtr, 0);
	}

	public boolean isPositionInCurPage(String position) {
		coreAssertMainThread();
		return isPositionInCurPage(mPtr, position);
	}

	/**
	 * Returns the native result for at most the first 20 characters. A 25-character text is cut to
	 * its first 20, and text of 20 or fewer goes whole. A null text throws NullPointerException at
	 * length().
	 */
	public boolean isStringParticiple(String text) {
		coreAssertMainThread();
		// only the first 20 characters are passed to the segmenter
		String head = text.length() > 20 ? text.substring(0, 20) : text;
		// The native method is declared static, yet it still receives mPtr as an argument.
		return isStringParticiple(mPtr, head);
	}

	public boolean isTempChapterCur() {
		coreAssertMainThread();
		return isTempChapterCur(mPtr);
	}

	public boolean isTempChapterPosition(String position) {
		coreAssertMainThread();
		return isTempChapterPosition(mPtr, position);
	}

	public boolean loadChapter(int chapIndex, ZLError error) {
		coreAssertMainThread();
		return loadChapter(mPtr, chapIndex, error);
	}

	public void notifyResDownloadOver(int version) {
		coreAssertMainThread();
		notifyResDownloadOver(mPtr, version);
	}

	/**
	 * The go-to and chapter-step methods are synchronized. On one object they run one at a time
	 * with each other, with openBook and openPosition, and with close.
	 */
	public synchronized boolean onGotoChap(int chapterIndex) {
		coreAssertMainThread();
		return onGotoChap(mPtr, chapterIndex);
	}

	public synchronized boolean onGotoPercent(float percent) {
		coreAssertMainThread();
		return onGotoPercent(mPtr, percent);
	}

	public synchronized boolean onGotoPosition(String position) {
		coreAssertMainThread();
		return onGotoPosition(mPtr, position);
	}

	public synchronized boolean onNextChap() {
		coreAssertMainThread();
		return onNextChap(mPtr);
	}

	/**
	 * Not synchronized, unlike onNextChap and onPrevChap. It calls the native onNextComicPage.
	 */
	public boolean onNextComicsPage() {
		coreAssertMainThread();
		return onNextComicPage(mPtr);
	}

	/**
	 * Calls the native onPreChap, whose name differs from this wrapper's.
	 */
	public synchronized boolean onPrevChap() {
		coreAssertMainThread();
		return onPreChap(mPtr);
	}

	public boolean onPrevComicsPage() {
		coreAssertMainThread();
		return onPrevComicPage(mPtr);
	}

	/**
	 * Synchronized but without the main-thread check, so a worker thread may run it. While it
	 * runs, close and the other synchronized methods on this object wait, but unsynchronized ones
	 * such as cancelOpen do not. The native int result is returned unchanged.
	 */
	public synchronized int openBook(String path, String password) {
		return openBook(mPtr, path, password);
	}

	/**
	 * Synchronized and main-thread checked. isAdjust is forwarded as given.
	 */
	public synchronized boolean openPosition(String position, boolean isAdjust) {
		coreAssertMainThread();
		return openPosition(mPtr, position, isAdjust);
	}

	public String readStringFromTxt(int chapIndex, int pageByteOffset, boolean forwardDirection) {
		coreAssertMainThread();
		return readStringFromTxt(mPtr, chapIndex, pageByteOffset, forwardDirection);
	}

	/**
	 * Has no thread check, like the other tuya operations.
	 */
	public void redrawTuya() {
		redrawTuya(mPtr);
	}

	public void refreshGraphKeywordHighLight() {
		coreAssertMainThread();
		refreshGraphKeywordHighLight(mPtr);
	}

	/**
	 * Separate from addHighlightItem and calls its own native method with the same argument list.
	 */
	public void registerHighlightItem(long id, int type, String color, String alpha) {
		coreAssertMainThread();
		registerHighlightItem(mPtr, id, type, color, alpha);
	}

	public void registerHighlightItemExt(long id, int type, String color, String alpha, int extType, int value) {
		coreAssertMainThread();
		registerHighlightItemExt(mPtr, id, type, color, alpha, extType, value);
	}

	/**
	 * The native call returns a boolean that this void wrapper does not pass on.
	 */
	public void registerTuyaItem(String position, String drawTuyaInfo, String imagePosition) {
		registerTuyaItem(mPtr, position, drawTuyaInfo, imagePosition);
	}

	public void reloadChapter() {
		coreAssertMainThread();
		reloadChapter(mPtr);
	}

	public void reloadChapterByCatalogIndex(int catalogIndex) {
		coreAssertMainThread();
		reloadChapterByCatalogIndex(mPtr, catalogIndex);
	}

	public void reloadChapterPatchItem(boolean fullVersion) {
		coreAssertMainThread();
		reloadChapterPatchItem(mPtr, fullVersion);
	}

	public void removeDetailPage() {
		coreAssertMainThread();
		removeDetailPage(mPtr);
	}

	public synchronized void removeTempChapter(int chapIndex) {
		coreAssertMainThread();
		removeTempChapter(mPtr, chapIndex);
	}

	/**
	 * The callback object goes straight to native. Neither this method nor
	 * cancelMergeSnapshootPosition checks the calling thread.
	 */
	public void requestMergeSnapshootPosition(JNISnapshootPosMergeCallback snapshootPosMergeCallback) {
		requestMergeSnapshootPosition(mPtr, snapshootPosMergeCallback);
	}

	public void saveTuyaNote() {
		saveTuyaNote(mPtr);
	}

	/**
	 * key, summaryKey and ignoreCount are forwarded unchanged. Results come back through the
	 * object set with setSearchCallback, not through a return value.
	 */
	public void searchText(String key, String summaryKey, int ignoreCount) {
		coreAssertMainThread();
		searchText(mPtr, key, summaryKey, ignoreCount);
	}

	public void setActionVisibility(int action, boolean visible) {
		coreAssertMainThread();
		setActionVisibility(mPtr, action, visible);
	}

	/**
	 * The callback is forwarded to native without being stored in a Java field of this class. The
	 * other set*Callback and loader setters follow the same pattern.
	 */
	public void setAdItemCallback(JNIAdItemCallback adItemCallback) {
		coreAssertMainThread();
		setAdItemCallback(mPtr, adItemCallback);
	}

	public void setCatalogStatus(boolean hasCatalog) {
		coreAssertMainThread();
		setCatalogStatus(mPtr, hasCatalog);
	}

	public void setCatalogUpdated() {
		coreAssertMainThread();
		setCatalogUpdated(mPtr);
	}

	public void setChapterGraphKeywordCallback(JNIChapterGraphKeywordCallback callback) {
		coreAssertMainThread();
		setChapterGraphKeywordCallback(mPtr, callback);
	}

	public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
		coreAssertMainThread();
		setChapterPatchLoadCallback(mPtr, callback);
	}

	/**
	 * Each setConfig* method forwards one setting. None of them checks ranges or applies defaults
	 * in Java, so an out-of-range value reaches native unchanged.
	 */
	public void setConfigActiveImageBorder(float border) {
		coreAssertMainThread();
		setConfigActiveImageBorder(mPtr, border);
	}

	public void setConfigDefFontSize(float defFontSize) {
		coreAssertMainThread();
		setConfigDefFontSize(mPtr, defFontSize);
	}

	public void setConfigEffectMode(int effectMode) {
		coreAssertMainThread();
		setConfigEffectMode(mPtr, effectMode);
	}

	public void setConfigEnableFlag(int flag) {
		coreAssertMainThread();
		setConfigEnableFlag(mPtr, flag);
	}

	public void setConfigEnableKeyTouchEvent(boolean enable) {
		coreAssertMainThread();
		setConfigEnableKeyTouchEvent(mPtr, enable);
	}

	public void setConfigFontColor(int color) {
		coreAssertMainThread();
		setConfigFontColor(mPtr, color);
	}

	/**
	 * Calls the native setConfigFontFamilyWestern, whose name differs from this wrapper's.
	 */
	public void setConfigFontEnFamily(String family) {
		coreAssertMainThread();
		setConfigFontFamilyWestern(mPtr, family);
	}

	public void setConfigFontFamily(String family) {
		coreAssertMainThread();
		setConfigFontFamily(mPtr, family);
	}

	public void setConfigFontSize(float fontSize) {
		coreAssertMainThread();
		setConfigFontSize(mPtr, fontSize);
	}

	public void setConfigInfobarFontSize(float infobarFontSize) {
		coreAssertMainThread();
		setConfigInfobarFontSize(mPtr, infobarFontSize);
	}

	/**
	 * Forwards the two values separately. The one-argument overload near the end passes the same
	 * value for both.
	 */
	public void setConfigInfobarH(int infobarH, int height) {
		coreAssertMainThread();
		setConfigInfobarH(mPtr, infobarH, height);
	}

	/**
	 * Synchronized, unlike the other config setters. It calls setConfigVerticalLayoutMode.
	 */
	public synchronized void setConfigIsVerticalLayout(boolean vertical) {
		coreAssertMainThread();
		setConfigVerticalLayoutMode(mPtr, vertical);
	}

	/**
	 * Calls the native setConfigLanguageMode. The int mode is forwarded as given.
	 */
	public void setConfigLanguage(int mode) {
		coreAssertMainThread();
		setConfigLanguageMode(mPtr, mode);
	}

	public void setConfigLineSpaceInnerPer(float per) {
		coreAssertMainThread();
		setConfigLineSpaceInnerPer(mPtr, per);
	}

	public void setConfigLineSpacePer(float per) {
		coreAssertMainThread();
		setConfigLineSpacePer(mPtr, per);
	}

	public void setConfigLowMemory(boolean lowMemory) {
		coreAssertMainThread();
		setConfigLowMemory(mPtr, lowMemory);
	}

	public void setConfigMargin(int left, int top, int right, int bottom) {
		coreAssertMainThread();
		setConfigMargin(mPtr, left, top, right, bottom);
	}

	public void setConfigMiddleRidge(float per) {
		coreAssertMainThread();
		setConfigMiddleRidge(mPtr, per);
	}

	public void setConfigPadding(int infobarTop, int infobarBottom, int layoutLeft, int layoutRight) {
		coreAssertMainThread();
		setConfigPadding(mPtr, infobarTop, infobarBottom, layoutLeft, layoutRight);
	}

	public void setConfigPageTurn3DShadowParams(int shadowColor, int shadowHoriz, int shadowVert, float backDarkRate) {
		coreAssertMainThread();
		setConfigPageTurn3DShadowParams(mPtr, shadowColor, shadowHoriz, shadowVert, backDarkRate);
	}

	public void setConfigPageTurnCoverShadowParams(int shadowHoriz, int shadowVert, float backDarkRate) {
		coreAssertMainThread();
		setConfigPageTurnCoverShadowParams(mPtr, shadowHoriz, shadowVert, backDarkRate);
	}

	public void setConfigScrollMode(int scrollMode) {
		coreAssertMainThread();
		setConfigScrollMode(mPtr, scrollMode);
	}

	public void setConfigSectSpaceInnerPer(float per) {
		coreAssertMainThread();
		setConfigSectSpaceInnerPer(mPtr, per);
	}

	public void setConfigSectSpacePer(float per) {
		coreAssertMainThread();
		setConfigSectSpacePer(mPtr, per);
	}

	/**
	 * Synchronized, unlike the neighbouring TTS colour and height setters.
	 */
	public synchronized void setConfigTTSHighlightShown(boolean isShow) {
		coreAssertMainThread();
		setConfigTTSHighlightShown(mPtr, isShow);
	}

	public void setConfigTTSLineColor(int color) {
		coreAssertMainThread();
		setConfigTTSLineColor(mPtr, color);
	}

	public void setConfigTTSLineHeight(float height) {
		coreAssertMainThread();
		setConfigTTSLineHeight(mPtr, height);
	}

	public void setConfigTTSRectColor(int color) {
		coreAssertMainThread();
		setConfigTTSRectColor(mPtr, color);
	}

	public void setConfigTextIndent(float indent) {
		coreAssertMainThread();
		setConfigTextIndent(mPtr, indent);
	}

	/**
	 * Each setEnable* method forwards a single boolean after the thread check and keeps no Java
	 * copy of the flag.
	 */
	public void setEnableAdInTTSMode(boolean enable) {
		coreAssertMainThread();
		setEnableAdInTTSMode(mPtr, enable);
	}

	public void setEnableAdMode(boolean enable) {
		coreAssertMainThread();
		setEnableAdMode(mPtr, enable);
	}

	public void setEnableBgDivide(boolean enable) {
		coreAssertMainThread();
		setEnableBgDivide(mPtr, enable);
	}

	public void setEnableDrawAnotherTriggerRect(boolean enable) {
		coreAssertMainThread();
		setEnableDrawAnotherTriggerRect(mPtr, enable);
	}

	public void setEnableDrawBarInfo(boolean enable) {
		coreAssertMainThread();
		setEnableDrawBarInfo(mPtr, enable);
	}

	public void setEnableFlingInTTSMode(boolean enable) {
		coreAssertMainThread();
		setEnableFlingInTTSMode(mPtr, enable);
	}

	public void setEnableFlingInTTSModeByLongpress(boolean enable) {
		coreAssertMainThread();
		setEnableFlingInTTSModeByLongpress(mPtr, enable);
	}

	public void setEnableHighlight(boolean enable) {
		coreAssertMainThread();
		setEnableHighlight(mPtr, enable);
	}

	public void setEnableLanguageDetect(boolean enable) {
		coreAssertMainThread();
		setEnableLanguageDetect(mPtr, enable);
	}

	public void setEnableLayoutAdInPageTwoByFeeHtml(boolean enable) {
		coreAssertMainThread();
		setEnableLayoutAdInPageTwoByFeeHtml(mPtr, enable);
	}

	public void setEnableLayoutFeeHtmlOnlyOnePage(boolean enable) {
		coreAssertMainThread();
		setEnableLayoutFeeHtmlOnlyOnePage(mPtr, enable);
	}

	public void setEnableLayoutWithHyphen(boolean enable) {
		coreAssertMainThread();
		setEnableLayoutWithHyphen(mPtr, enable);
	}

	public void setEnableLoadChapterFooter(boolean enable) {
		coreAssertMainThread();
		setEnableLoadChapterFooter(mPtr, enable);
	}

	public void setEnableLocalBookAdjustLineSpace(boolean enable) {
		coreAssertMainThread();
		setEnableLocalBookAdjustLineSpace(mPtr, enable);
	}

	public void setEnableLocalBookAdjustSectSpace(boolean enable) {
		coreAssertMainThread();
		setEnableLocalBookAdjustSectSpace(mPtr, enable);
	}

	public void setEnableNewImageClickByPassPositionInfo(boolean enable) {
		coreAssertMainThread();
		setEnableNewImageClickByPassPositionInfo(mPtr, enable);
	}

	public void setEnableNewTTS(boolean enable) {
		coreAssertMainThread();
		setEnableNewTTS(mPtr, enable);
	}

	public void setEnablePreload(boolean enable) {
		coreAssertMainThread();
		setEnablePreload(mPtr, enable);
	}

	public void setEnableRemoveChapterEndSpace(boolean enable) {
		coreAssertMainThread();
		setEnableRemoveChapterEndSpace(mPtr, enable);
	}

	public void setEnableRemoveChapterTitle(boolean enable) {
		coreAssertMainThread();
		setEnableRemoveChapterTitle(mPtr, enable);
	}

	public void setEnableRemoveCopyRightPage(boolean enable) {
		coreAssertMainThread();
		setEnableRemoveCopyRightPage(mPtr, enable);
	}

	public void setEnableSerialFullProgress(boolean enable) {
		coreAssertMainThread();
		setEnableSerialFullProgress(mPtr, enable);
	}

	public void setEnableTTSPatchPageShow(boolean enable) {
		coreAssertMainThread();
		setEnableTTSPatchPageShow(mPtr, enable);
	}

	public void setEnableTurnPageNext(boolean enable) {
		coreAssertMainThread();
		setEnableTurnPageNext(mPtr, enable);
	}

	public void setEnableTwoPageWithoutWBiggerH(boolean enable) {
		coreAssertMainThread();
		setEnableTwoPageWithoutWBiggerH(mPtr, enable);
	}

	/**
	 * The callback goes to native after the thread check; this class keeps no reference to it.
	 */
	public void setEventCallback(JNIEventCallback callback) {
		coreAssertMainThread();
		setEventCallback(mPtr, callback);
	}

	public void setFindGestureByDistance(boolean enable) {
		coreAssertMainThread();
		setFindGestureByDistance(mPtr, enable);
	}

	public void setForceFullscreenBgContainLayout(boolean enable) {
		coreAssertMainThread();
		setForceFullscreenBgContainLayout(mPtr, enable);
	}

	public void setGalleryIndex(int start, int end) {
		coreAssertMainThread();
		setGalleryIndex(mPtr, start, end);
	}

	public void setHighlightHandBeginDownward(boolean isDown) {
		coreAssertMainThread();
		setHighlightHandBeginDownward(mPtr, isDown);
	}

	public void setIsMainTextUseSystemFont(boolean enable) {
		coreAssertMainThread();
		setIsMainTextUseSystemFont(mPtr, enable);
	}

	public void setNetMaxChapterIndex(int index) {
		coreAssertMainThread();
		setNetMaxChapterIndex(mPtr, index);
	}

	public void setOpenGraphKeywordMode(boolean enable) {
		coreAssertMainThread();
		setOpenGraphKeywordMode(mPtr, enable);
	}

	public void setResBasePath(String path) {
		coreAssertMainThread();
		setResBasePath(mPtr, path);
	}

	public void setResDownloader(ResDownloader downloader) {
		coreAssertMainThread();
		setResDownloader(mPtr, downloader);
	}

	public void setSearchCallback(JNISearchCallback callback) {
		coreAssertMainThread();
		setSearchCallback(mPtr, callback);
	}

	public void setSearchSummaryMaxLen(int len) {
		coreAssertMainThread();
		setSearchSummaryMaxLen(mPtr, len);
	}

	/**
	 * Has no thread check, matching the snapshot request methods it serves.
	 */
	public void setSnapshootCallback(JNISnapshootCallback snapshootCallback) {
		setSnapshootCallback(mPtr, snapshootCallback);
	}

	public void setThaiBook() {
		coreAssertMainThread();
		setThaiBook(mPtr);
	}

	public void setTitleBottomMargin(int level, float marginPer) {
		coreAssertMainThread();
		setTitleBottomMargin(mPtr, level, marginPer);
	}

	public void setTitleHAlign(int hAlign) {
		coreAssertMainThread();
		setTitleHAlign(mPtr, hAlign);
	}

	public void setTitleTopMargin(int level, float marginPer) {
		coreAssertMainThread();
		setTitleTopMargin(mPtr, level, marginPer);
	}

	public void setTokenLoader(JNITokenLoader loader) {
		coreAssertMainThread();
		setTokenLoader(mPtr, loader);
	}

	/**
	 * Calls a static native that takes no handle, so the value is not tied to this object's mPtr.
	 */
	public void setTouchMinMoveDistance(int distance) {
		coreAssertMainThread();
		setMinMoveDistance(distance);
	}

	public void setTtsMaxChars(int maxChars, int minChars) {
		coreAssertMainThread();
		setTtsMaxChars(mPtr, maxChars, minChars);
	}

	/**
	 * The tuya loader and painter setters skip the main-thread check.
	 */
	public void setTuyaDataLoader(JNITuyaDataLoader loader) {
		setTuyaDataLoader(mPtr, loader);
	}

	public void setTuyaEditPainter(JNITuyaPainter painter) {
		setTuyaEditPainter(mPtr, painter);
	}

	public void setTuyaPainter(JNITuyaPainter painter) {
		setTuyaPainter(mPtr, painter);
	}

	/**
	 * The native call returns a boolean that this void wrapper does not pass on.
	 */
	public void setTuyaStroke(int color, int type, int width) {
		setTuyaStroke(mPtr, color, type, width);
	}

	public void unregisterAllHighlightItem() {
		coreAssertMainThread();
		unregisterAllHighlightItem(mPtr);
	}

	/**
	 * Has no thread check. The native boolean result is not passed on.
	 */
	public void unregisterAllTuyaItem() {
		unregisterAllTuyaItem(mPtr);
	}

	/**
	 * Position-only overload that calls getTTSContentByPos, not getTTSContent2.
	 */
	public JNIPositionContent[] getTTSContent(String position, ZLError error) {
		coreAssertMainThread();
		return getTTSContentByPos(mPtr, position, error);
	}

	/**
	 * Passes height as both arguments, so setConfigInfobarH(40) behaves the same as
	 * setConfigInfobarH(40, 40).
	 */
	public void setConfigInfobarH(int height) {
		coreAssertMainThread();
		setConfigInfobarH(mPtr, height, height);
	}

	/**
	 * Static natives such as these need no core instance. Calling one still initializes the class,
	 * which runs the loadLibrary block first. buf, offset and len are forwarded with no Java
	 * bounds check.
	 */
	public static native int DataDecode(byte[] buf, int offset, int len);

	public static native int DataEncode(byte[] buf, int offset, int len);

	/**
	 * Path-based static natives work on a file directly and do not use any open instance.
	 */
	public static native int FileLoadDataCRC(String path, byte[] buf, int size);

	public static native int FileSaveDataCRC(String path, byte[] buf, int size);

	/**
	 * Instance native that receives the handler. The long it returns becomes mPtr.
	 */
	private native long Init(JNIHandler handler);

	/**
	 * The private natives taking long ptr from here on receive mPtr from their matching public
	 * wrapper. Outside this class they are reachable only through those wrappers.
	 */
	private native void addCatalogData(long ptr, int bookId, int chapCount, String[] names, int[] positions, int[] chapterIndex2CatalogIndex);

	private native void addCatalogItem(long ptr, String name, int index, int pageIndex, int level, boolean canRead);

	private native void addCatalogOver(long ptr);

	private native void addCatalogStart(long ptr, int bookId, int chapCount);

	private native void addHighlightItem(long ptr, long id, int type, String color, String alpha);

	private native void addHighlightItemExt(long ptr, long id, int type, String color, String alpha, int extType, int value);

	private native void addSnapshootRequest(long ptr, long id, String position);

	private native void addSnapshootRequestWithPageIndex(long ptr, long id, int pageIndex);

	private native void addSnapshootRequestWithPercent(long ptr, long id, float percent);

	private native void addSnapshootTuyaRequest(long ptr, long id, String position, String picPosition);

	private native boolean addTuyaPoint(long ptr, int method, int x, int y, float len, boolean isEnd);

	private native boolean appendChap(long ptr, String path, ZLError e);

	/**
	 * The static synchronized natives lock core.class, so appendChapFile, appendEpubFile and
	 * hasChap(String, int) never run at the same time as each other. They do not share the
	 * per-instance lock.
	 */
	public static synchronized native boolean appendChapFile(String dstFilePath, String chapJsonFilePath, int chapIndex, ZLError error);

	private native boolean appendEpub(long ptr, String fileName);

	public static synchronized native boolean appendEpubFile(String dstFilePath, String epubFilePath);

	private native void cancelMergeSnapshootPosition(long ptr);

	private native void cancelOpen(long ptr);

	/**
	 * Static and path-based, so it can be called without constructing a core.
	 */
	public static native boolean checkEbk3ChapCRC(String path);

	private native void clearCatalogList(long ptr);

	private native void clearHighlightItems(long ptr);

	private native void clearSnapshootRequest(long ptr);

	/**
	 * Called only from close(), after the early return for an already-zero handle.
	 */
	private native void close(long ptr);

	/**
	 * Static comparison of two position strings. It needs no open book and returns an int.
	 */
	public static native int comparePosition(String pos1, String pos2);

	private native int convertEBK3ChapIndexToNormeZa(long ptr, int oldIndex);

	private native String convertEBK3PosToNormeZa(long ptr, String oldPos);

	private native String convertPosition(long ptr, String pos, int mode);

	/**
	 * Static conversion that needs no instance. mode is an int chosen by the caller.
	 */
	public static native String convertStrFanJian(String src, int mode);

	private native void createHighlight(long ptr, long id, int type, int color, int[] idList, MarkResult mr);

	private native void createHighlightNew(long ptr, long id, int type, int color, int[] idList, String desc, String href,
			MarkResult mr);

	/**
	 * Static counterpart of createPositionByCatalog that takes percent as an int and needs no
	 * instance.
	 */
	public static native String createPosition(int catalogIndex, int percent, boolean includeTail);

	private native String createPositionByCatalog(long ptr, int catalogIndex, boolean includeTail);

	private native String createPositionByChapter(long ptr, int chapterIndex, boolean includeTail);

	/**
	 * May return null; the Java wrapper turns null into an IOException.
	 */
	private native InputStream createResStream(long ptr, String name);

	private native void deleteHighlightItem(long ptr, long id, int type);

	private native void deleteHighlightItemByType(long ptr, int type);

	private native long[] deleteHighlightOverlap(long ptr, int type);

	private native void deleteTuya(long ptr, String id);

	/**
	 * Returns a boolean that the dirtyAllImages wrapper discards.
	 */
	private native boolean dirtyAllImages(long ptr);

	private native void editHighlightItem(long ptr, long id, int type, int length);

	/**
	 * These edition switches are static and take no handle. Only enableDeJianEdition has an
	 * instance wrapper here.
	 */
	public static native void enableDeJianEdition();

	public static native void enableEinkEdition();

	public static native void enableHaiWaiEdition();

	public static native void enableKeWaiShuEdition();

	public static native void enablePublishEdition();

	private native void enterSearchHighlight(long ptr, String text);

	/**
	 * Receives the Region built in eraseTuyaPoint rather than the original Path.
	 */
	private native boolean eraseTuyaPoint(long ptr, Region region);

	public static native String escHtmlText(String xmlText);

	private native void exitSearch(long ptr);

	private native void exitSearchHighlight(long ptr);

	public static native boolean extractCover(String path, String dir);

	private native String extractHtmlContentAbove(long ptr, JNIHtmlItem item, float destPage);

	private native String extractHtmlContentAboveNew(long ptr, JNIHtmlItem item, float destPage);

	private native long[] findHighlightInCurtPage(long ptr, int type);

	/**
	 * Called by getBookInfo only while the cached field is still null.
	 */
	private native BookInfo getBookInfo(long ptr);

	private native boolean getBookOpened(long ptr);

	private native int getBookPageCount(long ptr);

	private native int getBookSize(long ptr);

	private native int getCatalogChapterIndex(long ptr, int catalogIndex);

	private native int getCatalogCount(long ptr);

	private native int getCatalogFileSize(long ptr, int catalogIndex);

	private native int getCatalogIndexCur(long ptr);

	private native Object getCatalogItemByPageIndex(long ptr, int pageIndex);

	private native Object getCatalogItemByPosition(long ptr, int position);

	private native Object getCatalogItemCur(long ptr);

	private native int getChapIndexCur(long ptr);

	private native int getChapSubPageIndexCur(long ptr);

	private native int getChapterCatalogIndex(long ptr, int chapIndex);

	private native String getChapterNameByPageIndex(long ptr, int pageIndex);

	private native String getChapterNameByPercent(long ptr, float percent);

	private native String getChapterNameByPosition(long ptr, String position);

	private native String getChapterNameCur(long ptr);

	private native String getChapterParasContent(long ptr, int chapterIndex);

	private native int getChapterPatchItemStartOffset(long ptr);

	private native int getChapterVersionId(long ptr, int chapIndex);

	private native int getChapterWordCount(long ptr, int chapIndex);

	private native boolean getComicsFramesInfo(long ptr, int pageIndex, JNIComicsFrameInfo frames);

	private native String getContentPositionInChapter(long ptr, String position, String keyword, boolean isReverse, ZLError e);

	private native String[] getContentStartEndPositionInChapter(long ptr, String position, String keyword, boolean isReverse, ZLError e);

	private native int getContentStrHash(long ptr, String content);

	private native int[] getCurrentPageParagraphIDs(long ptr);

	private native boolean getDividePageFinished(long ptr);

	/**
	 * Static and path-based, so it reads book information without opening the book in an instance.
	 */
	public static native BookInfo getFileBookInfo(String fullPathName);

	public static native String getFileMD5(String filePath);

	/**
	 * Takes the GBK bytes and their count from getPinYinStr.
	 */
	private static native String getFirstLetter(byte[] name, int len);

	private native String getGraphKeywordContent(long ptr, long graphKeywordId);

	private native String getHighlightContent(long ptr, long id, int type);

	private native String getHighlightContentByPos(long ptr, String startPos, String endPos);

	private native String getHighlightContentContainLineBreak(long ptr, long id, int type);

	private native String[] getHighlightContextContent(long ptr, int id);

	private native float getHighlightEndPercentInChapter(long ptr);

	private native int getHighlightParagraphChapterIndex(long ptr);

	private native int getHighlightParagraphID(long ptr);

	private native int getHighlightParagraphSrcOff(long ptr);

	private native String getHighlightPosition(long ptr, boolean isStart);

	private native void getHighlightRectF(long ptr, long id, int type, RectF rect);

	private native float getHighlightStartPercentInChapter(long ptr);

	private native String[] getHtmlFeeContentsPageCur(long ptr);

	private native int getLanguageMode(long ptr);

	private native int getLashAdTypeCur(long ptr);

	private native void getLastError(long ptr, ZLError e);

	private native int getNextChapterIndex(long ptr, int chapIndex, boolean ignoreMissingChap);

	private native String getNextChapterPosition(long ptr, int chapIndex, boolean ignoreMissingChap);

	private native void getOpenError(long ptr, ZLError e);

	private native JNICatalogProgress getPageEndCatalogProgress(long ptr);

	private native float getPageEndPercentInBook(long ptr);

	private native float getPageEndPercentInChapter(long ptr);

	private native int getPageIndexCur(long ptr);

	private native int getPageMaxChapterIndex(long ptr);

	private native float getPageMaxPercentInChapter(long ptr);

	private native String getPageMaxPosition(long ptr);

	private native int getPageMinChapterIndex(long ptr);

	private native float getPageMinPercentInChapter(long ptr);

	private native String getPageMinPosition(long ptr);

	private native JNICatalogProgress getPageStartCatalogProgress(long ptr);

	/**
	 * Declared static, yet it still takes ptr, which getPageStartEndLineRect passes as mPtr.
	 */
	private static native RectF[] getPageStartEndLineRect(long ptr);

	private native float getPageStartPercentInBook(long ptr);

	private native float getPageStartPercentInChapter(long ptr);

	private native int getPageTailCharIndexInPosition(long ptr, String pos1, String pos2);

	private native String getParagraphContent(long ptr, int paragraphIndex);

	private native String getParagraphPosition(long ptr, int paragraphIndex, boolean includeTail);

	private native float getPercentByPosition(long ptr, String position);

	/**
	 * One native serves three wrappers. The isReal and isMin flags select between getPosition,
	 * getRealPosition and getAdPatchTargetStartPosition.
	 */
	private native String getPosition(long ptr, boolean isReal, boolean isMin);

	private native int getPositionCatalogIndex(long ptr, String position);

	/**
	 * Static position decoders that need no instance, next to the instance method
	 * getPositionChapterIndex.
	 */
	public static native int getPositionChapIndex(String position);

	public static native int getPositionChapIndexContainNegative(String position);

	private native int getPositionChapterIndex(long ptr, String position);

	private native String getPositionContent(long ptr);

	private native float getPositionPercent(long ptr);

	private native int getPrevChapterIndex(long ptr, int chapIndex, boolean ignoreMissingChap);

	private native String getPrevChapterPosition(long ptr, int chapIndex, boolean ignoreMissingChap);

	public static native String[] getScanPath(String filePath);

	private native void getSelectRectF(long ptr, RectF rect);

	public static native int getNormeZaPubResVersion(String srcPath);

	/**
	 * Reached only through the full-argument getTTSContent overload.
	 */
	private native JNIPositionContent[] getTTSContent2(long ptr, String position, int mode, int maxChars, int minChars, boolean includeTail,
			ZLError e);

	private native JNIPositionContent[] getTTSContentByPos(long ptr, String position, ZLError e);

	private native JNITwsContent[] getTWSContent2(long ptr, String position, int mode, int length, ZLError e);

	public static native long getTimeStamp();

	private native long getTokenExpireTime(long ptr, int limit);

	private native String[] getUnSupportFonts(long ptr);

	public static native int guessTxtFileEncoding(String path, int bookId);

	private native boolean hasCatalogChapter(long ptr, int chapterIndex);

	/**
	 * Static synchronized path-based check. It is unrelated to the instance native hasChap(int) at
	 * the end of the class.
	 */
	public static synchronized native boolean hasChap(String filePath, int chapIndex);

	private native boolean hasNextChap(long ptr);

	private native boolean hasNextPage(long ptr);

	private native boolean hasNextPageThisChap(long ptr);

	private native boolean hasPrevChap(long ptr);

	private native boolean hasPrevPage(long ptr);

	private native boolean hasPrevPageThisChap(long ptr);

	private native boolean highlightParagraph(long ptr, int paragraphIndex);

	private native void insertCover(long ptr, int chapterIndex, String path);

	private native boolean insertDetailPage(long ptr, int catalogIndex, JNIAdItem item);

	//Insert the ebk3 download prompt page
	private native void insertEpubDownloadTip(long ptr, String title, String path);

	private native void insertReadLastPage(long ptr, int catalogIndex, String titleName, String adId);

	private native void insertRecomend(long ptr, String desc, int fileId, int fileSize);

	private native void insertTempChapter(long ptr, String buf, int offset, int size);

	private native void insertTxtSummary(long ptr, String desc);

	private native boolean isChapTailPageCur(long ptr);

	private native boolean isChapterLastPageCur(long ptr, boolean positionLineEnd);

	private native boolean isContainChapterPatchCur(long ptr);

	private native boolean isContainFeeHtmlCur(long ptr);

	private native boolean isHighlightOverlap(long ptr, int type);

	private native boolean isHtmlFeePageCur(long ptr);

	private native boolean isInSearchHighlight(long ptr);

	private native boolean isMissingChap(long ptr, int catalogIndex);

	private native boolean isOnlyContainChapterPatch(long ptr, int chapIndex);

	private native boolean isOnlyContainChapterPatchCur(long ptr);

	private native boolean isPatchPage(long ptr, int pageIndex);

	private native boolean isPositionInCurPage(long ptr, String position);

	public static native boolean isScanBook(int size);

	/**
	 * Static despite taking ptr. The Java wrapper trims text to 20 characters before calling it.
	 */
	private static native boolean isStringParticiple(long ptr, String text);

	private native boolean isTempChapterCur(long ptr);

	private native boolean isTempChapterPosition(long ptr, String position);

	private native boolean loadChapter(long ptr, int chapIndex, ZLError e);

	public static native boolean loadJianFanTableFromFile();

	/**
	 * Private source for compileJianFanTable, which tolerates a null return.
	 */
	private static native String[] nativeCompileJianFanTable();

	private native void notifyResDownloadOver(long ptr, int version);

	//Jump to any of the downloaded chapters of the book;
	private native boolean onGotoChap(long ptr, int chapterIndex);

	private native boolean onGotoPercent(long ptr, float percent);

	//Jump to the specified location;
	private native boolean onGotoPosition(long ptr, String position);

	private native boolean onNextChap(long ptr);

	private native boolean onNextComicPage(long ptr);

	private native boolean onPreChap(long ptr);

	private native boolean onPrevComicPage(long ptr);

	/**
	 * Returns an int status passed straight back by openBook.
	 */
	private native int openBook(long ptr, String path, String password);

	private native boolean openPosition(long ptr, String position, boolean isAdjust);

	private native String readStringFromTxt(long ptr, int chapIndex, int pageByteOffset, boolean forwardDirection);

	private native void redrawTuya(long ptr);

	private native void refreshGraphKeywordHighLight(long ptr);

	private native void registerHighlightItem(long ptr, long id, int type, String color, String alpha);

	private native void registerHighlightItemExt(long ptr, long id, int type, String color, String alpha, int extType, int value);

	/**
	 * Returns a boolean that registerTuyaItem does not pass on.
	 */
	private native boolean registerTuyaItem(long ptr, String position, String drawTuyaInfo, String imagePosition);

	private native void reloadChapter(long ptr);

	private native void reloadChapterByCatalogIndex(long ptr, int catalogIndex);

	private native void reloadChapterPatchItem(long ptr, boolean fullVersion);

	private native void removeDetailPage(long ptr);

	private native void removeTempChapter(long ptr, int chapIndex);

	private native void requestMergeSnapshootPosition(long ptr, JNISnapshootPosMergeCallback snapshootPosMergeCallback);

	private native void saveTuyaNote(long ptr);

	private native void searchText(long ptr, String key, String summaryKey, int ignoreCount);

	private native void setActionVisibility(long ptr, int action, boolean visible);

	private native void setAdItemCallback(long ptr, JNIAdItemCallback adItemCallback);

	private native void setCatalogStatus(long ptr, boolean hasCatalog);

	private native void setCatalogUpdated(long ptr);

	private native void setChapterGraphKeywordCallback(long ptr, JNIChapterGraphKeywordCallback callback);

	private native void setChapterPatchLoadCallback(long ptr, JNIChapterPatchLoadCallback callback);

	private native void setConfigActiveImageBorder(long ptr, float border);

	private native void setConfigDefFontSize(long ptr, float defFontSize);

	private native void setConfigEffectMode(long ptr, int effectMode);

	private native void setConfigEnableFlag(long ptr, int flag);

	private native void setConfigEnableKeyTouchEvent(long ptr, boolean enable);

	private native void setConfigFontColor(long ptr, int color);

	private native void setConfigFontFamily(long ptr, String family);

	private native void setConfigFontFamilyWestern(long ptr, String family);

	private native void setConfigFontSize(long ptr, float fontSize);

	private native void setConfigInfobarFontSize(long ptr, float infobarFontSize);

	private native void setConfigInfobarH(long ptr, int infobarH, int height);

	private native void setConfigLanguageMode(long ptr, int mode);

	private native void setConfigLineSpaceInnerPer(long ptr, float per);

	private native void setConfigLineSpacePer(long ptr, float per);

	private native void setConfigLowMemory(long ptr, boolean lowMemory);

	private native void setConfigMargin(long ptr, int left, int top, int right, int bottom);

	private native void setConfigMiddleRidge(long ptr, float per);

	private native void setConfigPadding(long ptr, int infobarTop, int infobarBottom, int layoutLeft, int layoutRight);

	private native void setConfigPageTurn3DShadowParams(long ptr, int shadowColor, int shadowHoriz, int shadowVert, float backDarkRate);

	private native void setConfigPageTurnCoverShadowParams(long ptr, int shadowHoriz, int shadowVert, float backDarkRate);

	private native void setConfigScrollMode(long ptr, int scrollMode);

	private native void setConfigSectSpaceInnerPer(long ptr, float per);

	private native void setConfigSectSpacePer(long ptr, float per);

	private native void setConfigTTSHighlightShown(long ptr, boolean isShow);

	private native void setConfigTTSLineColor(long ptr, int color);

	private native void setConfigTTSLineHeight(long ptr, float height);

	private native void setConfigTTSRectColor(long ptr, int color);

	private native void setConfigTextIndent(long ptr, float indent);

	private native void setConfigVerticalLayoutMode(long ptr, boolean vertical);

	/**
	 * Static path setters such as this take no handle and can be called before any core exists.
	 */
	public static native void setDictPath(String dictPath);

	private native void setEnableAdInTTSMode(long ptr, boolean enable);

	private native void setEnableAdMode(long ptr, boolean enable);

	private native void setEnableBgDivide(long ptr, boolean enable);

	private native void setEnableDrawAnotherTriggerRect(long ptr, boolean enable);

	private native void setEnableDrawBarInfo(long ptr, boolean enable);

	private native void setEnableFlingInTTSMode(long ptr, boolean enable);

	private native void setEnableFlingInTTSModeByLongpress(long ptr, boolean enable);

	private native void setEnableHighlight(long ptr, boolean enable);

	private native void setEnableLanguageDetect(long ptr, boolean enable);

	private native void setEnableLayoutAdInPageTwoByFeeHtml(long ptr, boolean enable);

	private native void setEnableLayoutFeeHtmlOnlyOnePage(long ptr, boolean enable);

	private native void setEnableLayoutWithHyphen(long ptr, boolean enable);

	private native void setEnableLoadChapterFooter(long ptr, boolean enable);

	private native void setEnableLocalBookAdjustLineSpace(long ptr, boolean enable);

	private native void setEnableLocalBookAdjustSectSpace(long ptr, boolean enable);

	private native void setEnableNewImageClickByPassPositionInfo(long ptr, boolean enable);

	private native void setEnableNewTTS(long ptr, boolean enable);

	private native void setEnablePreload(long ptr, boolean enable);

	private native void setEnableRemoveChapterEndSpace(long ptr, boolean enable);

	private native void setEnableRemoveChapterTitle(long ptr, boolean enable);

	private native void setEnableRemoveCopyRightPage(long ptr, boolean enable);

	private native void setEnableSerialFullProgress(long ptr, boolean enable);

	private native void setEnableTTSPatchPageShow(long ptr, boolean enable);

	private native void setEnableTurnPageNext(long ptr, boolean enable);

	private native void setEnableTwoPageWithoutWBiggerH(long ptr, boolean enable);

	private native void setEventCallback(long ptr, JNIEventCallback callback);

	private native void setFindGestureByDistance(long ptr, boolean enable);

	private native void setForceFullscreenBgContainLayout(long ptr, boolean enable);

	private native void setGalleryIndex(long ptr, int start, int end);

	private native void setHighlightHandBeginDownward(long ptr, boolean isDown);

	private native void setIsMainTextUseSystemFont(long ptr, boolean enable);

	public static native void setJianFanDir(String dir);

	public static native int setMemTime(String value);

	/**
	 * Static, reached from setTouchMinMoveDistance without mPtr.
	 */
	public static native void setMinMoveDistance(int distance);

	private native void setNetMaxChapterIndex(long ptr, int index);

	private native void setOpenGraphKeywordMode(long ptr, boolean enable);

	/**
	 * Static. It takes the time as a long and returns an int.
	 */
	public static native int setPhoneCurtTime(long time);

	private native void setResBasePath(long ptr, String path);

	private native void setResDownloader(long ptr, ResDownloader downloader);

	public static native void setScanData(byte[] data, int len);

	private native void setSearchCallback(long ptr, JNISearchCallback callback);

	private native void setSearchSummaryMaxLen(long ptr, int len);

	public static native void setNormeZaDataPath(String path);

	public static native void setNormeZaTokenPath(String path);

	private native void setSnapshootCallback(long ptr, JNISnapshootCallback snapshootCallback);

	private native void setThaiBook(long ptr);

	public static native void setThaiLineBreakResPath(String path);

	private native void setTitleBottomMargin(long ptr, int level, float marginPer);

	private native void setTitleHAlign(long ptr, int hAlign);

	private native void setTitleTopMargin(long ptr, int level, float marginPer);

	private native void setTokenLoader(long ptr, JNITokenLoader loader);

	private native void setTtsMaxChars(long ptr, int maxChars, int minChars);

	private native void setTuyaDataLoader(long ptr, JNITuyaDataLoader loader);

	private native void setTuyaEditPainter(long ptr, JNITuyaPainter painter);

	private native void setTuyaPainter(long ptr, JNITuyaPainter painter);

	/**
	 * Returns a boolean that setTuyaStroke does not pass on.
	 */
	private native boolean setTuyaStroke(long ptr, int color, int type, int width);

	/**
	 * Static. It takes an array of position strings and returns an int array from native.
	 */
	public static native int[] sortPosition(String[] positions);

	private native void unregisterAllHighlightItem(long ptr);

	private native boolean unregisterAllTuyaItem(long ptr);

	/**
	 * Public natives that take ptr directly, so outside code can pass any handle. The wrappers
	 * above always supply mPtr.
	 */
	public native void dejian_3dturnpage(long ptr, boolean enable);

	public native void dejian_mistaketouch(long ptr, boolean enable);

	/**
	 * Public native with ptr, wrapped by the two-position getLineRectBewteen above.
	 */
	public native RectF[] getLineRectBewteen(long ptr, String startPos, String endPos);

	/**
	 * Instance native with no ptr argument, so native sees only this object. It overloads the
	 * static hasChap(String, int).
	 */
	public native boolean hasChap(int chapIndex);

	/**
	 * Returns false here, which limits coreAssertMainThread to the zero-handle case. A subclass
	 * can override it to enforce the main thread on every asserted call.
	 */
	public boolean isDebugAble(){
		return false;
	}

	/**
	 * Returns true here. It is public and non-final, so a subclass can change the answer.
	 */
	public boolean isSupportAdAreaMove() {
		return true;
	}
}

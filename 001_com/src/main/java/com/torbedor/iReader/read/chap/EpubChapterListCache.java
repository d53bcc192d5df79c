/*
 * Keeps one book's chapter list as an XML file on disk and fetches later chapters from the server
 * to add to it. getChapterList and refreshChapterList first load the local file through
 * loadChapters. They then start requestChapterList, which downloads into the single static
 * CACHE_PATH file. The download listener calls mergeCachedChapters, which parses the download with
 * ChapterListHandler and either rewrites the local file as old plus new chapters or replaces it
 * with the download. It also updates the in-memory list and fields and posts APP messages. Callers
 * get the list held when they call, and later changes come only through those messages.
 */
package com.torbedor.iReader.read.chap;

import android.text.TextUtils;
import android.util.Xml;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.NormeZaChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

import app.core.HttpEventListener;
import app.core.PreferenceStore;

/**
 * Holds one book's chapter list and its version fields between calls. The fields are read and
 * written by loadChapters, mergeCachedChapters and the download listener, so they form the state
 * that links the load, request and merge steps.
 */
public class EpubChapterListCache implements Serializable {
    public String chapterListSign;
    private static final long serialVersionUID = -384668919236586013L;
    public BookItem book;
    public ArrayList<ChapterItem> chapters;
    /**
     * Value of the local file's "vs" element; loadChapters treats the in-memory list as current
     * only while this is at least cachedVersion.
     */
    public int version;
    /**
     * Value of the "pvs" element from the last local or downloaded file parsed; 0 when the element
     * is absent.
     */
    public int pvsCount;
    /**
     * Stays -1 until loadChapters has parsed a local file, and is then 0 when that file had no
     * "ccv". mergeCachedChapters only compares content versions when neither side is -1.
     */
    public int chapterVersion;

    /**
     * Set on each getChapterList or refreshChapterList call; decides whether the merge and the
     * listener post messages 113 and 114.
     */
    public boolean showLoading;
    /**
     * Number of held chapters; requestChapterList asks the server to start after it, and
     * getMaxChapNum derives its result from it.
     */
    private int chapterTotal;
    /**
     * Value of "vs" in the last downloaded file. After a merge with a newer download it is above
     * version, so the next loadChapters re-reads the file from disk instead of returning the held
     * list.
     */
    public int cachedVersion;
    /**
     * One path in the app cache directory shared by every instance, so a new request from any
     * instance deletes a download another instance has not merged yet.
     */
    public static final String CACHE_PATH;
    private CacheHttpClient httpRequest;
    /**
     * Set through setCancelled when the progress dialog is cancelled; requestChapterList clears it
     * at the start of each request.
     */
    private boolean cancelled;
    /**
     * Text of the "bs" element; getIsCompleted reports true only for "Y" in any case.
     */
    private String completeFlag;
    /**
     * Flags for top-level elements all carry bit 0x100. They are ORed into the handler's flag when
     * an element opens and masked out when it closes, so with one element open at a time the flag
     * equals that element's constant.
     */
    public static final int FLAG_VS = 0x100;

    public static final int FLAG_TOTAL_RECORD = 0x120;
    private static final int FLAG_BOOK_SIGN = 0x130;
    private static final int FLAG_CCV = 0x140;
    public static final int FLAG_PVS = 0x150;
    /**
     * Flags for elements inside "cp" all carry bit 0x10, the FLAG_CHAP_ENTRY value itself. ORing
     * any of them onto 0x10 or onto 0 therefore gives the child's own constant, for example 0x10 |
     * 0x12 = 0x12.
     */
    private static final int FLAG_CHAP_ENTRY = 0x10;
    private static final int FLAG_CHAP_NAME = 0x11;
    private static final int FLAG_CHAP_ID = 0x12;
    private static final int FLAG_CHAP_DELETED = 0x13;
    private static final int FLAG_CHAP_VERSION = 0x14;
    private static final int FLAG_CHAP_LEVEL = 0x15;
    private static final int FLAG_CHAP_FILES = 0x16;
    private static final int FLAG_CHAP_WORDS = 0x17;
    private static final int FLAG_CHAP_SIZES = 0x18;
    private static final int FLAG_CHAP_WORD_COUNT = 0x19;
    /**
     * The decimal values that endElement compares against equal the hex child flags: 18 = 0x12
     * (id), 19 = 0x13 (cs), 20 = 0x14 (cv), 21 to 24 = 0x15 to 0x18, and 25 = 0x19 (wc).
     */
    private static final int FLAG_ID_INDEX = 18;
    private static final int FLAG_DELETE_STATE = 19;
    private static final int FLAG_VERSION_STATE = 20;
    private static final int FLAG_WORD_STATE = 25;
    private static final int FLAG_LEVEL_STATE = 21;
    private static final int FLAG_FILES_STATE = 22;
    private static final int FLAG_WORDS_STATE = 23;
    private static final int FLAG_SIZES_STATE = 24;
    /**
     * Element names of the chapter list XML; writeChapterListXml writes these names as literals,
     * so a rename here must be matched there.
     */
    public static final String TAG_VS = "vs";
    private static final String TAG_PVS = "pvs";
    private static final String TAG_CP = "cp";
    private static final String TAG_CN = "cn";
    private static final String TAG_ID = "id";
    private static final String TAG_CS = "cs";
    private static final String TAG_WC = "wc";
    private static final String TAG_CV = "cv";
    private static final String TAG_BS = "bs";
    private static final String TAG_LEV = "lev";
    private static final String TAG_CDU = "cdu";
    private static final String TAG_CWC = "cwc";
    private static final String TAG_CSZ = "csz";
    private static final String TAG_CCV = "ccv";
    public static final String TAG_TOTAL_RECORD = "totalRecord";

    static {
        CACHE_PATH = PATH.getCacheDir() + "cl.cache2"; //$NON-NLS-1$
    }

    public EpubChapterListCache(BookItem book) {
        super();
        // -1 marks that no local list has been parsed yet; mergeCachedChapters uses this to skip
        // the content-version check.
        this.chapterVersion = -1;
        this.completeFlag = "";
        this.book = book;
        this.chapterTotal = 0;
        this.cachedVersion = 0;
        this.pvsCount = 0;
    }

    /**
     * Static entry point that the download listener in requestChapterList calls once the download
     * event arrives.
     */
    public static void handleCachedChapters(EpubChapterListCache cache) {// 处理缓存的章节
        cache.mergeCachedChapters();
        return;
    }

    /**
     * Returns the held list when it is non-empty and version is at least cachedVersion; otherwise
     * it parses the local list file, if present, into the fields. It may return null when there is
     * no file and nothing is held.
     */
    private ArrayList<ChapterItem> loadChapters() {
        if (this.version >= this.cachedVersion && (this.chapters != null) && !this.chapters.isEmpty()) {
            return this.chapters;
        }
        String chapListPath = PATH.getChapListPathName_New(this.book.mBookID);
        try {
            if (FILE.isExist(chapListPath)) {
                LOG.I("LOG", "-------Start XML Parser-------"); //$NON-NLS-1$
                XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                ChapterListHandler handler = new ChapterListHandler();
                xmlReader.setContentHandler(handler);
                FileInputStream in = new FileInputStream(chapListPath);
                try {
                    xmlReader.parse(new InputSource(in));
                } finally {
                    in.close();
                }
                this.chapters = handler.chapters;
                this.version = handler.version;
                this.pvsCount = handler.previousVersion;
                // A file with no "ccv" leaves the handler at -1, which is stored as 0. This marks
                // the list as loaded, so a later download with a "ccv" above 0 counts as newer
                // content.
                this.chapterVersion = handler.chapterVersion == -1 ? 0 : handler.chapterVersion;
                this.completeFlag = handler.bookSign;
                this.chapterTotal = this.chapters.size();
                LOG.I("LOG", "-------ZYEPUB End XML Parser-------"); //$NON-NLS-1$
            }
        } catch (Exception e) {
            // Any parse or read failure, including a NumberFormatException from a non-numeric
            // value, deletes the local file. chapterTotal drops to 0 so the next request starts
            // from sid=1, but chapters keeps whatever it held before.
            FILE.delete(chapListPath);
            this.chapterTotal = 0;
            LOG.e(e);
        }

        return this.chapters;
    }

    /**
     * Starts an asynchronous download of the chapters after the held ones into CACHE_PATH. The
     * result is handled later by the listener, not returned here.
     */
    private void requestChapterList() {
        // A pending request is cancelled and its partly written download file removed before the
        // new one starts, because both use the same CACHE_PATH.
        if (this.httpRequest != null) {
            this.httpRequest.cancel();
            this.httpRequest = null;
            FILE.delete(EpubChapterListCache.CACHE_PATH);
        }

        this.cancelled = false;
        // A book id of 0 sends no request, and no message is posted either.
        if (this.book.mBookID == 0) {
            return;
        }
        // Asks for chapters starting at the 1-based id after the held count, with the local list
        // version. For example, 120 held chapters and version 5 give "&sid=121&vs=5".
        String url = URL.URL_CHAP_LIST_NEW + "&bid=" + this.book.mBookID + "&sid=" + (this.chapterTotal + 1) + "&vs="
                + this.version;
        // The timestamp parameter is added only when the book reports new chapters, so the request
        // URL changes from one call to the next in that case.
        if (this.book.mNewChapCount > 0) {
            url = url + "&timestamp=" + DATE.getFixedTimeStamp();
        }
        this.httpRequest = new CacheHttpClient();
        this.httpRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int event, Object data) {
                switch (event) {
                    // Event 0 always posts 920002, and also posts 114 when loading is shown and
                    // the user has not cancelled.
                    case 0: {
                        APP.sendEmptyMessage(920002);
                        if (EpubChapterListCache.this.showLoading
                                && !EpubChapterListCache.isCancelled(EpubChapterListCache.this)) {
                            APP.sendEmptyMessage(114);
                        }

                        break;
                    }
                    // Event 7 runs the merge of the downloaded file.
                    case 7: {
                        EpubChapterListCache.handleCachedChapters(EpubChapterListCache.this);
                        break;
                    }
                }
            }
        });
        this.httpRequest.download(URL.appendURLParam(url), EpubChapterListCache.CACHE_PATH);
    }

    /**
     * Parses the downloaded file and merges it into the local file and the held list. Every
     * failure is caught here and reported as message 920002, plus 114 when loading is shown and
     * not cancelled, so nothing is thrown to the listener.
     */
    private void mergeCachedChapters() { // 解析和合并章节列表缓存文件
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            String chapListPath = PATH.getChapListPathName_New(this.book.mBookID);
            File cacheFile = new File(EpubChapterListCache.CACHE_PATH);
            if (cacheFile.exists()) {
                ChapterListHandler handler = new ChapterListHandler();
                xmlReader.setContentHandler(handler);
                // A cancelled request still leaves its download file in place; only message 920002
                // is sent.
                if (this.cancelled) {
                    APP.sendEmptyMessage(920002);
                    return;
                }

                if (!cacheFile.exists()) {
                    APP.sendEmptyMessage(920002);
                    return;
                }

                FileInputStream in = new FileInputStream(EpubChapterListCache.CACHE_PATH);
                try {
                    xmlReader.parse(new InputSource(in));
                } finally {
                    in.close();
                }
                // Recorded before anything else so that a later loadChapters sees whether the
                // downloaded version differs from the local one.
                this.cachedVersion = handler.version;
                boolean modified;
                boolean contentDeleted = false;
                // Content counts as changed only when both content versions are known and the
                // downloaded one is higher, for example local 0 and downloaded 2. Message 920017
                // is posted once per book, guarded by a preference key that includes the book id.
                if (this.chapterVersion != -1 && handler.chapterVersion != -1
                        && handler.chapterVersion > this.chapterVersion) {
                    if (!PreferenceStore.getInstance().getBoolean(
                            "chapter_content_delete_dialog" + this.book.mBookID, false)) {
                        PreferenceStore.getInstance().putBoolean(
                                "chapter_content_delete_dialog" + this.book.mBookID, true);
                        APP.sendEmptyMessage(920017);
                    }

                    contentDeleted = true;
                }

                // Since && binds tighter than ||, this reads: null, or empty with no content
                // change. A download with no chapters but a raised content version still goes
                // through the rewrite branch.
                if (handler.chapters == null || (handler.chapters.isEmpty()) && (!contentDeleted)) {
                    modified = false;
                } else {
                    // 版本不一致时删除本地章节列表，改用新下载的列表
                    if (this.cachedVersion != this.version) {
                        FILE.delete(chapListPath);
                    }
                    this.pvsCount = handler.previousVersion;
                    // The local file survives only when the downloaded version equals the local
                    // one. For example, local 5 and downloaded 5 rewrite the file as held plus new
                    // chapters, while local 5 and downloaded 6 replace it with a copy of the
                    // download.
                    if (FILE.isExist(chapListPath)) {
                        // Must run before the in-memory merge below, because writeChapterListXml
                        // writes this.chapters as the old part; appending first would write the
                        // new chapters twice.
                        this.writeChapterListXml(handler.chapters, handler.version, handler.previousVersion,
                                handler.chapterVersion, handler.bookSign);
                    } else {
                        FILE.createEmptyFile(chapListPath);
                        new File(chapListPath).createNewFile();
                        FILE.copy(EpubChapterListCache.CACHE_PATH, chapListPath);
                    }

                    // The download file is removed only after a successful rewrite or copy; on the
                    // no-change path it is left at CACHE_PATH.
                    FILE.delete(EpubChapterListCache.CACHE_PATH);
                    modified = true;
                }

                // When both the held and the downloaded lists are empty it posts 114 and returns
                // early. In that case chapterTotal is not updated and neither 1141 nor 920002 is
                // posted.
                if (this.showLoading) {
                    if ((this.chapters == null || (this.chapters.size() == 0))
                            && ((handler.chapters == null || (handler.chapters.isEmpty())))) {
                        APP.sendEmptyMessage(114);
                        return;
                    }

                    if (!this.cancelled) {
                        APP.sendEmptyMessage(113);
                    }
                }

                // If either list is empty, the downloaded one replaces the held one, but only when
                // it has items. If nothing is held and nothing was downloaded, chapters stays as
                // it was.
                if ((this.chapters == null) || (this.chapters.size() <= 0) || (handler.chapters == null)
                        || (handler.chapters.size() <= 0)) {
                    if (handler.chapters.size() > 0) {
                        this.chapters = handler.chapters;
                        this.cachedVersion = handler.version;
                        this.pvsCount = handler.previousVersion;
                        this.completeFlag = handler.bookSign;
                    }
                } else {
                    // Downloaded chapters are appended only when the first held and first
                    // downloaded items differ in getChapIndex. For example, held chapters starting
                    // at 0 and a download starting at 120 are appended. When both start at the
                    // same index, the held list is kept unchanged and only the version fields
                    // below are updated.
                    if (((NormeZaChapterItem) this.chapters.get(0)).getChapIndex() != ((NormeZaChapterItem) handler.chapters
                            .get(0)).getChapIndex()) {
                        this.chapters.addAll(this.chapters.size(), handler.chapters);
                    }
                    this.cachedVersion = handler.version;
                    this.pvsCount = handler.previousVersion;
                    this.completeFlag = handler.bookSign;
                }

                // The count follows the held list after merging, so the next request asks for the
                // chapters after it.
                this.chapterTotal = this.chapters == null ? 0 : this.chapters.size();
                if ((this.chapters != null) && (!this.chapters.isEmpty())) {
                    // 1141 is posted only when the file was rewritten or replaced and chapters are
                    // held; 920002 is posted when no chapters are held.
                    if (modified) {
                        APP.sendEmptyMessage(1141);
                    }
                } else {
                    APP.sendEmptyMessage(920002);
                }
            } else {
                // No download file was found: it posts 920002, and 114 when loading is shown and
                // not cancelled.
                APP.sendEmptyMessage(920002);
                if (this.showLoading && !this.cancelled) {
                    APP.sendEmptyMessage(114);
                }
            }

            return;
        } catch (Exception e) {
            LOG.e(e);
            APP.sendEmptyMessage(920002);
            if (!this.showLoading || (this.cancelled)) {
                return;
            }

            APP.sendEmptyMessage(114);
            return;
        }
    }

    /**
     * Writes the held chapters followed by newChapters as one list file. The XML goes to a ".tmp"
     * file first and is renamed onto the list path only after the whole document is written. Any
     * serializer or I/O exception closes the stream, skips the rename and propagates to the
     * caller.
     */
    private void writeChapterListXml(ArrayList<ChapterItem> newChapters, int vs, int pvs, int ccv, String bookSign)
            throws Exception {
        int oldCount;
        int newCount;
        // The temporary file sits next to the list file, so the existing list stays in place until
        // the final rename.
        String tmpPath = PATH.getChapListPathName_New(this.book.mBookID) + ".tmp";
        File tmpFile = new File(tmpPath);
        tmpFile.createNewFile();
        FileOutputStream stream = new FileOutputStream(tmpFile);
        try {
        long startTime = System.currentTimeMillis();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(stream, "UTF-8");
        // A null list on either side counts as zero chapters, so the other side is written alone.
        if (newChapters == null) {
            newCount = 0;
        } else {
            newCount = newChapters.size();
        }

        if (this.chapters == null) {
            oldCount = 0;
        } else {
            oldCount = this.chapters.size();
        }

        // Elements are written in the order vs, pvs, ccv, bs, page/totalRecord and then cls/cp.
        // The handler needs only one element open at a time at each level, and reads them back
        // from this layout.
        serializer.startDocument("UTF-8", Boolean.valueOf(false));
        serializer.startTag(null, "cb");
        serializer.startTag(null, "vs");
        serializer.text(String.valueOf(vs));
        serializer.endTag(null, "vs");
        serializer.startTag(null, "pvs");
        serializer.text(String.valueOf(pvs));
        serializer.endTag(null, "pvs");
        serializer.startTag(null, "ccv");
        serializer.text(String.valueOf(ccv));
        serializer.endTag(null, "ccv");
        serializer.startTag(null, "bs");
        serializer.text(bookSign);
        serializer.endTag(null, "bs");
        serializer.startTag(null, "page");
        serializer.startTag(null, "totalRecord");
        // totalRecord is the combined count, for example 120 held and 10 new give 130; the handler
        // ignores this value on reading.
        serializer.text(String.valueOf(newCount + oldCount));
        serializer.endTag(null, "totalRecord");
        serializer.endTag(null, "page");
        serializer.startTag(null, "cls");
        int index;
        // Every held item must be a NormeZaChapterItem, or the cast throws.
        for (index = 0; index < oldCount; ++index) {
            NormeZaChapterItem item = (NormeZaChapterItem) this.chapters.get(index);
            serializer.startTag(null, "cp");
            serializer.startTag(null, "id");
            // Ids are rewritten as 1-based positions. The handler stores id - 1 as the index, so
            // held item 0 is written as id 1 and read back as index 0.
            serializer.text(String.valueOf(index + 1));
            serializer.endTag(null, "id");
            serializer.startTag(null, "cn");
            serializer.text(item.mName);
            serializer.endTag(null, "cn");
            serializer.startTag(null, "cv");
            serializer.text(String.valueOf(item.getEditVersion()));
            serializer.endTag(null, "cv");
            serializer.startTag(null, "cs");
            serializer.text(String.valueOf(item.isDeleted() ? 1 : 0));
            serializer.endTag(null, "cs");
            serializer.startTag(null, "wc");
            serializer.text(String.valueOf(item.mWordCount));
            serializer.endTag(null, "wc");
            serializer.startTag(null, "lev");
            serializer.text(String.valueOf(item.mLevel));
            serializer.endTag(null, "lev");
            serializer.startTag(null, "cdu");
            serializer.text(item.mChapFiles);
            serializer.endTag(null, "cdu");
            serializer.startTag(null, "cwc");
            String value = item.mChapWords;
            // A null word or size string is written as an empty element, which the handler then
            // skips, leaving that field as the new item's default.
            serializer.text(value == null ? "" : item.mChapWords);
            serializer.endTag(null, "cwc");
            serializer.startTag(null, "csz");
            value = item.mChapSizes;
            serializer.text(value == null ? "" : item.mChapSizes);
            serializer.endTag(null, "csz");
            serializer.endTag(null, "cp");
        }

        // New chapters are numbered after the held ones. With 120 held, the first new item gets id
        // 121.
        for (index = 0; index < newCount; ++index) {
            NormeZaChapterItem item = (NormeZaChapterItem) newChapters.get(index);
            serializer.startTag(null, "cp");
            serializer.startTag(null, "id");
            serializer.text(String.valueOf(index + oldCount + 1));
            serializer.endTag(null, "id");
            serializer.startTag(null, "cn");
            serializer.text(item.mName);
            serializer.endTag(null, "cn");
            serializer.startTag(null, "cv");
            serializer.text(String.valueOf(item.getEditVersion()));
            serializer.endTag(null, "cv");
            serializer.startTag(null, "cs");
            serializer.text(String.valueOf(item.isDeleted() ? 1 : 0));
            serializer.endTag(null, "cs");
            serializer.startTag(null, "wc");
            serializer.text(String.valueOf(item.mWordCount));
            serializer.endTag(null, "wc");
            serializer.startTag(null, "lev");
            serializer.text(String.valueOf(item.mLevel));
            serializer.endTag(null, "lev");
            serializer.startTag(null, "cdu");
            serializer.text(item.mChapFiles);
            serializer.endTag(null, "cdu");
            serializer.startTag(null, "cwc");
            String value = item.mChapWords;
            serializer.text(value == null ? "" : item.mChapWords);
            serializer.endTag(null, "cwc");
            serializer.startTag(null, "csz");
            value = item.mChapSizes;
            serializer.text(value == null ? "" : item.mChapSizes);
            serializer.endTag(null, "csz");
            serializer.endTag(null, "cp");
        }

        serializer.endTag(null, "cls");
        serializer.endTag(null, "cb");
        serializer.endDocument();
        LOG.I("LOG", "ZYEPUB Chap 2 XML parser Time :" + (System.currentTimeMillis() - startTime));
        stream.flush();
        } finally {
            stream.close();
        }
        // Only reached after the stream has been flushed and closed without error.
        FILE.rename(tmpPath, PATH.getChapListPathName_New(this.book.mBookID));
    }

    /**
     * Static setter used from the progress dialog's cancel callback; it returns the value it was
     * given.
     */
    public static boolean setCancelled(EpubChapterListCache cache, boolean cancelled) {
        cache.cancelled = cancelled;
        return cancelled;
    }

    /**
     * Static getter used from the download listener.
     */
    public static boolean isCancelled(EpubChapterListCache cache) {
        return cache.cancelled;
    }

    /**
     * Loads the local list and returns it at once when it is non-empty and not short. Otherwise it
     * starts a download and returns the held list, which may be null or empty; the update arrives
     * later through APP messages. A book id of 0 skips loading and requesting altogether.
     */
    public ArrayList<ChapterItem> getChapterList(boolean showLoading, int maxNumShown) {
        this.showLoading = showLoading;
        if (this.book.mBookID != 0) {
            this.loadChapters();
            boolean needRefresh = false;
            if (this.chapters != null && (!this.chapters.isEmpty())) {
                // The book's new-chapter count is compared with the held size. For example, 130
                // against 120 held forces a download even though chapters are held.
                if (this.book.mNewChapCount > this.chapters.size()) {
                    needRefresh = true;
                } else if (this.chapters.size() > maxNumShown) {
                    APP.sendEmptyMessage(1141);
                }

            }

            if (this.chapters != null && (!this.chapters.isEmpty()) && !needRefresh) {
                return this.chapters;
            }

            // When Device.getNetType returns -1, no request is made; the tip_net_error toast is
            // shown and 920002 is posted.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.tip_net_error);
                APP.sendEmptyMessage(920002);
            } else {
                // The progress dialog's cancel only sets cancelled. The request keeps running, and
                // the merge then skips its work and messages for that download.
                if (this.showLoading) {
                    APP.showProgressDialog(
                            APP.getString(R.string.refresh_tip), new APP.ProgressDialogListener() {
                                @Override
                                public void onCancel(Object obj) {
                                    EpubChapterListCache.setCancelled(EpubChapterListCache.this, true);
                                }
                            }, null);
                }

                this.requestChapterList();
            }
        }

        return this.chapters;
    }

    // 不显示进度对话框，直接刷新章节列表
    public ArrayList<ChapterItem> refreshChapterList() {
        // Always sends a request after loading, without a progress dialog or loading messages,
        // even when the held list is complete.
        this.showLoading = false;
        if (book.mBookID != 0) {
            this.loadChapters();
            requestChapterList();
        }

        return chapters;
    }

    /**
     * TextUtils.isEmpty also covers a null flag, which the handler leaves when the file has no
     * "bs" element.
     */
    public boolean getIsCompleted() {
        return !TextUtils.isEmpty(this.completeFlag) && this.completeFlag.equalsIgnoreCase("Y");
    }

    /**
     * Returns one less than the held count, for example 119 for 120 chapters; with 0 or 1 chapters
     * it returns Integer.MAX_VALUE.
     */
    public int getMaxChapNum() {
        return this.chapterTotal > 1 ? this.chapterTotal - 1 : 2147483647;
    }

    /**
     * SAX handler that turns one chapter list XML document into chapters and version fields. It
     * follows the current element with an int flag built from the FLAG_ constants, so it expects
     * the flat layout that writeChapterListXml produces. startDocument must run before any other
     * callback, because it creates both the list and the text buffer.
     */
    public class ChapterListHandler extends DefaultHandler2 {
        /**
         * The chapter whose child elements are being read; it is created when "cp" opens and added
         * to chapters when it closes.
         */
        private NormeZaChapterItem activeChapter;
        public ArrayList<ChapterItem> chapters;

        public String bookSign;

        /**
         * Starts at 0; after the first child of a "cp" closes, the 0x10 bit is cleared as well,
         * which still leaves the flags of later children correct.
         */
        private int flag;

        public int version;
        private StringBuilder sb;

        /**
         * -1 when the document has no "ccv" element; loadChapters and mergeCachedChapters both
         * treat -1 as unknown.
         */
        public int chapterVersion;
        public int previousVersion;

        public ChapterListHandler() {
            super();
            this.previousVersion = 0;
            this.chapterVersion = -1;
        }

        /**
         * Text may arrive in several calls for one element, so it is collected here and read only
         * when the element ends.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            this.sb.append(ch, start, length);
        }

        /**
         * Stores the collected text according to the flag, then clears the matching flag bits. A
         * non-numeric value in a numeric element throws NumberFormatException out of the parse.
         */
        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);
            // Empty elements and elements with no text are skipped, so their fields keep their
            // defaults.
            if (this.sb.length() > 0) {
                String content = this.sb.toString();
                if (this.flag == EpubChapterListCache.FLAG_VS) {
                    this.version = Integer.parseInt(content);
                } else if (this.flag == EpubChapterListCache.FLAG_PVS) {
                    this.previousVersion = Integer.parseInt(content);
                } else if (this.flag == EpubChapterListCache.FLAG_CCV) {
                    this.chapterVersion = Integer.parseInt(content);
                } else if (this.flag != EpubChapterListCache.FLAG_TOTAL_RECORD) {
                    if (this.flag == EpubChapterListCache.FLAG_BOOK_SIGN) {
                        this.bookSign = content;
                    } else if (this.flag == EpubChapterListCache.FLAG_CHAP_NAME) {
                        this.activeChapter.mName = content;
                    } else if (this.flag == EpubChapterListCache.FLAG_ID_INDEX) {
                        this.activeChapter.setIndex(Integer.parseInt(content) - 1);
                    } else if (this.flag == EpubChapterListCache.FLAG_DELETE_STATE) {
                        // Only the text "1" marks a chapter deleted; any other number leaves it
                        // not deleted.
                        this.activeChapter.setDeleted(TextUtils.isEmpty(content) ? false : Integer
                                .parseInt(content) == 1 ? true : false);
                    } else if (this.flag == EpubChapterListCache.FLAG_VERSION_STATE) {
                        this.activeChapter.setEditVersion(Integer.parseInt(content));
                    } else if (this.flag == EpubChapterListCache.FLAG_WORD_STATE) {
                        this.activeChapter.mWordCount = Integer.parseInt(content);
                    } else if (this.flag == EpubChapterListCache.FLAG_LEVEL_STATE) {
                        this.activeChapter.mLevel = Integer.parseInt(content);
                    } else if (this.flag == EpubChapterListCache.FLAG_FILES_STATE) {
                        this.activeChapter.mChapFiles = content;
                    } else if (this.flag == EpubChapterListCache.FLAG_WORDS_STATE) {
                        this.activeChapter.mChapWords = content;
                    } else if (this.flag == EpubChapterListCache.FLAG_SIZES_STATE) {
                        this.activeChapter.mChapSizes = content;
                    }
                }

                this.sb.setLength(0);
            }

            // The chapter is added when "cp" closes, so a "cp" cut off by a parse error is not
            // added.
            if (localName.compareTo(TAG_CP) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_ENTRY;
                this.chapters.add(this.activeChapter);
            } else if (localName.compareTo(TAG_CS) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_DELETED;
            } else if (localName.compareTo(TAG_CV) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_VERSION;
            } else if (localName.compareTo(TAG_WC) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_WORD_COUNT;
            } else if (localName.compareTo(TAG_CN) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_NAME;
            } else if (localName.compareTo(TAG_ID) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_ID;
            } else if (localName.compareTo(TAG_TOTAL_RECORD) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_TOTAL_RECORD;
            } else if (localName.compareTo(TAG_VS) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_VS;
            } else if (localName.compareTo(TAG_PVS) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_PVS;
            } else if (localName.compareTo(TAG_CCV) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CCV;
            } else if (localName.compareTo(TAG_BS) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_BOOK_SIGN;
            } else if (localName.compareTo(TAG_LEV) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_LEVEL;
            } else if (localName.compareTo(TAG_CDU) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_FILES;
            } else if (localName.compareTo(TAG_CWC) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_WORDS;
            } else if (localName.compareTo(TAG_CSZ) == 0) {
                this.flag &= ~EpubChapterListCache.FLAG_CHAP_SIZES;
            }
        }

        /**
         * Runs first in every parse, so a handler reused for a second document starts with a fresh
         * list.
         */
        @Override
        public void startDocument() throws SAXException {
            this.chapters = new ArrayList<>();
            this.sb = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, name, attributes);
            // Clears text gathered before this element opened, such as whitespace between
            // elements, so only this element's own text is parsed.
            this.sb.setLength(0);
            if (localName.compareTo(TAG_CP) == 0) {
                // Each "cp" resets the flag and starts a new item, so state from the top-level
                // elements or from the previous chapter cannot carry over.
                this.flag = 0;
                this.activeChapter = new NormeZaChapterItem("", 0);
                this.flag |= EpubChapterListCache.FLAG_CHAP_ENTRY;
            } else if (localName.compareTo(TAG_CS) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_DELETED;
            } else if (localName.compareTo(TAG_CV) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_VERSION;
            } else if (localName.compareTo(TAG_WC) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_WORD_COUNT;
            } else if (localName.compareTo(TAG_CN) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_NAME;
            } else if (localName.compareTo(TAG_ID) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_ID;
            } else if (localName.compareTo(TAG_TOTAL_RECORD) == 0) {
                this.flag |= EpubChapterListCache.FLAG_TOTAL_RECORD;
            } else if (localName.compareTo(TAG_VS) == 0) {
                this.flag |= EpubChapterListCache.FLAG_VS;
            } else if (localName.compareTo(TAG_PVS) == 0) {
                this.flag |= EpubChapterListCache.FLAG_PVS;
            } else if (localName.compareTo(TAG_CCV) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CCV;
            } else if (localName.compareTo(TAG_BS) == 0) {
                this.flag |= EpubChapterListCache.FLAG_BOOK_SIGN;
            } else if (localName.compareTo(TAG_LEV) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_LEVEL;
            } else if (localName.compareTo(TAG_CDU) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_FILES;
            } else if (localName.compareTo(TAG_CWC) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_WORDS;
            } else if (localName.compareTo(TAG_CSZ) == 0) {
                this.flag |= EpubChapterListCache.FLAG_CHAP_SIZES;
            }
        }
    }
}

/*
 * Keeps a book's chapter list both in memory and in a per-book XML file, and downloads newer
 * chapters from the server as an increment. loadChapters and refreshChapters first parse the local
 * file through readChapterList. requestChapterList then downloads into one shared cache file,
 * starting after the chapters already held. When the download completes, mergeCacheFile parses
 * that file with ChapterListParser. It either appends the new chapters to the local file through
 * writeChapterList or, when the version changed or no local file exists, copies the download over
 * it. Results reach the rest of the app through APP messages, so callers get the current list at
 * once and later updates asynchronously.
 */
package com.torbedor.iReader.read.chap;

import android.text.TextUtils;
import android.util.Xml;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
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

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

import app.core.HttpEventListener;

public class ChapterListCache implements Serializable {
    private static final long serialVersionUID = -384668919236586003L;
    /**
     * Element names read by ChapterListParser; writeChapterList emits the same names as literals,
     * so renaming one here must be matched there.
     */
    public static final String TAG_VS = "vs";
    public static final String TAG_TOTAL_RECORD = "totalRecord";
    public static final String TAG_PVS = "pvs";
    private static final String TAG_CP = "cp";
    private static final String TAG_CN = "cn";
    private static final String TAG_ID = "id";
    private static final String TAG_CS = "cs";
    private static final String TAG_CV = "cv";
    private static final String TAG_WC = "wc";
    private static final String TAG_BS = "bs";

    /**
     * Every child flag of a chapter contains bit 0x10, the value of FLAG_CP, so OR-ing one onto
     * the cp state gives exactly that child's value, e.g. 0x10 | 0x11 = 0x11, which endElement
     * tests by equality; clearing it again gives 0x11 & ~0x11 = 0.
     */
    private static final int FLAG_CP = 0x0010;
    private static final int FLAG_CN = 0x0011;
    private static final int FLAG_ID = 0x0012;
    private static final int FLAG_CS = 0x0013;
    private static final int FLAG_CV = 0x0014;
    private static final int FLAG_WC = 0x0015;
    /**
     * These carry no 0x10 bit and are OR-ed onto a flags value of 0 outside any chapter, e.g. 0 |
     * 0x150 = 0x150 for pvs.
     */
    public static final int FLAG_VS = 0x0100;
    public static final int FLAG_TOTAL_RECORD = 0x0120;
    public static final int FLAG_PVS = 0x0150;
    private static final int FLAG_BS = 0x0130;

    /**
     * Set by loadChapters from its argument and forced to false by refreshChapters; decides
     * whether failures post message 114 and whether mergeCacheFile updates the in-memory list.
     */
    public boolean notifyOnError;
    /**
     * Set by the progress dialog's cancel or setCancelled and reset by each new request; it
     * suppresses result messages and stops a merge before parsing.
     */
    private boolean cancelled;
    /**
     * Version read from the local list file and sent as the vs query parameter.
     */
    public int vsValue;
    /**
     * Holds the parsed pvs value, not the totalRecord element, which the parser ignores.
     */
    public int totalRecord;
    /**
     * Decides the argument of message -114: empty or "N" sends 0, any other text sends 1.
     */
    private String bsText = "";
    public BookItem book;
    public String bookName;
    public ArrayList<ChapterItem> chapters;
    /**
     * At most one download per instance, because requestChapterList cancels the previous one
     * first.
     */
    private CacheHttpClient requestTask;
    /**
     * Static, so every instance downloads into this same file; it is removed after a merge that
     * carried chapters, or when a pending request of the same instance is replaced.
     */
    public static final String CACHE_FILE_PATH = PATH.getCacheDir() + "cl.cache2";
    /**
     * Number of chapters in memory; the next request asks for chapters from chapCount + 1, and
     * getMaxChapNum derives its result from it.
     */
    private int chapCount;
    /**
     * Version reported by the last parsed download; when it exceeds vsValue, readChapterList
     * re-reads the local file even though chapters are already loaded.
     */
    public int cachedVsValue;

    public ChapterListCache(BookItem item) {
        book = item;
        chapCount = 0;
        cachedVsValue = 0;
        totalRecord = 0;
    }

    /**
     * Parses the local file only when nothing is loaded or a download reported a newer version;
     * otherwise it returns the current list unchanged. A parse error is logged before any field is
     * assigned, so the old values stay and the result may be null. On success the list, vsValue,
     * totalRecord, bsText and chapCount are replaced together and message 141 is posted with
     * false.
     */
    private ArrayList<ChapterItem> readChapterList() {
        if ((vsValue < cachedVsValue) || (chapters == null || chapters.isEmpty())) {
            try {
                String path = PATH.getChapListPathName_New(book.mBookID);
                if (FILE.isExist(path)) {
                    LOG.I("LOG", "-------Start XML Parser-------");
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    ChapterListParser xmlHandler = new ChapterListParser();
                    xr.setContentHandler(xmlHandler);
                    // Closed in the finally block even when parse throws; the exception then
                    // reaches the outer catch.
                    FileInputStream inputStream = new FileInputStream(path);
                    InputSource inputSource = new InputSource(inputStream);
                    try {
                        xr.parse(inputSource);
                    } finally {
                        inputStream.close();
                    }

                    chapters = xmlHandler.chapters;
                    vsValue = xmlHandler.vsValue;
                    totalRecord = xmlHandler.pvsValue;
                    bsText = xmlHandler.bsText;
                    chapCount = chapters.size();
                    LOG.I("LOG", "-------End XML Parser-------");

                    APP.sendMessage(141, false);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return chapters;
    }

    /**
     * Any earlier request of this instance is cancelled and its partial cache file deleted before
     * a new one starts. cancelled is reset before the book check, so each call clears an earlier
     * user cancel, even for book id 0.
     */
    private void requestChapterList() {
        if (requestTask != null) {
            requestTask.cancel();
            requestTask = null;
            FILE.delete(CACHE_FILE_PATH);
        }
        cancelled = false;

        if (book.mBookID == 0) {
            return;
        }

        // With 120 chapters loaded and version 3, the query carries sid=121&vs=3, asking only for
        // chapters after those held.
        String url = URL.URL_CHAP_LIST_NEW + "&bid=" + book.mBookID + "&sid=" + (chapCount + 1)
                + "&vs=" + vsValue;
        if (book.mNewChapCount > 0) {
            url = url + "&timestamp=" + DATE.getFixedTimeStamp();
        }
        requestTask = new CacheHttpClient();
        requestTask.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int eventType, Object data) {
                // Event 0 posts message 114 only for a notifying caller that has not cancelled;
                // event 7 runs the merge on the downloaded file.
                if (eventType == 0) {
                    if (notifyOnError && !cancelled) {
                        APP.sendEmptyMessage(114);
                    }
                } else if (eventType == 7) {
                    reloadCache(ChapterListCache.this);
                }
            }
        });
        requestTask.download(URL.appendURLParam(url), CACHE_FILE_PATH);
    }

    /**
     * Static entry point the download listener uses to run the merge on this instance.
     */
    public static void reloadCache(ChapterListCache cache) {
        cache.mergeCacheFile();
    }

    /**
     * Returns the value passed in, not the previous state.
     */
    public static boolean setCancelled(ChapterListCache cache, boolean cancelled) {
        cache.cancelled = cancelled;
        return cancelled;
    }

    public static boolean isCancelled(ChapterListCache cache) {
        return cache.cancelled;
    }

    /**
     * Merges the downloaded file into the local list file and, for refresh callers, into memory.
     * Outcomes are reported by APP messages: 114 for a failure or empty catalogue seen by a
     * notifying caller, 113 for its success, 141 with true when a refresh leaves a non-empty list,
     * and -114 with the bs flag whenever the merge runs to its end.
     */
    private void mergeCacheFile() {
        SAXParserFactory spf = SAXParserFactory.newInstance();

        try {
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            String path = PATH.getChapListPathName_New(book.mBookID);

            FileInputStream inputStream = null;
            File file = new File(CACHE_FILE_PATH);
            if (file.exists()) {

                ChapterListParser xmlHandler = new ChapterListParser();
                xr.setContentHandler(xmlHandler);
                // A cancel at this point abandons the merge, posts no message and leaves the
                // downloaded file in place.
                if (cancelled) {
                    return;
                }


                if (!file.exists()) {
                    return;
                }

                inputStream = new FileInputStream(CACHE_FILE_PATH);
                InputSource inputSource = new InputSource(inputStream);
                try {
                    xr.parse(inputSource);
                } finally {
                    inputStream.close();
                }
                // Recorded even when the download holds no chapters, so a newer version makes the
                // next readChapterList re-read the local file.
                cachedVsValue = xmlHandler.vsValue;
                if (xmlHandler.chapters != null && !xmlHandler.chapters.isEmpty()) {

                    // Deleting the local file sends control to the copy branch below, so on a
                    // version change the download replaces the whole list instead of being
                    // appended to it.
                    if (cachedVsValue != vsValue) {
                        // 因为版本号不同，所以删除原有章节列表
                        FILE.delete(path);
                    }

                    totalRecord = xmlHandler.pvsValue;
                    // writeChapterList appends the download to the in-memory chapters, so those
                    // must match the local file's content; the combined list replaces the file.
                    if (FILE.isExist(path)) {
                        writeChapterList(xmlHandler.chapters, xmlHandler.vsValue,
                                xmlHandler.pvsValue, xmlHandler.bsText);
                    } else {
                        // new file
                        FILE.createEmptyFile(path);
                        File f = new File(path);
                        f.createNewFile();
                        FILE.copy(CACHE_FILE_PATH, path);
                    }
                    // Only a download that carried chapters is deleted here; an empty one stays on
                    // disk.
                    FILE.delete(CACHE_FILE_PATH);
                }

                // In this branch chapters and chapCount are not changed; a notifying caller only
                // learns the outcome from message 113 or 114.
                if (notifyOnError) {
                    // Only an empty list both in memory and in the download posts 114, and that
                    // case returns before message -114.
                    if (chapters == null || chapters.size() == 0) {
                        if (xmlHandler.chapters == null || xmlHandler.chapters.isEmpty()) {
                            // 目录真无内容
                            APP.sendEmptyMessage(114);
                            return;
                        }
                    }
                    if (!cancelled) {
                        APP.sendEmptyMessage(113);
                    }
                } else {
                    // For refresh callers the download reaches memory: when both lists have
                    // chapters it is appended unless its first chapter has the same index as the
                    // first held one, e.g. held indexes 0 to 119 plus a download starting at 120
                    // gives 125 chapters. Either way the new version, pvs and bs values are taken.
                    if (chapters != null && chapters.size() > 0 && xmlHandler.chapters != null
                            && xmlHandler.chapters.size() > 0) {
                        ChapterItem firstCurChap = chapters.get(0);
                        ChapterItem firstNewChap = xmlHandler.chapters.get(0);
                        if (((EBK3ChapterItem) firstNewChap).getChapIndex() != ((EBK3ChapterItem) firstCurChap)
                                .getChapIndex()) {
                            chapters.addAll(chapters.size(), xmlHandler.chapters);
                        }
                        cachedVsValue = xmlHandler.vsValue;
                        totalRecord = xmlHandler.pvsValue;
                        bsText = xmlHandler.bsText;
                    } else if (xmlHandler.chapters.size() > 0) {
                        chapters = xmlHandler.chapters;
                        cachedVsValue = xmlHandler.vsValue;
                        totalRecord = xmlHandler.pvsValue;
                        bsText = xmlHandler.bsText;
                    }
                    // Updating the count makes the next request start after the new last chapter.
                    chapCount = chapters == null ? 0 : chapters.size();
                    if (chapters != null && !chapters.isEmpty()) {
                        APP.sendMessage(141, true);
                    }
                }
                // An empty bs or "N" sends 0; any other bs text, such as "Y", sends 1.
                APP.sendMessage(-114,
                        TextUtils.isEmpty(bsText) || bsText.equalsIgnoreCase("N") ? 0 : 1);
            } else if (notifyOnError && !cancelled) {
                APP.sendEmptyMessage(114);
            }
        } catch (Exception e) {
            LOG.e(e);
            if (notifyOnError && !cancelled) {
                APP.sendEmptyMessage(114);
            }
        }
    }

    /**
     * SAX handler that builds an EBK3ChapterItem for each cp element and collects the vs, pvs and
     * bs values. It tracks the open element in flags instead of a stack, and buffers text until
     * the element ends, because characters may arrive over several calls.
     */
    public class ChapterListParser extends DefaultHandler2 {
        private EBK3ChapterItem currentChapter;
        public ArrayList<ChapterItem> chapters;
        public int vsValue;
        public int pvsValue = 0;
        public String bsText;
        private int flags;
        private StringBuilder textBuffer;

        @Override
        public void characters(char[] ch, int i, int j) throws SAXException {
            super.characters(ch, i, j);
            // The buffer is cleared at every start tag and after each handled end tag, so only the
            // innermost element's text is used.
            textBuffer.append(ch, i, j);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // Text is applied before the flag is cleared, so these checks still see the element
            // being closed; whitespace between tags falls through every branch.
            if (textBuffer.length() > 0) {
                String value = textBuffer.toString();
                if (flags == FLAG_VS) {
                    vsValue = Integer.parseInt(value);
                }

                if (flags == FLAG_PVS) {
                    pvsValue = Integer.parseInt(value);
                } else if (flags == FLAG_TOTAL_RECORD) {
                    // totalRecord（章节总数）不使用
                } else if (flags == FLAG_BS) {
                    bsText = value;
                } else if (flags == FLAG_CN) {
                    currentChapter.mName = value;
                } else if (flags == FLAG_ID) {
                    // ids are 1-based in the file, so id 1 becomes index 0, matching the ids
                    // writeChapterList writes.
                    currentChapter.setIndex(Integer.parseInt(value) - 1);
                } else if (flags == FLAG_CS) {
                    // An empty cs counts as 0, so only the text 1 marks a chapter deleted.
                    boolean isDeleted = (TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value)) == 1;
                    currentChapter.setDeleted(isDeleted);
                } else if (flags == FLAG_CV) {
                    currentChapter.setEditVersion(Integer.parseInt(value));
                } else if (flags == FLAG_WC) {
                    currentChapter.mWordCount = Integer.parseInt(value);
                }
                textBuffer.setLength(0);
            }

            // A chapter is added on its closing tag, after all its child values have been set.
            if (localName.compareTo(TAG_CP) == 0) {
                flags = flags & ~FLAG_CP;
                chapters.add(currentChapter);
            } else if (localName.compareTo(TAG_CS) == 0) {
                flags = flags & ~FLAG_CS;
            } else if (localName.compareTo(TAG_CV) == 0) {
                flags = flags & ~FLAG_CV;
            } else if (localName.compareTo(TAG_WC) == 0) {
                flags = flags & ~FLAG_WC;
            } else if (localName.compareTo(TAG_CN) == 0) {
                flags = flags & ~FLAG_CN;
            } else if (localName.compareTo(TAG_ID) == 0) {
                flags = flags & ~FLAG_ID;
            } else if (localName.compareTo(TAG_TOTAL_RECORD) == 0) {
                flags = flags & ~FLAG_TOTAL_RECORD;
            } else if (localName.compareTo(TAG_VS) == 0) {
                flags = flags & ~FLAG_VS;
            } else if (localName.compareTo(TAG_PVS) == 0) {
                flags = flags & ~FLAG_PVS;
            } else if (localName.compareTo(TAG_BS) == 0) {
                flags = flags & ~FLAG_BS;
            }
        }

        @Override
        public void startDocument() throws SAXException {
            // A fresh list and buffer for each parse; chapters is non-null for any parsed
            // document, even one without cp elements.
            chapters = new ArrayList<ChapterItem>();
            textBuffer = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Clearing here drops text that came before a nested start tag, such as whitespace
            // inside cp.
            textBuffer.setLength(0);
            if (localName.compareTo(TAG_CP) == 0) {
                // Resetting to 0 at each cp drops any state left from the previous chapter before
                // FLAG_CP is set.
                flags = 0;
                currentChapter = new EBK3ChapterItem("", 0);
                flags |= FLAG_CP;
            } else if (localName.compareTo(TAG_CS) == 0) {
                flags = flags | FLAG_CS;
            } else if (localName.compareTo(TAG_CV) == 0) {
                flags = flags | FLAG_CV;
            } else if (localName.compareTo(TAG_WC) == 0) {
                flags = flags | FLAG_WC;
            } else if (localName.compareTo(TAG_CN) == 0) {
                flags = flags | FLAG_CN;
            } else if (localName.compareTo(TAG_ID) == 0) {
                flags = flags | FLAG_ID;
            } else if (localName.compareTo(TAG_TOTAL_RECORD) == 0) {
                flags = flags | FLAG_TOTAL_RECORD;
            } else if (localName.compareTo(TAG_VS) == 0) {
                flags = flags | FLAG_VS;
            } else if (localName.compareTo(TAG_PVS) == 0) {
                flags = flags | FLAG_PVS;
            } else if (localName.compareTo(TAG_BS) == 0) {
                flags = flags | FLAG_BS;
            }
        }
    }

    /**
     * Writes the in-memory chapters followed by the given new ones as one list, numbering ids by
     * position. Output goes to a .tmp file that is renamed over the list only after it is written
     * and closed, so an exception midway leaves the previous list file as it was.
     */
    private void writeChapterList(ArrayList<ChapterItem> chapters, int vs, int pvs, String bs)
            throws Exception {
        String path = PATH.getChapListPathName_New(book.mBookID) + ".tmp";
        File file = new File(path);
        file.createNewFile();
        FileOutputStream stream = new FileOutputStream(file);
        long nTime = System.currentTimeMillis();
        XmlSerializer localXmlSerializer = Xml.newSerializer();
        localXmlSerializer.setOutput(stream, "UTF-8");
        // With 120 chapters held and 5 downloaded, totalRecord is written as 125 and the new
        // chapters get ids 121 to 125.
        int newIncreaseChap = chapters == null ? 0 : chapters.size();
        int oldChapSize = this.chapters == null ? 0 : this.chapters.size();
        localXmlSerializer.startDocument("UTF-8", Boolean.valueOf(false));
        // ChapterListParser ignores the cb, page and cls wrappers, since it reacts only to the
        // TAG_ names.
        localXmlSerializer.startTag(null, "cb");

        localXmlSerializer.startTag(null, "vs");
        localXmlSerializer.text(String.valueOf(vs));
        localXmlSerializer.endTag(null, "vs");

        localXmlSerializer.startTag(null, "pvs");
        localXmlSerializer.text(String.valueOf(pvs));
        localXmlSerializer.endTag(null, "pvs");

        localXmlSerializer.startTag(null, "bs");
        localXmlSerializer.text(bs);
        localXmlSerializer.endTag(null, "bs");

        localXmlSerializer.startTag(null, "page");
        localXmlSerializer.startTag(null, "totalRecord");
        localXmlSerializer.text(String.valueOf(newIncreaseChap + oldChapSize));
        localXmlSerializer.endTag(null, "totalRecord");

        localXmlSerializer.endTag(null, "page");
        localXmlSerializer.startTag(null, "cls");
        // The cast requires every held chapter to be an EBK3ChapterItem; ids come from list
        // position, not from each item's stored index.
        for (int i = 0; i < oldChapSize; i++) {
            EBK3ChapterItem chapterItem = (EBK3ChapterItem) this.chapters.get(i);
            localXmlSerializer.startTag(null, "cp");
            localXmlSerializer.startTag(null, "id");
            localXmlSerializer.text(String.valueOf(i + 1));
            localXmlSerializer.endTag(null, "id");
            localXmlSerializer.startTag(null, "cn");
            localXmlSerializer.text(chapterItem.mName);
            localXmlSerializer.endTag(null, "cn");
            localXmlSerializer.startTag(null, "cv");
            localXmlSerializer.text(String.valueOf(chapterItem.getEditVersion()));
            localXmlSerializer.endTag(null, "cv");
            localXmlSerializer.startTag(null, "wc");
            localXmlSerializer.text(String.valueOf(chapterItem.mWordCount));
            localXmlSerializer.endTag(null, "wc");
            localXmlSerializer.startTag(null, "cs");
            localXmlSerializer.text(String.valueOf(chapterItem.isDeleted() ? 1 : 0));
            localXmlSerializer.endTag(null, "cs");
            localXmlSerializer.endTag(null, "cp");
        }

        // New chapters continue the numbering after the held ones, so their ids in the download
        // are not kept.
        for (int i = 0; i < newIncreaseChap; i++) {
            EBK3ChapterItem chapterItem = (EBK3ChapterItem) chapters.get(i);
            localXmlSerializer.startTag(null, "cp");
            localXmlSerializer.startTag(null, "id");
            localXmlSerializer.text(String.valueOf(oldChapSize + i + 1));
            localXmlSerializer.endTag(null, "id");
            localXmlSerializer.startTag(null, "cn");
            localXmlSerializer.text(chapterItem.mName);
            localXmlSerializer.endTag(null, "cn");
            localXmlSerializer.startTag(null, "cv");
            localXmlSerializer.text(String.valueOf(chapterItem.getEditVersion()));
            localXmlSerializer.endTag(null, "cv");
            localXmlSerializer.startTag(null, "wc");
            localXmlSerializer.text(String.valueOf(chapterItem.mWordCount));
            localXmlSerializer.endTag(null, "wc");
            localXmlSerializer.startTag(null, "cs");
            localXmlSerializer.text(String.valueOf(chapterItem.isDeleted() ? 1 : 0));
            localXmlSerializer.endTag(null, "cs");
            localXmlSerializer.endTag(null, "cp");
        }

        localXmlSerializer.endTag(null, "cls");
        localXmlSerializer.endTag(null, "cb");
        localXmlSerializer.endDocument();
        LOG.I("LOG", "Chap 2 XML parser Time :" + (System.currentTimeMillis() - nTime));
        stream.flush();
        stream.close();
        FILE.rename(path, PATH.getChapListPathName_New(book.mBookID));
    }

    /**
     * Returns the local list at once. When it is empty and a network is available, a cancellable
     * progress dialog is shown and a download starts, whose result arrives only through the
     * messages mergeCacheFile posts. A network type of -1 gets the network error toast instead. A
     * book id of 0 skips everything and returns the current field, which may be null.
     */
    public ArrayList<ChapterItem> loadChapters(boolean notifyOnError) {
        this.notifyOnError = notifyOnError;
        if (book.mBookID != 0) {
            readChapterList();
            if (chapters == null || chapters.isEmpty()) {
                if (Device.getNetType() != -1) {
                    APP.showProgressDialog(APP.getString(R.string.refresh_tip), new APP.ProgressDialogListener() {
                        @Override
                        public void onCancel(Object obj) {
                            cancelled = true;
                        }
                    }, null);
                    requestChapterList();
                } else {
                    APP.showToast(R.string.tip_net_error);
                }
            }
        }
        return chapters;
    }

    /**
     * Always requests the chapters after those held, with notifyOnError off, so the merge updates
     * memory and posts 141 instead of 113 or 114; it returns the list as it was before the
     * download.
     */
    public ArrayList<ChapterItem> refreshChapters() {
        this.notifyOnError = false;
        if (book.mBookID != 0) {
            readChapterList();
            requestChapterList();
        }
        return chapters;
    }

    /**
     * With 50 chapters it returns 49; with 0 or 1 chapters it returns Integer.MAX_VALUE instead.
     */
    public int getMaxChapNum() {
        if (chapCount <= 1) {
            return Integer.MAX_VALUE;
        } else {
            return chapCount - 1;
        }
    }
}

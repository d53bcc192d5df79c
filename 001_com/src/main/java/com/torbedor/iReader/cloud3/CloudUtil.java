/*
 * Shared helpers for the cloud bookshelf: the CloudBookCallback contract, JSON key names and
 * constants, parsers that turn server JSON into CloudShelfBook and CloudBookItem, a download key
 * splitter, and comparators for cloud books, notes, highlights, marks and ideas. showBookDetail
 * starts a detail request, and BookDetailListener parses the response with parseCloudBookItem and
 * answers through the callback. Both date parsers create their own SimpleDateFormat with the
 * pattern yyyy-MM-dd HH:mm:ss, one per call or per list.
 */
package com.torbedor.iReader.cloud3;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.widget.RoundedView;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.Annotation;
import app.core.CloudShelfBook;
import app.core.CloudBookItem;
import app.core.DownloadKeyInfo;
import app.core.NoteBook;
import app.core.StringUtil;

public final class CloudUtil
{

    /**
     * Implemented by the caller of showBookDetail; BookDetailListener calls these through the
     * handler passed along with it.
     */
    public interface CloudBookCallback
    {
        /**
         * Called when the book's file already exists locally.
         */
        void onBookInShelf(CloudShelfBook item, RoundedView view);

        /**
         * Called after the shelf entry took the server's book id and a .zyepub path.
         */
        void onBookReplaced(int oldBookId, CloudShelfBook newItem);

        /**
         * BookDetailListener passes the book id and the new .epub path here, not an error code and
         * message.
         */
        void onError(int code, String msg);

        /**
         * Called once the book is marked as shelved; every shown caller passes false for
         * isInShelf.
         */
        void onFileReady(String filePath, boolean isInShelf);
    }

    public static final int TYPE_TWO = 2;

    public static final int TYPE_THREE = 3;

    public static final int TYPE_ONE = 1;

    public static final int DEFAULT_COUNT = 20;

    /**
     * Sent by BookFetchRequest as the notes, scale notes and marks MD5 of a book.
     */
    public static final String DEFAULT_MD5 = "670b14728ad9902aecba32e22fa4f6bd";

    public static final String SYNC_DEL_LIST = "delList";

    public static final String CLOUD_TAG = "Cloud";

    public static final String ALGORITHM_MD5 = "MD5";

    public static final String ALGORITHM_SHA1 = "SHA1";

    public static final String DEFAULT_SECRET = "1234@5678&0000";

    public static final String SYNC_BOOK_NOTES = "booknotes";

    public static final String SYNC_BOOK_SCALE_NOTES = "bookScaleNotes";
    public static final String SYNC_BOOKMARKS = "bookmarks";
    public static final String SYNC_BOOK_BASE = "bookbase";
    public static final String SYNC_UNIQUE_CHECK = "uniquecheck";
    public static final String SYNC_UNIQUE_CHECKS = "uniquecheks";
    public static final String SYNC_FROM_TYPE = "fromType";
    public static final String SYNC_BOOK_ID = "bookid";
    public static final String SYNC_BOOK_NOTES_MD5 = "booknotesmd5";
    public static final String SYNC_BOOK_SCALE_NOTES_MD5 = "bookScaleNotesMd5";
    public static final String SYNC_BOOKMARKS_MD5 = "bookmarksmd5";
    public static final String SYNC_BOOK_NOTES_VER_LIST = "booknotesVerList";
    public static final String SYNC_BOOKMARKS_VER_LIST = "bookmarksVerList";
    public static final String SYNC_BOOK_SCALE_NOTES_VER_LIST = "bookScaleNotesVerList";
    public static final String SYNC_USR = "usr";
    public static final String SYNC_RGT = "rgt";
    public static final String SYNC_BOOKS = "books";
    public static final String SYNC_VERSION_LIST = "versionlist";
    public static final String RESULT_STATUS = "status";
    public static final String RESULT_MSG = "msg";
    public static final String RESULT_RES = "res";
    public static final String RESULT_TYPE = "type";
    public static final String RESULT_TOTAL_PAGES = "totalPages";
    public static final String RESULT_DEVICE_NAME = "deviceName";
    public static final String RESULT_TOTAL = "total";
    public static final String RESULT_REL_EBK_ID = "relEbkId";
    public static final String RESULT_IS_ASSET = "isAsset";
    public static final String RESULT_DEL_ITEMS = "delItems";
    public static final String RESULT_DEL_LIST = "delList";
    public static final String RESULT_BOOK_LIST = "bookList";
    public static final String CLOUD_BOOK_TYPE = "type";
    public static final String CLOUD_BOOK_CLOUD_TYPE = "cloudType";
    public static final String CLOUD_BOOK_NAME = "name";
    public static final String CLOUD_BOOK_DISK_TYPE = "cloudDiskType";
    public static final String CLOUD_BOOK_DOWNLOAD_URL = "downloadUrl";
    public static final String CLOUD_BOOK_NOTE_COUNT = "noteCount";
    public static final String CLOUD_BOOK_UPDATE_TIME = "updatetime";
    public static final String CLOUD_BOOK_TOTAL = "total";
    public static final String CLOUD_BOOK_AUTHOR = "author";
    public static final String CLOUD_BOOK_SUFFIX = "suffix";
    public static final String CLOUD_BOOK_VERSION = "Version";
    public static final String CLOUD_BOOK_DRM_AUTH = "getDrmAuth";
    public static final String CLOUD_BOOK_CATALOG = "bookCatalog";
    public static final String CLOUD_BOOK_DATA = "data";
    public static final String GENRE_ID = "genreId";
    public static final String GENRE_NAME = "genreName";
    public static final String GENRE_TYPE = "type";
    public static final String GENRE_ORDER_ID = "orderId";
    public static final String BOOK_LCID = "lcid";
    public static final String BOOK_CTIME = "ctime";
    public static final String BOOK_READ_POSITION = "readpostion";
    public static final String BOOK_READ_PERCENT = "readpercent";
    public static final String BOOK_MARK_NUM = "marknum";
    public static final String BOOK_NOTE_NUM = "notenum";
    public static final String BOOK_NOTE_SCALE_NUM = "noteScaleNum";
    public static final String BOOK_MARK_SUMMARY = "marksummary";
    public static final String BOOK_MARK_POSITION = "markpostion";
    public static final String MARK_BOOKMARKS = "bookmarks";
    public static final String MARK_STYLE = "markstyle";
    public static final String MARK_TIME = "marktime";
    public static final String MARK_PERCENT = "markpercent";
    public static final String NOTE_STYLE = "style";
    public static final String NOTE_COLOR = "color";
    public static final String NOTE_SUMMARY = "summary";
    public static final String NOTE_REMARK = "remark";
    public static final String NOTE_POSITION_END = "positionend";
    public static final String NOTE_POSITION_END_L = "positionendl";
    public static final String NOTE_POSITION_START = "positionstart";
    public static final String NOTE_POSITION_START_L = "positionstartl";
    public static final String NOTE_CHAPTER_NAME = "chaptername";
    public static final String NOTE_CHAPTER_ID = "chapterId";
    public static final String NOTE_PARAGRAPH_ID = "paragraphId";
    public static final String NOTE_PARAGRAPH_OFFSET = "paragraphOffset";
    public static final String NOTE_NOTES_TYPE = "notesType";
    public static final String NOTE_VERSION_ID = "versionId";
    public static final String NOTE_TYPE = "type";
    public static final String NOTE_UNIQUE_CHECKS = "uniquecheks";
    public static final String NOTE_DEL_ITEMS = "delItems";
    public static final String SERIAL_BOOK_TYPE = "bookType";
    public static final String SERIAL_CHAPTER_ID = "chapterId";
    public static final String SERIAL_SID = "sid";

    // online books are identified by their book id, local files by their MD5
    public static String getBookIdentifier(BookItem bookItem) {
        // A null book or a missing file gives an empty string, but a complete flag on
        // mDownTotalSize returns the id without checking the file.
        if (bookItem == null) {
            return "";
        } else if (CartoonUtil.isCompleteFlag(bookItem.mDownTotalSize)) {
            // The id is returned as text even when it is 0, giving "0".
            return String.valueOf(bookItem.mBookID);
        } else if (StringUtil.isEmpty(bookItem.mFile) || !FILE.isExist(bookItem.mFile)) {
            return "";
        } else {
            String id = "";
            // Types 5 and 24 fall through to the file MD5 when the id is 0. Types 9 and 10 never
            // hash the file and give an empty string for id 0.
            if (bookItem.mType == 5 || bookItem.mType == 24) {
                if (bookItem.mBookID != 0) {
                    return String.valueOf(bookItem.mBookID);
                }
            } else if (bookItem.mType == 9 || bookItem.mType == 10) {
                if (bookItem.mBookID != 0) {
                    id = String.valueOf(bookItem.mBookID);
                }
                return id;
            }
            // If hashing throws, the error is logged and the empty string is returned.
            try {
                id = core.getFileMD5(bookItem.mFile);
            } catch (Throwable th) {
                LOG.e(th);
            }
            return id;
        }
    }

    /**
     * Only the first pair gets an underscore: concatThree("a", "b", "c") gives "a_bc".
     */
    public static String concatThree(String s2, String s3, String s4) {
        return s2 + "_" + s3 + s4;
    }

    /**
     * concatTwo("a", "b") gives "a_b".
     */
    public static String concatTwo(String s2, String s3) {
        return s2 + "_" + s3;
    }

    private static int checkBookFileMissing(String bookName, int bookType) {
        // Returns 1 only for format 1 when the file is absent from the book dir; for example,
        // format 1 with no file gives 1, and any other format gives 0.
        return (bookType != 1 || FILE.isExist(PATH.getBookDir() + bookName)) ? 0 : 1;
    }

    /**
     * Returns items in array order; the list may be empty if every entry fails.
     */
    public static ArrayList<CloudShelfBook> parseBookList(JSONArray jSONArray) {
        // A null or empty array gives null, not an empty list.
        if (jSONArray == null || jSONArray.length() <= 0) {
            return null;
        }
        ArrayList<CloudShelfBook> items = new ArrayList<>();
        // One SimpleDateFormat instance parses every ctime in the list; a bad date skips only that
        // item.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int len = jSONArray.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject get = jSONArray.getJSONObject(i);
                CloudShelfBook bookItem4 = new CloudShelfBook();
                // bookid, name, ctime and type are required: a missing one throws, the item is
                // logged and skipped, and the loop goes on.
                bookItem4.bookId = get.getInt("bookid");
                bookItem4.bookName = get.getString("name");
                bookItem4.fileName = bookItem4.bookName + "." + get.optString(CLOUD_BOOK_SUFFIX); // the book's file: its name with the file type the list gives
                bookItem4.author = get.optString("author", "");
                String ctime = get.getString("ctime");
                bookItem4.type = get.optInt("lcid");
                bookItem4.format = get.getInt("type");
                bookItem4.status = get.optInt("status");
                // epubFlag here records, through checkBookFileMissing, whether a format 1 file is
                // missing.
                bookItem4.epubFlag = checkBookFileMissing(bookItem4.fileName, bookItem4.format);
                bookItem4.relatedEbkId = get.optInt("relEbkId");
                // isAsset true maps to sourceType 1, and false or absent maps to 0.
                bookItem4.sourceType = !get.optBoolean("isAsset") ? 0 : 1;
                // updateTime holds ctime as epoch milliseconds.
                bookItem4.updateTime = simpleDateFormat.parse(ctime).getTime();
                items.add(bookItem4);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return items;
    }

    /**
     * Splits a key into a prefix before the first underscore and "#$$"-separated parts. For
     * example, "p_a#$$b" gives prefix "p", type 1 and key "_a#$$b"; four parts give type 2, with
     * the last two in extraKey. Other part counts leave type and keys unset, and a null key
     * returns null.
     */
    public static DownloadKeyInfo parseDownloadKey(String key) {
        try {
            DownloadKeyInfo keyInfo = new DownloadKeyInfo();
            keyInfo.prefix = key.split("_")[0];
            // The remainder keeps the underscore, so it stays at the start of key.
            String[] split2 = key.substring(keyInfo.prefix.length()).split("#\\$\\$");
            if (split2.length == 2) {
                keyInfo.type = 1;
                keyInfo.key = split2[0] + "#$$" + split2[1];
            } else if (split2.length == 4) {
                keyInfo.type = 2;
                keyInfo.key = split2[0] + "#$$" + split2[1];
                keyInfo.extraKey = split2[2] + "#$$" + split2[3];
            }
            return keyInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Newest first: a larger updateTime sorts earlier, e.g. 200 before 100, and equal times
     * compare as 0.
     */
    public static Comparator<CloudBookItem> getComparatorCloudDownloadBook() {
        return new Comparator<CloudBookItem>() {
            @Override
            public int compare(CloudBookItem item1, CloudBookItem item2) {
                long time1 = item1.updateTime;
                long time2 = item2.updateTime;
                if (time1 == time2) {
                    return 0;
                }
                return (time1 - time2 > 0 ? 1 : (time1 - time2 == 0 ? 0 : -1)) > 0 ? -1 : 1;
            }
        };
    }

    /**
     * Same newest-first order as the cloud book comparator, applied to note books; NoteListRequest
     * sorts with it.
     */
    public static Comparator<NoteBook> getComparatorCloudNoteBookDate() {
        return new Comparator<NoteBook>() {
            @Override
            public int compare(NoteBook noteBook1, NoteBook noteBook2) {
                long time1 = noteBook1.updateTime;
                long time2 = noteBook2.updateTime;
                if (time1 == time2) {
                    return 0;
                }
                return (time1 - time2 > 0 ? 1 : (time1 - time2 == 0 ? 0 : -1)) > 0 ? -1 : 1;
            }
        };
    }

    /**
     * Orders annotations by style, largest first, e.g. style 3 before style 1.
     */
    public static Comparator<Annotation> getComparatorHighLightDate() {
        return new Comparator<Annotation>() {
            @Override
            public int compare(Annotation annotation, Annotation annotation2) {
                long style1 = annotation.style;
                long style2 = annotation2.style;
                if (style1 == style2) {
                    return 0;
                }
                return (style1 - style2 > 0 ? 1 : (style1 - style2 == 0 ? 0 : -1)) > 0 ? -1 : 1;
            }
        };
    }

    /**
     * Compares the key built from bookDbId, positionS and positionE with compareTo, so highlights
     * with equal keys compare as 0.
     */
    public static Comparator<BookHighLight> getComparatorHighLightUnique() {
        return new Comparator<BookHighLight>() {
            @Override
            public int compare(BookHighLight bookHighLight, BookHighLight bookHighLight2) {
                return (bookHighLight.bookDbId + bookHighLight.positionS + bookHighLight.positionE).compareTo(bookHighLight2.bookDbId + bookHighLight2.positionS + bookHighLight2.positionE);
            }
        };
    }

    /**
     * Same pattern for bookmarks, keyed on mBookID followed by mPositon.
     */
    public static Comparator<BookMark> getComparatorMarkUnique() {
        return new Comparator<BookMark>() {
            @Override
            public int compare(BookMark addMark1, BookMark addMark2) {
                return (addMark1.mBookID + addMark1.mPositon).compareTo(addMark2.mBookID + addMark2.mPositon);
            }
        };
    }

    /**
     * Orders highlights by style, smallest first, the reverse of getComparatorHighLightDate: style
     * 1 before style 3.
     */
    public static Comparator<BookHighLight> getComparatorNoteDate() {
        return new Comparator<BookHighLight>() {
            @Override
            public int compare(BookHighLight bookHighLight, BookHighLight bookHighLight2) {
                long style1 = bookHighLight.style;
                long style2 = bookHighLight2.style;
                if (style1 == style2) {
                    return 0;
                }
                return (style1 - style2 > 0 ? 1 : (style1 - style2 == 0 ? 0 : -1)) > 0 ? 1 : -1;
            }
        };
    }

    /**
     * The key is bookDbId followed by unique, and equal keys compare as 0.
     */
    public static Comparator<PercentIdea> getComparatorPecentIdeaUnique() {
        return new Comparator<PercentIdea>() {
            @Override
            public int compare(PercentIdea ideaMark1, PercentIdea ideaMark2) {
                return (ideaMark1.bookDbId + ideaMark1.unique).compareTo(ideaMark2.bookDbId + ideaMark2.unique);
            }
        };
    }

    /**
     * Does nothing for a null book or callback. A serialized book whose download task is running
     * has that task cancelled and gets no request. Any other book triggers a detail request
     * answered by BookDetailListener.
     */
    public static void showBookDetail(CloudShelfBook bookItem4, Handler handler, RoundedView lottieView, CloudBookCallback callback) {
        if (bookItem4 != null && callback != null) {
            // isSerialized is checked first, so the task manager is consulted only for serialized
            // books.
            if (!bookItem4.isSerialized() || !SerializedEpubTaskManager.getInstance().getDownloadManager().isTaskRunning(bookItem4.getFilePath())) {
                CacheHttpClient httpClient = new CacheHttpClient();
                httpClient.setOnHttpEventListener(new BookDetailListener(bookItem4, handler, callback, lottieView));
                // The URL always asks for cloudType 1 and passes the shelf entry's type as lcid.
                String url = URL.appendURLParam(URL.URL_CLOUDBOOK_DETAIL + "?cloudType=" + 1 + "&bookId=" + bookItem4.bookId + "&lcid=" + bookItem4.type);
                // The dialog stays up until BookDetailListener hides it on event 0 or 5.
                APP.showProgressDialog(APP.getString(R.string.opening_tip));
                httpClient.get2(url);
                return;
            }
            SerializedEpubTaskManager.getInstance().getDownloadManager().cancelTask(bookItem4.getFilePath());
        }
    }

    /**
     * Returns null if bookid, name, type, downloadUrl, updatetime or suffix is missing, or if
     * updatetime does not parse. Optional fields take defaults, e.g. chapterId and sid become 1
     * and drmAuth becomes true.
     */
    public static CloudBookItem parseCloudBookItem(JSONObject jSONObject) {
        try {
            CloudBookItem item = new CloudBookItem();
            item.bookId = jSONObject.getString("bookid");
            item.name = jSONObject.getString("name");
            item.type = jSONObject.getInt("type");
            item.downloadUrl = jSONObject.getString(CLOUD_BOOK_DOWNLOAD_URL);
            String updateString = jSONObject.getString("updatetime");
            item.suffix = jSONObject.getString("suffix");
            item.version = jSONObject.optInt("Version", 0);
            item.drmAuth = jSONObject.optBoolean("getDrmAuth", true);
            item.noteCount = jSONObject.optInt("noteCount", 0);
            item.author = jSONObject.optString("author", "");
            item.chapterId = jSONObject.optInt("chapterId", 1);
            item.sid = jSONObject.optInt("sid", 1);
            item.isPackBook = false;
            // bookCatalog is parsed with fastjson from the embedded JSON string.
            item.bookCatalog = JSON.parseObject(jSONObject.optString("bookCatalog"), BookCatalog.class);
            // isPackBook is true only when a catalog exists with downloadType 1 and bookType 1.
            if (!(item.bookCatalog == null || item.bookCatalog.downloadType != 1 || item.bookCatalog.bookType != 1)) {
                item.isPackBook = true;
            }
            // updateTime is epoch milliseconds read from the yyyy-MM-dd HH:mm:ss string in the
            // device's default time zone.
            item.updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(updateString).getTime();
            return item;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}

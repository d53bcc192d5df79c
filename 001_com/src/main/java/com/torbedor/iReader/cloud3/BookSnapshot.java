package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookNoteCollection;
import app.core.IdeaManager;
import app.core.StringUtil;

/**
 * A snapshot bundling a book's metadata and its annotations (bookmarks, highlights, scale notes).
 * <p>
 * Each loadXxx method has two variants: one loads all annotations by book ID, the other loads
 * only the annotations with the given key IDs.
 */
class BookSnapshot {
    /**
     * Tag string shared by the cloud classes.
     */
    public static final String CLOUD_TAG = "Cloud";

    /**
     * Unique key given at construction; the load methods use their own uniqueKey argument instead.
     */
    private String uniqueKey;
    /**
     * Each count is overwritten by the last load call of its kind and ends as the size of the list
     * returned, or 0 when null is returned.
     */
    private int bookMarkCount;
    private int highLightCount;
    private int noteCount;

    public String bookName;
    public float readPercent;
    public long readTime;
    public String readPosition;
    public int bookType;

    public BookSnapshot(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    /** Load all bookmarks for a book, sorted by unique key. */
    private ArrayList<BookMark> loadBookMarks(long bookId, String uniqueKey) {
        // The query may return null, which counts as zero bookmarks.
        ArrayList<BookMark> markArrayList = DBAdapter.getInstance().queryBookMarksA(bookId);
        bookMarkCount = markArrayList == null ? 0 : markArrayList.size();
        if (bookMarkCount > 0) {
            Collections.sort(markArrayList, CloudUtil.getComparatorMarkUnique());
        }

        bookMarkCount = markArrayList == null ? 0 : markArrayList.size();
        // An empty result is returned as null rather than an empty list, so callers must treat
        // null as "no bookmarks".
        return bookMarkCount == 0 ? null : markArrayList;
    }

    /** Load only specific bookmarks by their key IDs. */
    private ArrayList<BookMark> loadBookMarksByIds(ArrayList<Long> markList, long bookId, String bookUnique) {
        // A null id list is treated as empty.
        bookMarkCount = markList == null ? 0 : markList.size();
        ArrayList<BookMark> markArrayList = new ArrayList<BookMark>();
        for (int i = 0; i < bookMarkCount; i++) {
            // Ids with no stored bookmark are skipped.
            BookMark bookMark = DBAdapter.getInstance().queryBookMarksByKeyId(markList.get(i));
            if (bookMark == null) {
                continue;
            }
            // Stamps the caller's book unique string on each mark before sorting.
            bookMark.mBookUnique = bookUnique;
            markArrayList.add(bookMark);

        }
        bookMarkCount = markArrayList.size();
        if (bookMarkCount == 0) {
            return null;
        }
        // A single element needs no sort.
        if (bookMarkCount > 1) {
            Collections.sort(markArrayList, CloudUtil.getComparatorMarkUnique());
        }
        return markArrayList;
    }

    /**
     * Builds a JSON record for a single bookmark.
     *
     * <p>An empty or null summary is sent as an empty string.</p>
     *
     * @param mark       the bookmark to serialize
     * @param bookUnique the book's unique string for building the compound unique key
     * @return the JSON object for the upload payload
     */
    private JSONObject buildMarkJson(BookMark mark, String bookUnique) {
        // The server matches bookmarks by this key, built from the book unique string and the mark
        // position; the version lists in CloudBackupTask are keyed by the same "uniquecheck"
        // field.
        String uniquecheck = CloudUtil.concatTwo(bookUnique, mark.mPositon);
        JSONObject object = new JSONObject();
        String summary = "";
        // If a put throws, the fields added before it are still returned.
        try {
            object.put("uniquecheck", uniquecheck);
            if (!StringUtil.isEmpty(mark.mSummary)) {
                summary = mark.mSummary;
            }
            object.put("marksummary", summary);
            object.put("markpostion", mark.mPositon);
            object.put("markpercent", mark.mPercent);
            object.put("markstyle", mark.mStyle);
            object.put("marktime", mark.mDate);
        } catch (JSONException e) {
        }
        return object;
    }

    /** Load the main BookItem record. Returns null if it cannot be read from the database. */
    private BookItem loadBook(long bookId, String uniqueKey) {
        BookItem bookItem = null;
        // Any failure returns null, including a missing row that makes bookItem.mName throw.
        // Fields assigned before the failure keep their new values.
        try {
            bookItem = DBAdapter.getInstance().queryBook(bookId);
            bookName = bookItem.mName;
            readPercent = bookItem.mReadPercent;
            readPosition = bookItem.mReadPosition;
            readTime = bookItem.mReadTime;
            bookType = bookItem.mType;
        } catch (Exception e) {
            return null;
        }
        return bookItem;
    }

    /** Load only specific highlights by their key IDs. */
    private ArrayList<BookHighLight> loadHighLightsByIds(ArrayList<Long> noteList, long bookId, String bookUnique) {
        // A null id list is treated as empty. Ids with no stored highlight are skipped.
        highLightCount = noteList == null ? 0 : noteList.size();
        ArrayList noteArrayList = new ArrayList();
        for (int i = 0; i < highLightCount; i++) {
            BookHighLight highlight = DBAdapter.getInstance().queryHighLightByKeyID(noteList.get(i));
            if (highlight == null) {
                continue;
            }
            // The highlight key combines the book unique string with the start and end positions.
            highlight.unique = CloudUtil.concatThree(bookUnique, highlight.positionS, highlight.positionE);
            noteArrayList.add(highlight);
        }
        highLightCount = noteArrayList.size();
        if (highLightCount <= 0) {
            return null;
        }
        if (highLightCount > 1) {
            Collections.sort(noteArrayList, CloudUtil.getComparatorHighLightUnique());
        }
        return noteArrayList;
    }

    /** Load all highlights for a book, sorted by unique key. */
    private ArrayList<BookHighLight> loadHighLights(long bookId, String uniqueKey) {
        ArrayList<BookHighLight> bookHighLightArrayList = DBAdapter.getInstance().queryHighLightsList(bookId);
        highLightCount = bookHighLightArrayList == null ? 0 : bookHighLightArrayList.size();
        if (highLightCount > 1) {
            Collections.sort(bookHighLightArrayList, CloudUtil.getComparatorHighLightUnique());
        }

        highLightCount = bookHighLightArrayList == null ? 0 : bookHighLightArrayList.size();
        return highLightCount == 0 ? null : bookHighLightArrayList;
    }

    /** Load only specific scale notes by their key IDs. */
    private ArrayList<PercentIdea> loadNotesByIds(ArrayList<Long> noteList, long bookId, String bookUnique) {
        // As with marks and highlights, ids with no stored idea are skipped, so the count can be
        // smaller than the id list.
        noteCount = noteList == null ? 0 : noteList.size();
        ArrayList<PercentIdea> noteArrayList = new ArrayList<PercentIdea>();
        for (int i = 0; i < noteCount; i++) {
            PercentIdea bookNote = IdeaManager.getInstance().queryIdea(noteList.get(i));
            if (bookNote != null) {
                noteArrayList.add(bookNote);
            }
        }
        noteCount = noteArrayList.size();
        if (noteCount <= 0) {
            return null;
        }
        // Scale notes are returned in id-list order and are never sorted.
        return noteArrayList;
    }

    /** Load all scale notes for a book. */
    private ArrayList<PercentIdea> loadNotes(long bookId, String uniqueKey) {
        // Returned in query order; an empty or null result becomes null.
        ArrayList<PercentIdea> bookNoteArrayList = IdeaManager.getInstance().getPercentIdeas(bookId);
        noteCount = bookNoteArrayList == null ? 0 : bookNoteArrayList.size();
        return noteCount == 0 ? null : bookNoteArrayList;
    }

    /**
     * Full load: book metadata + all bookmarks + all highlights + all scale notes + delete list.
     */
    public BookNoteCollection.BookEntry loadAll(long bookId, String uniqueKey) {
        // Runs first so the public metadata fields are set. bookItem may be null; the entry is
        // built anyway.
        BookItem bookItem = loadBook(bookId, uniqueKey);
        BookNoteCollection.BookEntry bookEntry = new BookNoteCollection.BookEntry(bookItem);
        bookEntry.setBookMarks(loadBookMarks(bookId, uniqueKey));
        bookEntry.setNotes(loadHighLights(bookId, uniqueKey));
        bookEntry.setScaleNotes(loadNotes(bookId, uniqueKey));
        // Pending deletions for this book are read from the cache and sent with the entry.
        bookEntry.setDeleteList(CloudSyncManager.getInstance().getCache(uniqueKey));
        return bookEntry;
    }

    /**
     * Targeted load: only the specified highlight IDs, mark IDs, and scale note IDs.
     */
    public BookNoteCollection.BookEntry loadAllByIds(ArrayList<Long> noteIds, ArrayList<Long> markIds, ArrayList<Long> scaleIds, long bookId, String uniqueKey) {
        BookItem bookItem = loadBook(bookId, uniqueKey);
        BookNoteCollection.BookEntry bookEntry = new BookNoteCollection.BookEntry(bookItem);
        // uniqueKey is used as the book unique string inside every annotation key.
        bookEntry.setBookMarks(loadBookMarksByIds(markIds, bookId, uniqueKey));
        bookEntry.setNotes(loadHighLightsByIds(noteIds, bookId, uniqueKey));
        bookEntry.setScaleNotes(loadNotesByIds(scaleIds, bookId, uniqueKey));
        bookEntry.setDeleteList(CloudSyncManager.getInstance().getCache(uniqueKey));
        return bookEntry;
    }


}

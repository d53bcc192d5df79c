package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.DB.ChapVoteDBAdapter;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chapter vote records and failed votes, kept in the chapter-vote database with a memory cache of records.
 */
public class VoteCacheManager {

    private static final Map<String, RecordInfo> sRecords = new HashMap<>();

    private static String key(String bookId, String chapIndex) {
        return bookId + "_" + chapIndex;
    }

    private static ChapVoteDBAdapter adapter() {
        ChapVoteDBAdapter adapter = ChapVoteDBAdapter.getInstance();
        adapter.open();
        return adapter;
    }

    public static void init() {
        adapter();
    }

    public static SQLiteDatabase getDB() {
        return adapter().mDB;
    }

    public static void save(RecordInfo record) {
        adapter().saveVote(record);
        synchronized (sRecords) {
            sRecords.remove(key(record.bookId, String.valueOf(record.chapIndex)));
        }
    }

    /** The reader toggled a chapter vote: stores the record and notes the vote for plugins (VoteState). */
    public static void updateRecord(RecordInfo record) {
        VoteState.hasVoted = true;
        adapter().saveVote(record);
        synchronized (sRecords) {
            sRecords.put(key(record.bookId, String.valueOf(record.chapIndex)), record);
        }
    }

    public static boolean isVoted(String bookId, int chapIndex) {
        return adapter().isVoted(bookId, String.valueOf(chapIndex));
    }

    public static RecordInfo getRecord(String bookId, String chapIndex) {
        String key = key(bookId, chapIndex);
        synchronized (sRecords) {
            RecordInfo cached = sRecords.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Cursor cursor = adapter().queryVote(bookId, chapIndex);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            RecordInfo record = new RecordInfo();
            record.bookId = bookId;
            record.chapIndex = cursor.getInt(cursor.getColumnIndex(ChapVoteDBAdapter.chapIndexColumn));
            record.status = cursor.getInt(cursor.getColumnIndex(ChapVoteDBAdapter.voteCountColumn));
            record.pageStart = cursor.getInt(cursor.getColumnIndex(ChapVoteDBAdapter.expireColumn));
            record.pageEnd = cursor.getInt(cursor.getColumnIndex(ChapVoteDBAdapter.isShowColumn));
            record.timestamp = cursor.getLong(cursor.getColumnIndex(ChapVoteDBAdapter.startTimeColumn));
            record.synced = cursor.getInt(cursor.getColumnIndex(ChapVoteDBAdapter.isVotedColumn)) == ChapVoteDBAdapter.votedValue;
            synchronized (sRecords) {
                sRecords.put(key, record);
            }
            return record;
        } finally {
            Util.close(cursor);
        }
    }

    public static boolean hasState(String bookId, int chapIndex) {
        return getRecord(bookId, String.valueOf(chapIndex)) != null;
    }

    public static Map<String, List<StatRecord>> getAllFailVote() {
        return adapter().getFailVotesByBook();
    }

    /** A vote that did not reach the server: kept to be sent again. */
    public static void saveItem(String bookId, String chapter, String value) {
        adapter().saveFailVote(bookId, chapter, value);
    }

    /** A vote the server took: no longer a failed one. */
    public static void putKey(String bookId, String chapter) {
        adapter().removeFailVote(bookId, chapter);
    }

    public static void putKeys(String bookId, List<String> chapters) {
        adapter().removeFailVotesInChapters(bookId, chapters);
    }

    public static void clear() {
        synchronized (sRecords) {
            sRecords.clear();
        }
    }

    public static void clearCache() {
        clear();
    }

    /** Drops a deleted book's vote records. */
    public static void clear(String bookId) {
        adapter().deleteChapVotes(bookId);
        synchronized (sRecords) {
            sRecords.keySet().removeIf(k -> k.startsWith(bookId + "_"));
        }
    }

    public static void remove(String bookId) {
        clear(bookId);
    }
}

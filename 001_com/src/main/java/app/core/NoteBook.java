package app.core;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A book's note record on the cloud (name, read position, note and mark counts), under the
 * field names of its several callers: the cloud list, the backup task, the plugin and the notes page.
 */
public class NoteBook implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String bookId;
    public String bookUuid;
    public String name;
    public String bookName;
    public String noteBookName;
    public String author;
    public String bookPath;
    public int type;
    public int flag;
    public String readPosition;
    public float readPercent;
    public float progress;
    public long updateTime;
    public long timestamp;
    public int markNum;
    public int noteNum;
    public int noteScaleNum;
    public int noteCount;
    public int markCount;
    public int bookmarkCount;
    public int highlightCount;
    public int totalCount;
    /** Whether the row is checked in the edit list. */
    public boolean selected;

    public String mUnique;
    public String mBookName;
    public int mNotenums;
    public int mMarknums;
    public int mScaleNotenums;
    public int mTotalNoteNum;
    public long mLastUpdateTime;
    public int mBookType;
    public String mReadpostion;
    public float mReadpercent;
    public boolean mEdit;

    /** Reads one entry of the server's note-book list (the keys NoteBackupTask writes). */
    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        bookId = json.optString("bookid", "");
        bookUuid = bookId;
        id = bookId;
        name = json.optString("name", "");
        bookName = name;
        noteBookName = name;
        author = json.optString("author", "");
        type = json.optInt("type", 0);
        flag = json.optInt("flag");
        readPosition = json.optString("readpostion", "");
        bookPath = readPosition;
        readPercent = (float) json.optDouble("readpercent", 0);
        progress = readPercent;
        updateTime = json.optLong("updatetime", 0);
        timestamp = updateTime;
        markNum = json.optInt("marknum", 0);
        noteNum = json.optInt("notenum", 0);
        noteScaleNum = json.optInt("noteScaleNum", 0);
        markCount = markNum;
        bookmarkCount = markNum;
        noteCount = noteNum;
        totalCount = json.optInt("total", markNum + noteNum + noteScaleNum);
    }
}

/*
 * Describes one voice-book task (buy, play, open, cache or download) for a book and a list of
 * chapter ids, together with a completion callback and cancel and pause flags. The constructor
 * derives a string key from the book id, the chapters, the action name and the batch flag, and
 * records the creation time. compareTo orders tasks first by type number, then by creation time in
 * a direction that depends on the type.
 */
package app.core;

import java.util.ArrayList;

public class VoiceFeeOrder implements Comparable<VoiceFeeOrder> {
    public static final int    TYPE_BUY         = 0;
    public static final int     TYPE_PLAY_ONLINE         = 1;
    public static final int    TYPE_PLAY_OFFLINE        = 2;

    public static final int    TYPE_OPEN        = 3;
    public static final int    TYPE_CACHE       = 4;
    public static final int    TYPE_DOWNLOAD    = 5;
    public static final int    TYPE_PLAY_SIX       = 6;
    public static final int    TYPE_PLAY_SEVEN       = 7;
    public static final int    TYPE_PLAY_EIGHT       = 8;
    public static final int    TYPE_PLAY_NINE       = 9;


    /**
     * TYPE_DEFAULT equals online play, and TYPE_NONE shares the value 0 with TYPE_BUY.
     */
    public static final int    TYPE_DEFAULT     = TYPE_PLAY_ONLINE;
    public static final int    TYPE_NONE        = 0;
    public static final String ACTION_DOWN      = "down";
    public static final String EMPTY_ACTION     = "";
    public static final String ACTION_PLAY      = "play";
    public static final String ACTION_DETAIL    = "detail";

    public int                 bookId;
    public ArrayList<Integer>  chapterIds;
    public int                 taskType;
    public ActionCancelListener<DownloadResult> callback;
    public int                 selectionCount   = 0;
    public boolean             cancelled;
    /**
     * paused is volatile, so a change made on one thread is visible to others without locking;
     * cancelled is a plain field.
     */
    public volatile boolean    paused;
    public int                 status;

    public String              key;
    public long                createTime;
    public boolean             isBatch;
    public int                 bookType;                  // the voice book/download type (getOperations, reqType)

    public String              extra;

    public VoiceFeeOrder(int bookType, boolean isBatch, int bookId, ArrayList<Integer> chapterIds, String pay_type_extra, int taskType,
                         ActionCancelListener<DownloadResult> callback) {
        this.bookId = bookId;
        this.chapterIds = chapterIds;
        this.taskType = taskType;
        this.callback = callback;
        this.isBatch = isBatch;
        // The key is computed once here, and later changes to the fields do not update it.
        this.key = buildKey();
        this.createTime = System.currentTimeMillis();
        this.bookType = bookType;
        this.extra = pay_type_extra;
    }

    private String buildKey() {
        if (isBatch) {
            // The batch key uses chapterIds.hashCode, so two batch orders for the same book with
            // equal chapter lists in the same order and the same action produce the same prefix.
            return bookId + "_" + chapterIds.hashCode() + "_" + toActionName(taskType) + "_batch_"
                    + bookType;
        } else {
            // A single order is keyed by its first chapter, or -1 when there are none; book 12
            // with chapters [5, 6] and type 1 gives "12_5_play". Because types 1, 2, 7, 8 and 9
            // all map to "play", online and offline play of the same chapter share a key.
            return bookId + "_" + getFirstChapterId() + "_" + toActionName(taskType);
        }
    }

    /** 小数,先执行 */
    @Override
    public int compareTo(VoiceFeeOrder another) {
        if (taskType != another.taskType) {
            // Lower type numbers sort first, so a buy (0) precedes an online play (1), which
            // precedes a download (5).
            return taskType - another.taskType;
        } else {
            // Within cache or download, older orders come first: creation times 1000 and 3000 give
            // -2000. Every other type puts newer orders first.
            if (taskType == VoiceFeeOrder.TYPE_DOWNLOAD || taskType == VoiceFeeOrder.TYPE_CACHE)
                return (int) (this.createTime - another.createTime);// 新的后执行
            else
                return (int) (another.createTime - this.createTime);// 新的先执行
        }
    }

    /**
     * Returns -1 when chapterIds is null or empty.
     */
    public int getFirstChapterId() {
        if (chapterIds != null && chapterIds.size() > 0) {
            return chapterIds.get(0);
        }
        return -1;
    }

    public void setSelectionCount(int count) {
        this.selectionCount = count;
    }

    public static boolean isPlayType(int type) {
        // Only types 1, 2, 7 and 8 count as play here; 6 and 9 do not, even though toActionName
        // maps 9 to "play".
        return type == TYPE_PLAY_ONLINE || type == TYPE_PLAY_OFFLINE||type==TYPE_PLAY_EIGHT||type==TYPE_PLAY_SEVEN;
    }

    private String toActionName(int type) {
        switch (type) {
            case VoiceFeeOrder.TYPE_BUY:
                return "buy";
            case VoiceFeeOrder.TYPE_PLAY_ONLINE:
                return "play";
            case VoiceFeeOrder.TYPE_PLAY_OFFLINE:
                return "play";
            case TYPE_OPEN:
                return "open";
            case TYPE_CACHE:
                return "cache";
            case TYPE_DOWNLOAD:
                return "down";
            case TYPE_PLAY_SEVEN:
                return "play";
            case TYPE_PLAY_EIGHT:
                return "play";
            case TYPE_PLAY_NINE:
                return "play";
            default:
                // Type 6 and any unknown value yield an empty action, so a single order's key ends
                // in an underscore, for example "12_5_".
                return EMPTY_ACTION;
        }
    }

}

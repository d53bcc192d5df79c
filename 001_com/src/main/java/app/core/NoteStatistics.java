/*
 * Keeps counts of a book's PercentIdea notes, keyed first by chapter id and then by a double group
 * id, with a total and a private count per bucket. The constructor calls reload, which rebuilds
 * every bucket from IdeaManager through addNote. applyAction and removeNote then adjust existing
 * buckets in place, and countIdeas sums the buckets whose group id falls in a range. The map stays
 * null until the first note is added, and each reader treats null as zero.
 */
package app.core;

import android.annotation.SuppressLint;

import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;
import java.util.Iterator;

public class NoteStatistics {
    public static final int ACTION_UNMARK_PRIVATE = 1;
    public static final int ACTION_MARK_PRIVATE = 2;

    public static final int ACTION_ADD = 0;
    private HashMap<Integer, HashMap<Double, Counts>> statistics;
    private BookItem bookItem;

    public NoteStatistics(BookItem item) {
        bookItem = item;
        reload();
    }

    /**
     * Sums private or total counts over one chapter's group ids in the closed range from start to
     * end. For example, with buckets at 0.2 (total 3) and 0.5 (total 1), the range 0.0 to 0.4
     * gives 3. The method returns 0 when nothing is loaded or the chapter has no buckets.
     */
    public int countIdeas(int file, Double end, Double start, boolean isPrivate) {
        if (this.statistics == null) {
            return 0;
        }
        HashMap<Double, Counts> _fileCount = this.statistics.get(file);
        if (_fileCount == null) {
            return 0;
        }
        Iterator iterator = _fileCount.keySet().iterator();
        int result = 0;
        while (true) {
            if (iterator.hasNext()) {
                Double _offset = (Double) iterator.next();
                // both bounds are compared at double precision
                if (_offset != null && _offset.doubleValue() >= start.doubleValue() && _offset.doubleValue() <= end.doubleValue()) {
                    Counts _counts = _fileCount.get(_offset);
                    if (_counts != null) {
                        result += isPrivate ? _counts.privateCount : _counts.totalCount;
                    }
                }
            } else {
                break;
            }
        }
        return result;
    }

    public void reload() {
        // Replaces the whole map with a fresh count of the stored ideas, discarding local adjustments.
        this.statistics = null;
        for (PercentIdea idea : IdeaManager.getInstance().getPercentIdeas(bookItem.mID)) {
            addNote(idea);
        }
    }

    /**
     * Changes only a bucket that already exists; when the chapter or group bucket is missing, the
     * action is dropped, whereas addNote would create it. Action 0 counts one new note. Actions 1
     * and 2 move one note out of or into the private count and leave the total unchanged.
     */
    public void applyAction(PercentIdea item, int action) {
        HashMap<Double, Counts> innerCounts;
        Counts count;
        if (this.statistics != null && (innerCounts = this.statistics.get(item.chapterId)) != null && (count = innerCounts.get(item.getGroupId())) != null) {
            switch (action) {
                case ACTION_ADD /*0*/:
                    count.totalCount++;
                    if (item.isPrivate()) {
                        count.privateCount++;
                        return;
                    }
                    return;
                case 1:
                    count.privateCount--;
                    return;
                case 2:
                    count.privateCount++;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reverses addNote for one note. Missing buckets are ignored, and a bucket that drops to zero
     * stays in the map.
     */
    public void removeNote(PercentIdea item) {
        HashMap<Double, Counts> innerCounts;
        Counts count;
        if (this.statistics != null && (innerCounts = this.statistics.get(item.chapterId)) != null && (count = innerCounts.get(item.getGroupId())) != null) {
            count.totalCount--;
            if (item.isPrivate()) {
                count.privateCount--;
            }
        }
    }

    /**
     * After this call countIdeas returns 0 until reload or addNote builds a new map.
     */
    public void clear() {
        this.statistics = null;
    }

    @SuppressLint({"UseSparseArrays"})
    public void addNote(PercentIdea item) {
        // Creates the outer map, the chapter bucket and the group bucket on demand, so the first
        // note for any key starts counting from zero.
        if (this.statistics == null) {
            this.statistics = new HashMap();
        }
        HashMap<Double, Counts> innerCounts = this.statistics.get(item.chapterId);
        if (innerCounts == null) {
            innerCounts = new HashMap();
            this.statistics.put(item.chapterId, innerCounts);
        }
        Counts count = innerCounts.get(item.getGroupId());
        if (count == null) {
            count = new Counts();
            innerCounts.put(item.getGroupId(), count);
        }
        count.totalCount++;
        if (item.isPrivate()) {
            count.privateCount++;
        }
    }

    public static class Counts {
        public int privateCount;
        public int totalCount;
    }
}

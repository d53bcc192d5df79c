/*
 * Orders albums for the album list: by pinyin ascending when the owning sort task's type is
 * nonzero, otherwise by time with the newest first.
 */
package cloud.zallenix;

import java.util.Comparator;

import bookmodel.BookItem2;

public class AlbumOrderComparator implements Comparator<BookItem2> {
    public final AlbumSortTask sortTask;

    public AlbumOrderComparator(AlbumSortTask sortTask) {
        this.sortTask = sortTask;
    }

    @Override
    public int compare(BookItem2 left, BookItem2 right) {
        if (sortTask.type != 0) {
            return left.getPinYin().compareTo(right.getPinYin());
        }
        // Compares without subtracting, so large times cannot overflow; for times 5 and 3 the item
        // with 5 sorts first, and equal times return 0.
        return left.getTime() > right.getTime() ? -1 : (right.getTime() > left.getTime() ? 1 : 0);
    }
}

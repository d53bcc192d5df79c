/*
 * Builds a comparator for local book items by sort type: 1 orders by creation time, 2 by file name
 * and 3 by size. When asked, it reverses the result with Collections.reverseOrder. Any other sort
 * type yields null whatever the reverse flag is, so callers must check before sorting.
 */
package com.torbedor.iReader.local.fileindex;

import java.util.Collections;
import java.util.Comparator;

import app.core.LocalBookItem;

public final class FileIndexComparators {
    private FileIndexComparators() {
    }

    public static Comparator<LocalBookItem> getComparator(int sortType, boolean isReverOrder) {
        Comparator<LocalBookItem> comparator = null;
        switch (sortType) {
            case 1:
                comparator = new Comparator<LocalBookItem>() {
                    @Override
                    public int compare(LocalBookItem obj1, LocalBookItem obj2) {
                        final LocalBookItem m1 = obj1;
                        final LocalBookItem m2 = obj2;
                        // Comparing with > and < instead of subtracting avoids overflow. Older
                        // items come first, so the reversed comparator puts the newest first.
                        if (m1.createdTime > m2.createdTime) {
                            return 1;
                        } else if (m1.createdTime < m2.createdTime) {
                            return -1;
                        }
                        return 0;
                    }
                };
                break;
            case 2:
                comparator = new Comparator<LocalBookItem>() {
                    @Override
                    public int compare(LocalBookItem obj1, LocalBookItem obj2) {
                        final LocalBookItem m1 = obj1;
                        // Comparing m2 with m1 makes names run from Z to A, with null names first.
                        // The reversed comparator gives A to Z with nulls last.
                        final LocalBookItem m2 = obj2;
                        // A null name sorts before any non-null name; two null names are equal.
                        if (m1.fileName != null && m2.fileName != null) {
                            // 降序
                            return m2.fileName.compareTo(m1.fileName);
                        } else if (m1.fileName != null) {
                            return 1;
                        } else if (m2.fileName != null) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                };
                break;
            case 3:
                comparator = new Comparator<LocalBookItem>() {
                    @Override
                    public int compare(LocalBookItem obj1, LocalBookItem obj2) {
                        final LocalBookItem m1 = obj1;
                        final LocalBookItem m2 = obj2;
                        // Smaller files come first unless the order is reversed.
                        if (m1.size > m2.size) {
                            return 1;
                        } else if (m1.size < m2.size) {
                            return -1;
                        }
                        return 0;
                    }
                };
                break;
        }

        // A null comparator is never wrapped, so an unknown type still returns null when reversal
        // is requested.
        if (comparator != null && isReverOrder) {
            comparator = Collections.reverseOrder(comparator);
        }
        return comparator;
    }
}

/*
 * Builds the BookFile comparator for a sort type: 1 orders by last-modified time, 2 by sortKey and
 * 3 by size, and each base order puts folders after files. Any other value yields null. With
 * biggerFirst, each comparator is wrapped in Collections.reverseOrder, which puts folders first
 * and then the newest, the largest, or the lowest sortKey first.
 */
package com.torbedor.iReader.local.filelocal;

import java.util.Collections;
import java.util.Comparator;

import app.core.BookFile;

/**
 * 功能：文件排序
 */
public final class FileSortComparator {

    private FileSortComparator() {
    }

    public static Comparator<BookFile> getComparator(int sortType, boolean biggerFirst) {
        Comparator<BookFile> filter = null;
        switch (sortType) {
            case 1:// 时间排序
                filter = new Comparator<BookFile>() {

                    @Override
                    public int compare(BookFile lhs, BookFile rhs) {
                        if (lhs.isFolder() && !rhs.isFolder()) {
                            return 1;
                        }
                        if (rhs.isFolder() && !lhs.isFolder()) {
                            return -1;
                        }
                        // Equal times, like equal sizes below, return 0, so Collections.sort keeps
                        // such entries in their incoming order.
                        if (lhs.file.lastModified() > rhs.file.lastModified()) {
                            return 1;
                        } else if (lhs.file.lastModified() < rhs.file.lastModified()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }

                };
                break;
            case 3:// 大小排序
                filter = new Comparator<BookFile>() {

                    @Override
                    public int compare(BookFile lhs, BookFile rhs) {
                        if (lhs.isFolder() && !rhs.isFolder()) {
                            return 1;
                        }
                        if (rhs.isFolder() && !lhs.isFolder()) {
                            return -1;
                        }
                        if (lhs.size > rhs.size) {
                            return 1;
                        } else if (lhs.size < rhs.size) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }

                };

                break;

            case 2:// 作者排序
                filter = new Comparator<BookFile>() {

                    @Override
                    public int compare(BookFile lhs, BookFile rhs) {
                        if (lhs.isFolder() && !rhs.isFolder()) {
                            return 1;
                        }
                        if (rhs.isFolder() && !lhs.isFolder()) {
                            return -1;
                        }

                        // The base order is descending by sortKey, with non-null keys before null
                        // ones. Example after reversal: keys "b", null, "a" sort as null, "a",
                        // "b".
                        if (lhs.sortKey != null && rhs.sortKey != null) {
                            return rhs.sortKey.compareTo(lhs.sortKey);
                        } else if (lhs.sortKey != null) {
                            return -1;
                        } else if (rhs.sortKey != null) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                };
                break;
        }
        // Returning null for an unsupported type lets callers detect it and skip sorting.
        if (filter != null && biggerFirst)
            filter = Collections.reverseOrder(filter);
        return filter;

    }

}

/*
 * Trims a directory of files with a given suffix by deleting the oldest ones by modification time.
 * Once the count of matching files reaches keepCount, deleteOldFiles sorts them oldest first and
 * deletes the first deleteCount.
 */
package com.torbedor.iReader.voice.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class FileCleaner {
    private File dir;//需要清理的文件夹
    private String suffix;//清理此文件的后缀
    private int keepCount;//总共保留的文件个数
    private int deleteCount;//每次清理文件个数

    /**
     * @param dir         需要清理的文件夹
     * @param suffix      清理此文件的后缀
     * @param keepCount   总共保留的文件个数
     * @param deleteCount 每次清理文件个数
     */
    public FileCleaner(File dir, String suffix, int keepCount, int deleteCount) {
        this.dir = dir;
        this.suffix = suffix;
        this.keepCount = keepCount;
        this.deleteCount = deleteCount;
        // Together with the early return when fewer than keepCount files exist, this keeps the
        // delete loop inside the array bounds.
        if (deleteCount > keepCount) {
            throw new IllegalArgumentException("清理长度大于总长度");
        }
    }

    public void deleteOldFiles() {

        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(suffix);
            }
        });

        if (files != null) {

            if (files.length < keepCount) {
                return;
            }

            // Ascending by lastModified, so the oldest files come first; null entries would sort
            // before all others.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    if (lhs == null && rhs == null) {
                        return 0;
                    } else if (lhs == null) {
                        return -1;
                    } else if (rhs == null) {
                        return 1;
                    } else if (lhs.lastModified() > rhs.lastModified()) {
                        return 1;
                    } else if (rhs.lastModified() > lhs.lastModified()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            // Example: with keepCount 10, deleteCount 3 and 12 matching files, the 3 oldest are
            // deleted and 9 remain; with exactly 10 files, 7 remain. A failed delete is ignored.
            for (int i = 0; i < deleteCount; i++) {
                files[i].delete();
            }
        }
    }
}

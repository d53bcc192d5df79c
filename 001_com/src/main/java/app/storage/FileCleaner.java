/*
 * Keeps a directory from piling up matching files by deleting the oldest ones once a threshold is
 * reached. The constructor rejects a deleteSize above maxSize, and cleanOldFiles lists files whose
 * names end with startWith, sorts them oldest first and deletes the first deleteSize of them.
 */
package app.storage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class FileCleaner {
    public File directory;
    public String startWith;
    public int maxSize;
    public int deleteSize;

    public FileCleaner(File dir, String startWith, int max, int delete) {
        this.directory = dir;
        this.startWith = startWith;
        this.maxSize = max;
        this.deleteSize = delete;
        if (deleteSize > max) {
            throw new IllegalArgumentException("清理长度大于总长度");
        }
    }

    public void cleanOldFiles() {
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(startWith);
            }
        });
        // Nothing happens below maxSize matches; since the constructor keeps deleteSize at most
        // maxSize, the delete loop stays within the array. With max 10, delete 3 and 12 matches,
        // the three oldest go and nine remain.
        if (files == null || files.length < maxSize) {
            return;
        }

        // 按最后修改时间排序，ASCEND
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1.lastModified() > o2.lastModified()) {
                    return 1;
                } else if (o2.lastModified() > o1.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        for (int i = 0; i < deleteSize; i++) {
            files[i].delete();
        }
    }
}

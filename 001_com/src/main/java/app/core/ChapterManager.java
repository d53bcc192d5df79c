package app.core;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Catalogue chapter data kept on the device: the chapters of each book that are downloaded
 * (bookId_chapId.chap2 in the chapter folder). No purchase state is kept here: the server's fee
 * answer decides, so no book counts as free or bought on the device alone.
 */
public class ChapterManager {
    private static final ChapterManager INSTANCE = new ChapterManager();
    private final Map<Integer, Set<Integer>> chapters = new HashMap<Integer, Set<Integer>>();

    public static ChapterManager getInstance() {
        return INSTANCE;
    }

    public synchronized void loadChapters() {
        chapters.clear();
        scan(0);
    }

    public synchronized void refreshBook(int bookId) {
        chapters.remove(bookId);
        scan(bookId);
    }

    public synchronized void release() {
        chapters.clear();
    }

    public boolean isFreeBook(int bookId) {
        return false;
    }

    public boolean isLegalBook(int bookId) {
        return false;
    }

    private void scan(int onlyBookId) {
        File[] files = new File(PATH.getChapDir()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getPath();
            if (!name.endsWith(".chap2")) {
                continue;
            }
            int bookId = PATH.getBookIDByChapPathName(name);
            if (bookId > 0 && (onlyBookId == 0 || onlyBookId == bookId)) {
                Set<Integer> ids = chapters.get(bookId);
                if (ids == null) {
                    ids = new HashSet<Integer>();
                    chapters.put(bookId, ids);
                }
                ids.add(PATH.getChapIDByChapPathName(name));
            }
        }
    }
}

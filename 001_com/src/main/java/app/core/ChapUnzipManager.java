package app.core;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.ChapPackDownloadTask;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The chapter-pack downloads of auto-ordered books: FeeTask queues a pack when the order gives
 * its address and starts it once the order is done; one pack is fetched at a time, and each
 * ChapPackDownloadTask unzips its chapters and moves the queue on.
 */
public class ChapUnzipManager {
    private static final ChapUnzipManager instance = new ChapUnzipManager();

    /** Keyed by the pack's zip path, in queue order. */
    private final LinkedHashMap<String, ChapPackDownloadTask> tasks = new LinkedHashMap<String, ChapPackDownloadTask>();
    /** Zip paths whose order is done, in the order they may start. */
    private final List<String> ready = new ArrayList<String>();
    private ChapPackDownloadTask running;

    public static ChapUnzipManager getInstance() {
        return instance;
    }

    private static String getPackPath(int bookId) {
        return PATH.getChapDir() + bookId + "_pack.zip";
    }

    public synchronized void addTask(int bookId, String url) {
        String path = getPackPath(bookId);
        if (tasks.containsKey(path)) {
            return;
        }
        ChapPackDownloadTask task = new ChapPackDownloadTask();
        task.init(url, path, 0, false);
        tasks.put(path, task);
    }

    /** The order of the book is done: its pack may be fetched. */
    public synchronized void startTask(int bookId) {
        String path = getPackPath(bookId);
        if (tasks.containsKey(path) && !ready.contains(path)) {
            ready.add(path);
        }
        if (running == null) {
            startNext();
        }
    }

    /** Drops the pack (finished, failed or cancelled) and its zip file. */
    public synchronized void cancelTask(String path) {
        ChapPackDownloadTask task = tasks.remove(path);
        ready.remove(path);
        if (task != null && task == running) {
            running = null;
            if (task.isRunning()) {
                task.cancel();
            }
        }
        FILE.delete(path);
    }

    public synchronized void startNext() {
        if (running != null && running.isRunning()) {
            return;
        }
        running = null;
        if (ready.isEmpty()) {
            return;
        }
        running = tasks.get(ready.remove(0));
        if (running != null) {
            running.start();
        }
    }
}

/*
 * Abstract base for a per-book download task. It stores the book type, the book id and a Handler
 * on the main thread. Subclasses supply file operations, path lookup, chapter and book downloads,
 * book and chapter loading, and the downloaded check. onStart and onStop are empty hooks that
 * subclasses may override.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.torbedor.iReader.core.download.logic.DownloadOperations;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

public abstract class AdDownloadTask {

    public int bookType;
    public int bookId;
    public Handler handler;

    public AdDownloadTask(int bookType, int bookId) {
        this.bookType = bookType;
        this.bookId = bookId;
        // The Handler is bound to the main looper, so any Runnable posted through it runs on the
        // UI thread, whichever thread created the task.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    public abstract DownloadOperations getFileManager();

    @NonNull
    public abstract PathProvider getStroageManager();

    public void onStart() {}

    public void onStop() {}

    /**
     * Results come back through the listener, not through a return value.
     */
    public abstract void getBookIds(ActionCancelListener<List<Integer>> actionCancel);

    public abstract void downloadChapter(boolean verify, int bookId, String unzipPath, int flag, ActionCancelListener<DownloadResult> actionCancel, int timeout);

    public abstract void downloadChapterList(boolean verify, ArrayList<Integer> bookIds, String mergedBasePath, int flag, ActionCancelListener<DownloadResult> actionCancel, int timeout);

    public abstract void loadBookInfo(int bookId, PluginRely.OnLoadBookInfoListener listener);

    public abstract void loadChapter(int bookId, PluginRely.OnChapterLoadListener listener);

    public abstract void loadChapterAt(int bookId, int chapterId, String unzipBasePath, PluginRely.OnChapterLoadListener listener);

    public abstract void downloadBook(int bookId, String unzipBasePath, int flag, String signature);

    public abstract boolean isDownloaded(int bookId, int edition);
}

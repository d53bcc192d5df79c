package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;

import java.util.List;

/**
 * Deletes a cartoon's downloaded chapters (chapter ids or DownloadData items) off the UI thread,
 * then sends 202 so the screen closes its dialog and reloads the list; cancel stops the loop.
 */
public class BatchDownloadTask implements Runnable {
    private final String cartoonId;
    private final List<?> chapters;
    private volatile boolean cancelled;

    public BatchDownloadTask(String cartoonId, List<?> chapters) {
        this.cartoonId = cartoonId;
        this.chapters = chapters;
    }

    public void start() {
        cancelled = false;
        SharedThreadPool.execute3(this);
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (chapters != null) {
            PathProvider paths = VoiceDownloadManager.getInstance().getPaths(28);
            for (Object chapter : chapters) {
                if (cancelled) {
                    break;
                }
                int chapterId = chapter instanceof DownloadData ? ((DownloadData) chapter).getChapterId() : (Integer) chapter;
                FILE.delete(paths.getBookFilePath(cartoonId, chapterId));
            }
        }
        APP.sendEmptyMessage(202);
    }
}

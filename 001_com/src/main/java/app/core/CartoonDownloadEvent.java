package app.core;

import android.graphics.Bitmap;

/**
 * A cartoon download message: a page loaded (bitmap, DRM result) or a chapter (paint) download
 * task that changed state. The cartoon id is the book id and the paint id the chapter id.
 */
public class CartoonDownloadEvent {
    public String bookId;
    public String cartoonId;
    public int chapterId;
    public int paintId;
    public int pageId;
    public Bitmap bitmap;
    public int code;
    public String message;
    public int status;
    /** The download state when the event was sent (null for page events). */
    public TaskState task;
    public TaskState downloadState;

    public CartoonDownloadEvent(String bookId, int chapterId, int pageIndex) {
        this.bookId = bookId;
        this.cartoonId = bookId;
        this.chapterId = chapterId;
        this.paintId = chapterId;
        this.pageId = pageIndex;
    }

    public CartoonDownloadEvent(String cartoonId, int paintId, FileDownloadInfo download) {
        this(cartoonId, paintId, 0);
        if (download != null) {
            this.status = download.downloadStatus;
            this.task = new TaskState(download.downloadStatus);
            this.downloadState = this.task;
        }
    }

    public static class TaskState {
        public final int status;
        public final int state;

        TaskState(int status) {
            this.status = status;
            this.state = status;
        }
    }
}

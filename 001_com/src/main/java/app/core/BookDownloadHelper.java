package app.core;

import com.torbedor.iReader.core.download.BookDownloadTask;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;

/**
 * 下载帮助类
 */
public class BookDownloadHelper {

    /**
     * 开始下载
     *
     * @param bookInfo 书籍信息
     */
    public void download(ShelfBookHolder bookInfo) {

        // 加入下载队列
        BookDownloadTask task = new BookDownloadTask(bookInfo);
        Ebk3DownloadManager.getInstance().addDownloadTask(task);

        // Runs after addDownloadTask, toggling the status of the task keyed by this book's path.
        Ebk3DownloadManager.getInstance().toggleTaskStatus(bookInfo.getBookPath());
    }

}

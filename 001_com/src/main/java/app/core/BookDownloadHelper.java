package app.core;

import com.torbedor.iReader.core.download.DownloadTask;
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
    public void startDownload(BookInfo3 bookInfo) {

        // 加入下载队列
        DownloadTask task = new DownloadTask(bookInfo);
        Ebk3DownloadManager.getInstance().addTask(task);

        // Runs after addTask, toggling the status of the task keyed by this book's path.
        Ebk3DownloadManager.getInstance().toggleTaskStatus(bookInfo.getBookPath());
    }

}

/*
 * Base for book backup jobs. It holds the target URL, book key, file path and both listeners.
 * Subclasses implement execute and report the outcome through ResultListener.
 */
package app.backup;

import com.torbedor.iReader.read.Book.BookItem;

import app.core.HttpEventListener;

public abstract class BackupTask {

    public interface ResultListener {

        void onSuccess(String filePath);

        void onError(String filePath);
    }

    public String url;

    public String bookKey;

    public String filePath;

    public HttpEventListener httpListener;

    public ResultListener resultListener;

    public BackupTask(String url) {
        this.url = url;
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public abstract void execute(BookItem bookItem, String saveFileName, int version);
}

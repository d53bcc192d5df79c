package app.core;

import android.os.Handler;

import com.torbedor.iReader.local.filelocal.FileSortComparator;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A job over local book files (scan, add to shelf, delete) run on its own thread, reporting to
 * the screen through handler. The screen may cancel it; the job checks cancelled as it goes.
 */
public abstract class HandlerTask implements Runnable {
    public Handler handler;
    public ArrayList<BookFile> bookList;
    public volatile boolean cancelled;
    public int addedCount;
    public int deletedCount;
    /** How the found files are sorted (the fileSortType setting) and the order for it. */
    public int sortType;
    public Comparator<BookFile> sortComparator;

    public HandlerTask(Handler handler) {
        this.handler = handler;
    }

    public void setSortComparator(int sortType) {
        this.sortType = sortType;
        this.sortComparator = FileSortComparator.getComparator(sortType, false);
    }

    public void start(int sortType) {
        this.sortType = sortType;
        this.sortComparator = FileSortComparator.getComparator(sortType, false);
        new Thread(this, getClass().getSimpleName()).start();
    }

    public void cancel() {
        cancelled = true;
    }
}

/*
 * Lists book files under a directory on a background task and streams what it finds back to the UI
 * through a Handler. It sends 809 at the start (arg1 says whether the scan is recursive), then 807
 * with the path being scanned, and finally 802 carrying the sorted list, the sort type and the
 * match count. The constructor chooses the comparator from the stored "fileSortType" preference. A
 * recursive scan walks every subdirectory. The single-directory scan also registers a PathWatcher
 * whose create and delete events reach the same Handler as 803 and 804. OnSearchItemListener
 * receives each item as it is found, together with the running count.
 */
package com.torbedor.iReader.local.thread;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;

import app.core.BookFile;
import app.core.BookFileFilter;
import app.core.HandlerTask;
import app.core.OnSearchItemListener;

public class FileSearchTask extends HandlerTask {
    public Matcher matcher;
    private boolean shallow;
    private String[] extensions;
    private String path = "";
    public PathWatcher observer;
    /**
     * Counts only entries whose BookFile reports isLoadedFolder(); run() and scanTopLevel() reset
     * it to 0, and its final value goes out as arg2 of message 802.
     */
    public int foundCount;
    private OnSearchItemListener searchItemListener;

    public void setSearchItemListener(OnSearchItemListener it) {
        searchItemListener = it;
    }

    public FileSearchTask(String path, Handler h, String[] extensions, boolean shallow) {
        super(h);
        this.path = path;
        this.shallow = shallow;
        this.extensions = extensions;
        {
            // The stored sort type defaults to 2, the same value ActivityLocalBase names
            // SORT_BY_TIME; it selects the comparator that run() applies before sending 802.
            int type = SPHelper.getInstance().getInt("fileSortType", 2);
            setSortComparator(type);
        }
    }

    /**
     * Inotify-backed watcher on one directory that turns its create and delete events into Handler
     * messages carrying only the entry name reported by FileObserver.
     */
    public class PathWatcher extends FileObserver {
        public String path;

        public PathWatcher(String path) {
            super(path);
            this.path = path;
        }

        public PathWatcher(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onEvent(int event, String s) {
            Message msg = Message.obtain();
            if (s == null) return;

            // only events that carry the directory flag are reported
            int eventType = event & 0xF0000000;
            if (eventType != 0x40000000) {
                return;
            }
            msg.obj = s;
            // Drops the flag nibble so the remaining bits can be compared with the FileObserver
            // constants; only CREATE (803) and DELETE (804) produce a message, so the move events
            // in the mask are silently ignored.
            event = event & 0x0FFFFFFF;
            switch (event) {
                case FileObserver.CREATE:
                    msg.what = 803;
                    handler.sendMessage(msg);
                    break;
                case FileObserver.DELETE:
                    msg.what = 804;
                    handler.sendMessage(msg);
                    break;
            }
        }

    }

    /**
     * Recursive depth-first walk that appends matches to the shared list; a cancel stops both the
     * descent into new directories and the acceptance of further entries.
     */
    private void scanDirectory(File file, final ArrayList<BookFile> items) {
        if (cancelled) return;

        try {
            // The array listFiles returns is discarded; all the work happens inside accept(),
            // which relies on super.accept() having set currentFile.
            file.listFiles(new BookFileFilter(extensions, false) {
                @Override
                public boolean accept(File dir, String filename) {
                    if (FileSearchTask.this.cancelled) return false;
                    boolean flag = super.accept(dir, filename);
                    if (flag) {
                        BookFile newFile = new BookFile(currentFile);
                        // A match that fails isLoadedFolder() is neither added nor counted.
                        if (newFile.isLoadedFolder()) {
                            if (FileSearchTask.this.cancelled) return false;
                            foundCount++;
                            newFile.checked = false;
                            items.add(newFile);
                            if (searchItemListener != null) {
                                searchItemListener.onSearchItem(newFile, foundCount);
                            }
                        }

                    } else if (currentFile.isDirectory()) {
                        // Recurses only into directories the filter rejected, so a directory the
                        // filter accepts is never descended into.
                        scanDirectory(currentFile, items);
                    }
                    return flag;
                }
            });

        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Lists the current directory only and returns null on failure, so run() can send a null list
     * in 802.
     */
    private ArrayList<BookFile> scanTopLevel() {
        try {
            foundCount = 0;
            File f = new File(path);
            // A missing path falls back once to "/"; if "/" itself is unusable the method returns
            // null instead of trying again.
            if (!f.exists() || !f.isDirectory()) {
                if (path.equals("/")) return null;
                path = "/";
                f = new File(path);
            }
            // Stops the previous watcher before replacing it, so only one directory is watched per
            // task.
            stopWatching();
            observer = new PathWatcher(path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM
                    | FileObserver.MOVED_TO | FileObserver.MOVE_SELF);
            observer.startWatching();
            final ArrayList<BookFile> items = new ArrayList<BookFile>();
            f.listFiles(new BookFileFilter(extensions, true) {
                @Override
                public boolean accept(File dir, String filename) {
                    if (FileSearchTask.this.cancelled) return false;
                    boolean flag = super.accept(dir, filename);
                    if (flag) {
                        if (FileSearchTask.this.cancelled) return false;
                        if (!currentFile.canRead()) {
                            return false;
                        }
                        BookFile newFile = new BookFile(currentFile);
                        // Unlike scanDirectory, every readable match is added, but foundCount
                        // still grows only for loaded folders, so the count can be smaller than
                        // items.size().
                        if (newFile.isLoadedFolder()) {
                            foundCount++;
                        }
                        items.add(newFile);
                        if (searchItemListener != null) {
                            searchItemListener.onSearchItem(newFile, foundCount);
                        }
                    }
                    return flag;
                }
            });
            return items;
        } catch (NullPointerException e) {
            LOG.e(e);
        } catch (SecurityException e) {
            LOG.e(e);
        }
        return null;
    }

    public final void stopWatching() {
        if (observer != null) observer.stopWatching();
    }

    private void sendPathMessage() {
        Message msg = handler.obtainMessage();
        msg.what = 807;
        msg.obj = path;
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        foundCount = 0;
        if (cancelled) return;

        Message msg = handler.obtainMessage();
        msg.what = 809;
        msg.arg1 = shallow ? 1 : 0;
        String imageStr = APP.getString(R.string.file_come_frist);
        msg.obj = imageStr;
        handler.sendMessage(msg);
        // Strips one trailing slash, for example "/sdcard/Books/" becomes "/sdcard/Books"; "/"
        // becomes "", which scanTopLevel then sends back to "/" because new File("") does not
        // exist.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // The path reported here is the one before any fallback to "/" in scanTopLevel.
        sendPathMessage();
        ArrayList<BookFile> items = new ArrayList<BookFile>();
        if (shallow) {
            scanDirectory(new File(path), items);
        } else {
            items = scanTopLevel();
        }
        if (items != null && !items.isEmpty() && sortComparator != null) {
            try {
                Collections.sort(items, sortComparator);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        // Drops a start message that is still queued, so the progress text cannot arrive after the
        // results.
        handler.removeMessages(809);
        msg = handler.obtainMessage();
        msg.what = 802;
        msg.obj = items;
        msg.arg1 = sortType;
        msg.arg2 = foundCount;
        handler.sendMessage(msg);
    }

}

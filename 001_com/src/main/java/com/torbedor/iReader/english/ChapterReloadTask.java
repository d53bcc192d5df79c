/*
 * Holds what the delayed second reload needs: the fragment, the chapter, the restore flag and the
 * page index read before the first reload. applyHighlightsAndRefresh posts it 150 ms later, and
 * run() takes the read lock and delegates to ChapterReloadTask$ReloadRunnable.
 */
package com.torbedor.iReader.english;

import com.torbedor.iReader.read.ui.BookBrowserFragment;

class ChapterReloadTask implements Runnable {
    public final BookBrowserFragment fragment;
    public final int chapter;
    public final boolean restorePosition;
    public final int pageIndex;

    public ChapterReloadTask(BookBrowserFragment fragment, int chapter, boolean restorePosition, int pageIndex) {
        this.fragment = fragment;
        this.chapter = chapter;
        this.restorePosition = restorePosition;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        // 使用读锁保护章节重载刷新，与写锁互斥
        
        EnglishDataManager.runWithReadLock(new ChapterReloadTask$ReloadRunnable(this));
    }
}

/*
 * Runs the second, delayed reload of a chapter's highlight items under the read lock taken by
 * ChapterReloadTask. It gives up if parsing stopped, the fragment has no core or live activity, or
 * another chapter has become current. Otherwise it reloads the patch items and refreshes the page.
 * If restorePosition is set and the page moved since the first reload, it first jumps to the
 * book's saved open position. Any exception is printed and swallowed.
 */
package com.torbedor.iReader.english;

import com.torbedor.iReader.JNI.runtime.LayoutCore;

class ChapterReloadTask$ReloadRunnable implements Runnable {
    public final ChapterReloadTask task;

    public ChapterReloadTask$ReloadRunnable(ChapterReloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (EnglishDataManager.isParsingStopped() || task.fragment.layoutCore == null
                || task.fragment.getActivity() == null
                || task.fragment.getActivity().isFinishing()) {
            return;
        }
        if (EnglishDataManager.currentChapter != task.chapter) {
            return;
        }

        LayoutCore core = task.fragment.layoutCore;
        if (core == null) {
            return;
        }
        try {
            core.reloadChapterPatchItem(true);
            // 页码发生变化时，跳回书籍的打开位置
            if (task.restorePosition) {
                int lastPageIndex = core.getPageIndexCur();
                // The page index was recorded before the first reload; for example, recorded 3 and
                // now 5 means the reload moved the page, so the view returns to the open position,
                // while equal indexes leave it in place.
                if (lastPageIndex != task.pageIndex) {
                    String pos = null;
                    if (task.fragment.book != null) {
                        pos = task.fragment.book.getOpenBookPosition();
                    }
                    if (pos != null) {
                        core.onGotoPosition(pos);
                    }
                }
            }
            task.fragment.refreshPageNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

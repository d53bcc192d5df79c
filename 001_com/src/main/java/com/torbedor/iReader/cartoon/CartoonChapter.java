/*
 * Describes one chapter of a cartoon book, with its pages, a load status where 2 means loaded, and
 * per-page danmu counts. Access to the page list is guarded by synchronizing on that list. A Page
 * keeps a back-reference to its chapter and creates its DanmuViewController lazily; the controller
 * is transient, so it is not serialized. Pages read and increment their chapter's private danmu
 * counts through the static helpers at the end.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.cartoon.danmu.controller.DanmuViewController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CartoonChapter implements Serializable {

    public String bookId;
    public String bookName;
    public String chapterKey;
    public int openType;
    public int readMode;
    public int screenMode;
    public String name;
    public String url;
    public String canRead;
    public int status;
    public int loadedCount;
    public int chapterId;
    public int totalPages;
    public List<Page> pages = new ArrayList<>();
    public long lastLoadTickTime;
    public String cacheKey;
    /**
     * Keyed by pageIndex; null means counts are not tracked, so getCount returns -1 and
     * incrementCount does nothing.
     */
    public ConcurrentHashMap<Integer, Integer> danmuCounts;

    /**
     * A missing key starts at 1; an existing count of 3 becomes 4.
     */
    private void incrementCount(int pageIndex) {
        if (danmuCounts == null) {
            return;
        }
        int nextCount = 1;
        if (danmuCounts.get(pageIndex) != null) {
            nextCount = danmuCounts.get(pageIndex) + 1;
        }
        danmuCounts.put(pageIndex, nextCount);
    }

    /**
     * Gives -1 when there is no map or on any throwable, 0 for a page with no entry, and the
     * stored count otherwise.
     */
    private int getCount(int pageIndex) {
        try {
            if (danmuCounts == null) {
                return -1;
            }
            if (danmuCounts.get(pageIndex) == null) {
                return 0;
            }
            return danmuCounts.get(pageIndex).intValue();
        } catch (Throwable e) {
        }
        return -1;
    }

    public void markLoaded() {
        status = 2;
    }

    public Page getPage(int index) {
        synchronized (pages) {
            // Indexes into the list position, not pageIndex; an out-of-range index returns null.
            if (index < pages.size() && index >= 0) {
                return pages.get(index);
            }
            return null;
        }
    }

    public void addPage(Page page) {
        synchronized (pages) {
            // A page whose pageIndex is already present is dropped, keeping the first one added.
            for (int j = 0, sz = pages.size(); j < sz; j++) {
                if (pages.get(j).pageIndex == page.pageIndex) {
                    return;
                }
            }
            pages.add(page);
        }
    }


    public boolean isLoaded() {
        return status == 2;
    }

    public int getPageSize() {
        synchronized (pages) {
            return pages.size();
        }
    }

    public List<Page> getPages() {
        // Returns the live list; the lock is released on return, so callers that iterate it must
        // synchronize on it themselves.
        synchronized (pages) {
            return pages;
        }
    }

    /**
     * The head a page's picture is read from (PaintPage.chapterHead): index is the picture's width,
     * offsetY and height the top and the end of the page's band in it. A Page's own index and
     * height (its number, its band's height) hide these two.
     */
    public static class PageInfo implements Serializable {
        public int index;
        public int offsetY;
        public int height;

        /**
         * Writes the inherited PageInfo fields, which Page hides with its own index and height;
         * offsetY is left unchanged.
         */
        public void setHead(int pictureWidth, int endOffset) {
            index = pictureWidth;
            height = endOffset;
        }
    }

    /**
     * A displayed page or slice; the index and height declared here are separate fields from those
     * set by setHead.
     */
    public static class Page extends PageInfo {

        public int width;
        public int height;
        private transient DanmuViewController controller;
        public int displayTime;
        public long lastShownTime;
        public String pageText;
        public int textOffsetY;
        public int pageIndex;
        public int index;
        public int offset;
        public String url;
        public CartoonChapter chapter;
        public String type;
        public String paintUrl;
        public int size;
        /** Index of the source image a slice is cut from, and the slice's span in it. */
        public int lineIndex;
        public int endOffset;

        public Page(CartoonChapter chapter) {
            this.chapter = chapter;
        }

        /** Images taller than 1000 are shown as slices of at most 1000. */
        public boolean needsSplit() {
            return height > 1000;
        }

        /**
         * The controller is created on first use and kept. Danmu load only when checkDanmu is set
         * and the count is not 0, so an untracked count of -1 also triggers a load.
         */
        public synchronized DanmuViewController obtainController(boolean checkDanmu) {
            if (controller == null) {
                controller = new DanmuViewController();
            }
            if (chapter == null) {
                return controller;
            }
            if (getCountOf(chapter, pageIndex) != 0 && checkDanmu) {
                controller.loadDanmu(this);
            }
            return controller;
        }

        public boolean isDisplayTimeReached() {
            // The threshold is inclusive: a displayTime of exactly 2000 counts as reached.
            return displayTime >= 2000;
        }

        public void release() {
            if (controller != null) {
                controller.pause();
            }
        }

        /**
         * Empties the whole chapter's list, so every sibling page is removed as well as this one.
         */
        public void clearPages() {
            if (chapter == null || chapter.pages == null) {
                return;
            }
            synchronized (chapter.pages) {
                chapter.pages.clear();
            }
        }

        /**
         * The controller is created even when there is no chapter, but nothing is published in
         * that case.
         */
        public void showDanmu(String payload, String ids, float x, float y) {
            if (controller == null) {
                controller = new DanmuViewController();
            }
            if (chapter == null) {
                return;
            }
            controller.publishDanmu(payload, ids, this, x, y);
        }

        /**
         * After hide the controller is dropped, so the next obtainController or getDanmuController
         * call builds a fresh one.
         */
        public synchronized void releaseController() {
            if (controller != null) {
                controller.hide();
                controller = null;
            }
        }

        public int getChapterId() {
            if (chapter == null) {
                return 0;
            }
            return chapter.chapterId;
        }

        public String getChapterName() {
            if (chapter == null) {
                return "";
            }
            return chapter.name;
        }

        public DanmuViewController getDanmuController() {
            if (controller == null) {
                controller = new DanmuViewController();
            }
            return controller;
        }

        public void cancelPublish() {
            if (controller != null) {
                controller.cancelPublish();
            }
        }

        /** The load shown behind the danmu progress dialog is this page's publish. */
        public void cancelLoad() {
            cancelPublish();
        }

        /**
         * Zeroes lastShownTime and also adds one to this page's danmu count.
         */
        public void resetShowTime() {
            lastShownTime = 0L;
            incrementCountOf(chapter, pageIndex);
        }

        /** A danmu published on this page adds one to its count. */
        public void onDanmuAdded() {
            incrementCountOf(chapter, pageIndex);
        }

        public int getLinesHei() {
            // Fixed at 1000, the same limit that needsSplit uses for slices.
            return 1000;
        }

        public int getDanmuCount() {
            // Without a chapter this gives -1, the same value getCount uses for untracked counts.
            if (chapter != null) {
                return getCountOf(chapter, pageIndex);
            }
            return -1;
        }


    }

    /**
     * Lets Page reach the chapter's private counters; a null chapter throws NullPointerException.
     */
    public static void incrementCountOf(CartoonChapter chapter, int index) {
        chapter.incrementCount(index);
    }

    public static int getCountOf(CartoonChapter chapter, int index) {
        return chapter.getCount(index);
    }

}

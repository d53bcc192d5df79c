/*
 * Keeps a list of downloadable items together with running selection totals: how many are ticked,
 * how many of those are not owned (isAsset() false), and their summed file size. Selection lives
 * in each item's mCheckStatus, where 1 means ticked, 0 unticked and 2 marks an item that is
 * downloaded or already queued, and such an item is never counted. check, checkAll and the
 * getHotFix methods recount from the whole list, while the update methods adjust the totals one
 * item at a time through updateSelectionCounts, so changes to mCheckStatus made elsewhere need a
 * recount afterwards. updateTimeStamp separately rewrites a book's stored list file on a shared
 * worker pool.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.PaintListThread;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import app.core.BookDownloadTask;
import app.core.ChapterDownloadItem;
import app.core.DownloadTask;
import app.core.StringUtil;

/**
 * The methods cast list items back to T only so they can call isAssetChapter.
 */
public class DownloadDataManager<T extends DownloadData> {
    public static final String TAG = DownloadDataManager.class.getSimpleName();
    /**
     * This is the caller's list itself, not a copy, so items changed here are the same objects the
     * caller holds.
     */
    private List<T> dataList;
    /**
     * Book id whose list file updateTimeStamp last scheduled for rewriting; the worker resets it
     * to null when the file cannot be parsed, so a later call for that book tries again.
     */
    private String paintBookId;
    public int mSelectCount = 0;
    /**
     * Number of ticked items whose isAsset() is false.
     */
    public int mNeedBuyCount = 0;
    /**
     * Sum of the ticked items' getFileSize() values parsed as long; an empty size adds 0.
     */
    public long mSelectStorageSpace = 0;

    /**
     * A null list becomes an empty ArrayList, so no other method needs to null-check dataList.
     */
    public DownloadDataManager(List<T> chapterContent) {
        if (chapterContent != null) {
            this.dataList = chapterContent;
        } else {
            this.dataList = new ArrayList<>();
        }
    }

    /**
     * Adjusts all three totals for one item being ticked (selected true) or unticked. The two
     * counts stop at zero, and size is subtracted only while the total is positive. A non-numeric
     * fileSize makes Long.parseLong throw NumberFormatException. Example: totals 3, 2, 500 and an
     * unowned 200-byte item unticked give 2, 1, 300.
     */
    private void updateSelectionCounts(boolean selected, boolean isAsset, String fileSize) {
        if (!selected) {
            if (mSelectCount > 0) mSelectCount--;
            if (!isAsset && mNeedBuyCount > 0) {
                mNeedBuyCount--;
            }
            if (mSelectStorageSpace > 0) {
                mSelectStorageSpace -= StringUtil.isEmpty(fileSize) ? 0 : Long.parseLong(fileSize);
            }
        } else {
            mSelectCount++;
            if (!isAsset) {
                mNeedBuyCount++;
            }
            mSelectStorageSpace += StringUtil.isEmpty(fileSize) ? 0 : Long.parseLong(fileSize);
        }
    }

    private boolean isAssetChapter(T downloadData) {
        return downloadData.isAsset();
    }

    /**
     * Rebuilds all three totals from the current mCheckStatus values without changing any
     * selection.
     */
    public void check() {
        mSelectCount = 0;
        mNeedBuyCount = 0;
        mSelectStorageSpace = 0;
        for (int index = 0; index < dataList.size(); index++) {
            DownloadData chapter = dataList.get(index);
            // An item counts only if its checked status is not 2 and it is ticked.
            if (chapter.getCheckedStatus() != 2 && chapter.mCheckStatus == 1) {
                mSelectCount++;
                mSelectStorageSpace += StringUtil.isEmpty(chapter.getFileSize()) ? 0 : Long.parseLong(chapter.getFileSize());
                if (!isAssetChapter((T) chapter)) {
                    mNeedBuyCount++;
                }
            }
        }
    }
    
    /**
     * Ticks or unticks every item on one page, then recounts over the whole list so selections on
     * other pages still appear in the totals.
     */
    public void checkAll(int currentPage, boolean isAllSelect) {
        mSelectCount = 0;
        mNeedBuyCount = 0;
        mSelectStorageSpace = 0;
        int startIndex;
        int endIndex;
        // Page 0 means the whole list; page n covers indexes from (n-1)*30 up to n*30, capped at
        // the list size. With 45 items, page 2 covers indexes 30 to 44.
        if (currentPage == 0) { //所有章节页面
            startIndex = 0;
            endIndex = dataList.size();
        } else {
            startIndex = (currentPage - 1) * 30;
            endIndex = Math.min(dataList.size(), currentPage * 30);
        }
        // The loop walks every item, not just the page, because the recount has to include
        // selections outside the page.
        for (int index = 0; index < dataList.size(); index++) {
            DownloadData chapter = dataList.get(index);
            // Items with checked status 2 keep their state even inside the page and are never
            // counted.
            if (chapter.getCheckedStatus() != 2) {
                if (index >= startIndex && index < endIndex) {
                    chapter.mCheckStatus = isAllSelect ? 1 : 0;
                }
                if (chapter.mCheckStatus == 1) {
                    mSelectCount++;
                    mSelectStorageSpace += StringUtil.isEmpty(chapter.getFileSize()) ? 0 : Long.parseLong(chapter.getFileSize());
                    if (!isAssetChapter((T) chapter)) {
                        mNeedBuyCount++;
                    }
                }
            }
        }
    }

    public List<T> getChapterList() {
        return dataList;
    }

    /**
     * Gives a page's header tick state: 2 when every item in range has checked status 2, which
     * includes an empty range or a page past the end; 1 when every other item has status 1;
     * otherwise 0. The scan stops at the first item that is neither, because the answer is then 0.
     */
    public int getCheckedStatus(int currentPage) {
        boolean isAllDownloaded = true;
        boolean isAllSelect = true;
        int startIndex;
        int endIndex;
        if (currentPage == 0) { //所有章节页面
            startIndex = 0;
            endIndex = dataList.size();
        } else {
            startIndex = (currentPage - 1) * 30;
            endIndex = Math.min(dataList.size(), currentPage * 30);
        }
        for (int index = startIndex; index < endIndex; index++) {
            DownloadData chapter = dataList.get(index);
            if (chapter.getCheckedStatus() != 2) {
                isAllDownloaded = false;
                if (chapter.getCheckedStatus() != 1) {
                    isAllSelect = false;
                    break;
                }
            }
        }
        if (isAllDownloaded) return 2;
        else if (isAllSelect) return 1;
        else return 0;
    }

    /**
     * Returns {ticked, needing purchase, ticked with isMaterialVipFree()} recounted from the list.
     * It also overwrites mNeedBuyCount but leaves mSelectCount and mSelectStorageSpace as they
     * were.
     */
    public int[] getHotFixSelectCount() {
        int selectCount = 0;
        int vipCount = 0;
        mNeedBuyCount = 0;
        for (int index = 0; index < dataList.size(); index++) {
            DownloadData chapter = dataList.get(index);
            if (chapter.getCheckedStatus() != 2 && chapter.mCheckStatus == 1) {
                selectCount++;
                if (!isAssetChapter((T) chapter)) {
                    mNeedBuyCount++;
                }
                if (chapter.isMaterialVipFree()) vipCount++;
            }
        }
        return new int[]{selectCount, mNeedBuyCount, vipCount};
    }

    /**
     * Recomputes the ticked size on each call without storing it in mSelectStorageSpace.
     */
    public long getHotFixSelectStorageSpace() {
        long storageSpace = 0;
        for (int index = 0; index < dataList.size(); index++) {
            DownloadData chapter = dataList.get(index);
            if (chapter.getCheckedStatus() != 2 && chapter.mCheckStatus == 1) {
                storageSpace += StringUtil.isEmpty(chapter.getFileSize()) ? 0 : Long.parseLong(chapter.getFileSize());
            }
        }
        return storageSpace;
    }

    /**
     * Recounts mNeedBuyCount, stores it and returns it; the other two totals are left as they are.
     */
    public int getNeedBuyCount() {
        mNeedBuyCount = 0;
        for (int index = 0; index < dataList.size(); index++) {
            DownloadData chapter = dataList.get(index);
            if (chapter.getCheckedStatus() != 2 && chapter.mCheckStatus == 1) {
                if (!isAssetChapter((T) chapter)) {
                    mNeedBuyCount++;
                }
            }
        }
        return mNeedBuyCount;
    }

    public int getSelectCount() {
        return mSelectCount;
    }

    public long getSelectStorageSpace() {
        return mSelectStorageSpace;
    }

    public void setNeedBuyCount(int mNeedPayChapterCount) {
        this.mNeedBuyCount = mNeedPayChapterCount;
    }

    public void setSelectCount(int mSelectChapterCount) {
        this.mSelectCount = mSelectChapterCount;
    }

    public void setSelectStorageSpace(long mSelectStorageSpace) {
        this.mSelectStorageSpace = mSelectStorageSpace;
    }

    /**
     * Flags as assets exactly the items whose chapter id is in downloadedChapterIds and clears the
     * flag on every other item; a null list leaves all flags unchanged. The totals are not
     * recounted here.
     */
    public void updateAsset(List<Integer> downloadedChapterIds) {
        if (downloadedChapterIds == null) return;
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setAsset(false);
            if (downloadedChapterIds.contains(dataList.get(i).getChapterId())) {
                dataList.get(i).setAsset(true);
            }
        }
    }

    /**
     * Flags only the first item that matches the book and chapter; the totals are not adjusted, so
     * an item that is already ticked stays in mNeedBuyCount until the next recount.
     */
    public void updateAssetStatus(String bookId, int chapterId) {
        for (int index = 0; index < dataList.size(); index++) {
            DownloadData chapter = dataList.get(index);
            if (chapter.checkEquals(bookId, chapterId)) {
                chapter.setAsset(true);
                break;
            }
        }
    }

    /**
     * Only the first match is marked downloaded; its mCheckStatus and the totals are left
     * unchanged.
     */
    public void updateDownloadStatus(String bookId, int chapterId) {
        for (int index = 0; index < dataList.size(); index++) {
            DownloadData chapter = dataList.get(index);
            if (chapter.checkEquals(bookId, chapterId)) {
                chapter.setDownloaded();
                break;
            }
        }
    }

    /**
     * Re-syncs each item with the download managers. Items found on disk become downloaded with
     * status 2, items with a live task get status 2, and any item that leaves the ticked state
     * this way is subtracted from the totals.
     */
    public void updateDownloadStatusOnResume() {
        for (T chapter : dataList) {
            if (StringUtil.isNullOrEmpty(chapter.getBookId())) continue;
            // The try sits inside the loop, so an item that throws, for example on a non-numeric
            // book id, is logged and the loop goes on to the next item.
            try {
                if (chapter instanceof ChapterBean) {
                    boolean wasSelected = chapter.mCheckStatus == 1;
                    int bookId = Integer.parseInt(chapter.getBookId());
                    // ChapterBean items are looked up in BatchDownloaderManager with the book id
                    // parsed to int.
                    if (BatchDownloaderManager.instance().isDownloaded(bookId, chapter.getChapterId(), chapter.getType())) {
                        chapter.setDownloaded();
                        chapter.mCheckStatus = 2;
                        if (wasSelected) {
                            updateSelectionCounts(false, isAssetChapter((T) chapter), chapter.getFileSize());
                        }
                        continue;
                    }
                    boolean existTask = BatchDownloaderManager.instance().isTaskExist(bookId, chapter.getChapterId(), chapter.getType());
                    chapter.setNeedsDownload();
                    // If getCheckedStatus() is not 2, the item keeps that status unless a task
                    // exists. If it is 2, the item drops to 0 unless a task exists, so it can be
                    // ticked again.
                    if (chapter.getCheckedStatus() != 2) {
                        chapter.mCheckStatus = existTask ? 2 : chapter.getCheckedStatus();
                    } else {
                        chapter.mCheckStatus = existTask ? 2 : 0;
                    }
                    // The totals change only when the item moves from ticked to 2.
                    if (existTask && wasSelected) {
                        updateSelectionCounts(false, isAssetChapter((T) chapter), chapter.getFileSize());
                    }
                    continue;
                }
                // ChapterDownloadItem items are checked by file existence and through
                // CartoonDownloadManager instead.
                if (chapter instanceof ChapterDownloadItem) {
                    boolean wasSelected = chapter.mCheckStatus == 1;
                    if (FILE.isExist(VoiceDownloadManager.getInstance().getPaths(28).getChapterFilePath(chapter.getBookId(), chapter.getChapterId()))) {
                        chapter.setDownloaded();
                        chapter.mCheckStatus = 2;
                        if (wasSelected) {
                            updateSelectionCounts(false, isAssetChapter((T) chapter), chapter.getFileSize());
                        }
                        continue;
                    }
                    boolean existTask = CartoonDownloadManager.getInstance().isTaskInState(chapter.getBookId(), chapter.getChapterId());
                    chapter.setNeedsDownload();
                    if (chapter.getCheckedStatus() != 2) {
                        chapter.mCheckStatus = existTask ? 2 : chapter.getCheckedStatus();
                    } else {
                        chapter.mCheckStatus = existTask ? 2 : 0;
                    }
                    // When a task exists, a non-local item is flagged as an asset before the
                    // totals are updated, and updateSelectionCounts then reads that flag through
                    // isAssetChapter.
                    if (existTask) {
                        boolean isAsset = ((ChapterDownloadItem) chapter).isLocal;
                        if (!isAsset) chapter.setAsset(true);
                        if (wasSelected) {
                            updateSelectionCounts(false, isAssetChapter((T) chapter), chapter.getFileSize());
                        }
                    }
                }
            } catch (Exception e) {
                LOG.E(TAG, "error " + e.getMessage());
            }
        }
    }

    /**
     * isReset true marks each matched item 2, otherwise 0. Only the first list item matching each
     * task is changed, and it is removed from the totals only if it was selected.
     */
    public void updateSelectionStatus(List<DownloadTask> selectedChapter, boolean isReset) {
        // A null task list is ignored, and each task costs one scan of dataList that stops at its
        // first match.
        if (selectedChapter == null) return;
        for (DownloadTask chapterBean : selectedChapter) {
            for (T chapter : dataList) {
                if (chapter.checkEquals(chapterBean.bookId, chapterBean.chapterId)) {
                    boolean wasSelected = chapter.mCheckStatus == 1;
                    chapter.mCheckStatus = isReset ? 2 : 0;
                    if (wasSelected) {
                        updateSelectionCounts(false, isAssetChapter(chapter), chapter.getFileSize());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Unticks the first matching item and removes it from the totals only if it was ticked. Unlike
     * the list version, the status always becomes 0.
     */
    public void updateSelectionStatus(int bookId, int chapterId) {
        for (int index = 0; index < dataList.size(); index++) {
            DownloadData chapter = dataList.get(index);
            if (chapter.checkEquals(bookId, chapterId)) {
                boolean wasSelected = chapter.mCheckStatus == 1;
                chapter.mCheckStatus = 0;
                if (wasSelected) {
                    updateSelectionCounts(false, isAssetChapter((T) chapter), chapter.getFileSize());
                }
                break;
            }
        }
    }

    /**
     * Schedules a rewrite of the book's list file with queueTime set to the current time. A
     * repeated call for the same book id is dropped while paintBookId still holds that id.
     */
    public void updateTimeStamp(String bookId) {
        // 之前已经取过, 则不需更新
        if (!StringUtil.isNullOrEmpty(paintBookId) && paintBookId.equals(bookId)) {
            return;
        }
        paintBookId = bookId;
        final String taskBookId = bookId;
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                // The task uses the bookId passed in, so a later call does not change which file
                // it rewrites.
                String bookFilePath = PATH.getPaintListPath(taskBookId);
                try {
                    String json = CartoonUtil.readFileToString(bookFilePath);
                    BookDownloadTask bookDownloadTask = CartoonUtil.parseCartoonInfo(json);
                    // Content that cannot be parsed clears paintBookId, so the book can be
                    // retried.
                    if (bookDownloadTask == null) {
                        paintBookId = null;
                        return;
                    }
                    bookDownloadTask.queueTime = System.currentTimeMillis();
                    // The new content goes to "<path>.n" and is then renamed onto the original
                    // path. A failed write keeps the original.
                    String bookTempFilePath = bookFilePath + ".n";
                    byte[] bytes = PaintListThread.toJson(bookDownloadTask).getBytes("UTF-8");
                    if (!FILE.writeFile(bytes, bookTempFilePath)) {
                        return;
                    }
                    // The original file is deleted only after the temp file has been written.
                    FILE.deleteFileSafe(bookFilePath);
                    FILE.rename(bookTempFilePath, bookFilePath);
                } catch (Exception e) {
                    // Any other failure is only logged and paintBookId keeps its value, so later
                    // calls for this book are dropped.
                    LOG.e(e);
                }
            }
        });
    }
}

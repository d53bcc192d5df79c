/*
 * Routes reading-time records either straight to the database or into in-memory caches while an
 * upload is running. Book records (ReadBean) use sBookDurationCache and isBookDurationUploading.
 * Chapter records (DurationBean) use sChapterDurationCache and isChapterDurationUploading. The two
 * flush methods move a cache into its table.
 */
package com.torbedor.iReader.duration;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.BookDurationDBAdapter;
import app.core.DurationBean;

public class DurationStorage {

    /**
     * Copy-on-write lists let producers keep adding while a flush copies the list.
     */
    public static List<ReadBean> sBookDurationCache = new CopyOnWriteArrayList<>();
    public static List<DurationBean> sChapterDurationCache = new CopyOnWriteArrayList<>();

    public static volatile boolean isChapterDurationUploading = false;
    public static volatile boolean isBookDurationUploading = false;

    /**
     * An empty account is also rejected further down, in deleteByBooks.
     */
    public static void deleteDuration(String account, Set<String> bookIds) {
        if (bookIds != null && bookIds.size() > 0) {
            ChapterDurationDBAdapter.getInstance().deleteByBooks(account, bookIds);
        }
    }

    public static void storage(ReadBean readBean) {
        LOG.E("DurationStorage", "storage called - PDF阅读时长存储: " + (readBean != null ? readBean.toString() : "null"));
        
        if (isBookDurationUploading) {
            LOG.E("DurationStorage", "正在上报中，添加到缓存: " + readBean);
            sBookDurationCache.add(readBean);
        } else {
            LOG.E("DurationStorage", "直接存储到数据库: " + readBean);
            BookDurationDBAdapter.getInstance().storageDuration(readBean);
        }
    }

    public static void storageBookDurationToDatabase() {
        if (DurationStorage.sBookDurationCache.size() > 0) {
            // Only the snapshot's count is removed from the front, so records appended during the
            // database write stay queued: with three cached and one added meanwhile, one is left.
            List<ReadBean> snapshot = new ArrayList<>(DurationStorage.sBookDurationCache);
            BookDurationDBAdapter.getInstance().storageDurations(snapshot);
            for (int i = 0; i < snapshot.size(); i++) {
                DurationStorage.sBookDurationCache.remove(0);
            }
        }
    }

    public static void storageCacheToDatabase() {
        if (DurationStorage.sChapterDurationCache.size() > 0) {
            List<DurationBean> snapshot = new ArrayList<>(DurationStorage.sChapterDurationCache);
            ChapterDurationDBAdapter.getInstance().storeDurations(snapshot);
            for (int i = 0; i < snapshot.size(); i++) {
                DurationStorage.sChapterDurationCache.remove(0);
            }
        }
    }

    public static void storageCharterDuration(List<DurationBean> durationBeanList) {
        if (isChapterDurationUploading) {
            DurationStorage.sChapterDurationCache.addAll(durationBeanList);
        } else {
            ChapterDurationDBAdapter.getInstance().storeDurations(durationBeanList);
        }
    }

}

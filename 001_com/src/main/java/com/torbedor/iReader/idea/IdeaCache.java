/*
 * Keeps one book's per-chapter idea counts in a window around the current chapter, moving them
 * between an in-memory ChapterCache and the ServerIdeaNumDao table on one background thread. On
 * the caller's thread, requestIdeas strips entries outside the window from the cache and queues
 * them. The worker takes tasks in order from a blocking queue. For each one it writes those
 * entries to the table, queries the table for window chapters the cache lacks, and posts to the
 * main thread to merge them and call back. removeIdeas queues a task that calls
 * deleteChaptersExcept on ServerIdeaTable and ServerIdeaNumDao with the window and then ends the
 * worker. stopWorker also ends the worker, by interrupting it.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import app.core.ChapterCache;
import app.core.Metrics;
import app.core.ServerIdeaNumDao;
import app.core.ServerIdeaTable;

public class IdeaCache
{
    private LinkedBlockingQueue<CacheTask> taskQueue;
    private CacheWorkerThread cacheThread;
    private BookItem bookItem;
    private Handler mainHandler;
    private boolean enabled = true;
    public static int invalidIndex = -1;
    /**
     * These are static, so every IdeaCache shares one window size; with both at 1 and current
     * chapter 5, the window is chapters 4 to 6.
     */
    public static int prevRange = 1; // 当前章节之前准备多少章想法
    public static int nextRange = 1; // 当前章节之后准备多少章想法


    public class CacheWorkerThread extends Thread
    {
        private CacheWorkerThread()
        {
        }

        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    // This is set inside the loop, so it is reapplied before each blocking take.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    final CacheTask task = taskQueue.take();
                    final int chapterIndex = task.chapterIndex;
                    final boolean isPercent = task.isPercent;
                    final IdeaManager.CountCallback callback = task.callback;
                    final ChapterCache chapterData = task.chapterData;

                    // A delete task ends the worker, so any task queued after it, including later
                    // requestIdeas tasks, is never taken.
                    if (task.isDelete)
                    {
                        // 删除范围以外章节的想法数据
                        ArrayList<Integer> indexes = new ArrayList<>();
                        for (int i = chapterIndex - prevRange; i <= chapterIndex + nextRange; i++)
                        {
                            // Indexes of zero or less are left out: for chapterIndex 1 the kept
                            // list is [1, 2] instead of 0 to 2.
                            if (i <= 0)
                            {
                                continue;
                            }
                            indexes.add(i);
                        }
                        ServerIdeaTable.getInstance().deleteChaptersExcept(bookItem.mBookID, indexes);
                        ServerIdeaNumDao.getInstance().deleteChaptersExcept(bookItem.mBookID, indexes);
                        // 退出线程
                        break;
                    }

                    // 保存所有章节的想法数
                    saveIdeas(task.numMap, isPercent);

                    // 获取新章想法数
                    final ConcurrentHashMap numMap = fetchMissingIdeas(chapterData, chapterIndex, isPercent);
                    // The merge into the cache and the callback happen on the main thread, while
                    // the extraction in requestIdeas runs on whatever thread calls it.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (numMap != null && numMap.size() > 0)
                            {
                                // 将数据设置到章节数据对象中
                                Iterator iterator = numMap.keySet().iterator();
                                Integer key = null;
                                // Only the first key is checked: if the cache already holds that
                                // chapter, the whole result is skipped, including any other
                                // chapters in it.
                                if (iterator.hasNext())
                                {
                                    key = (Integer) iterator.next();
                                }
                                if (chapterData.getNumMap() == null || !chapterData.getNumMap().containsKey(key))
                                {
                                    chapterData.addNumMap(numMap);
                                }
                            }

                            // The callback fires whenever the query returned a map, even an empty
                            // one; it always reports true, with the chapter keys found, which may
                            // be none.
                            if (numMap != null && callback != null)
                            {
                                // 通知上层查询完毕
                                ArrayList<Integer> indexes = new ArrayList<>();
                                Iterator iterator = numMap.keySet().iterator();
                                while (iterator.hasNext())
                                {
                                    Integer i = (Integer) iterator.next();
                                    indexes.add(i);
                                }
                                callback.onResult(true, indexes);
                            }
                        }
                    });
                } catch (InterruptedException e)
                {
                    // An interrupt from stopWorker lands here and ends the loop; any other
                    // exception is only logged, and the worker goes on to the next task.
                    LOG.e(e);
                    break;
                } catch (Exception e)
                {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * One unit of work for the worker. A delete task uses only chapterIndex and isDelete, while a
     * load task carries the evicted counts in numMap plus the cache and callback for the result.
     */
    public class CacheTask
    {
        public int chapterIndex;
        public boolean isPercent;
        public long timestamp;
        public IdeaManager.CountCallback callback;
        public ChapterCache chapterData;
        /**
         * The outer key is a chapter index; the inner map keys a Double ratio to an Integer that
         * is stored as retryCount in Metrics.
         */
        public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap;
        public boolean isDelete;

        private CacheTask()
        {
        }
    }

    /**
     * 将想法数保存到数据库
     */
    private void saveIdeas(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap, boolean isPercent)
    {
        // Rows for these chapters with this isPercent flag are deleted before the new ones are
        // inserted, so saving replaces a chapter's stored counts rather than adding to them; a
        // null or empty map writes nothing.
        if (numMap != null && numMap.size() != 0)
        {
            ArrayList<Integer> chapterIds = new ArrayList<>();
            Iterator iterator = numMap.keySet().iterator();
            ArrayList<Metrics> metrics = new ArrayList<>();
            while (iterator.hasNext())
            {
                Integer chapterId = (Integer) iterator.next();
                ConcurrentHashMap<Double, Integer> map = numMap.get(chapterId);
                // Every chapter key is collected, even one whose inner map is null, so that
                // chapter's old rows are deleted though no new ones are inserted.
                chapterIds.add(chapterId);
                if (map == null)
                {
                    continue;
                }
                Iterator iterator1 = map.keySet().iterator();
                while (iterator1.hasNext())
                {
                    Double ratio = (Double) iterator1.next();
                    Integer retryCount = map.get(ratio);

                    Metrics metric = new Metrics();
                    metric.bookId = bookItem.mBookID;
                    metric.chapterId = chapterId;
                    metric.ratio = ratio;
                    // isPercent is stored in the field named enabled, and the same flag selects
                    // which rows deleteChapters removes.
                    metric.enabled = isPercent;
                    // A null count is stored as 0.
                    metric.retryCount = retryCount != null ? retryCount.intValue() : 0;
                    metrics.add(metric);
                }
            }

            // 删除原有章节的数据
            ServerIdeaNumDao.getInstance().deleteChapters(bookItem.mBookID, isPercent, chapterIds.toArray(new Integer[chapterIds.size()]));
            // 保存全章想法数
            ServerIdeaNumDao.getInstance().insert(metrics);
        }
    }

    /**
     * 将范围以外的章节想法数从章节数据中移出并返回
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> extractOutOfRange(ChapterCache chapterCache, int chapterIndex)
    {
        if (chapterCache == null || chapterCache.getNumMap() == null)
        {
            return null;
        }
        ConcurrentHashMap result = new ConcurrentHashMap();
        Iterator iterator = chapterCache.getNumMap().keySet().iterator();
        while (iterator.hasNext())
        {
            Integer i = (Integer) iterator.next();
            // Keys inside the window are kept: for chapterIndex 5 and both ranges at 1, key 4
            // gives -1 and stays, while key 7 gives 2 and is moved out.
            if (i - chapterIndex >= -prevRange && i - chapterIndex <= nextRange)
            {
                continue;
            }
            result.put(i, chapterCache.getNumMap().get(i));
            // The entry is put into result before iterator.remove(), so it can still be saved
            // after it leaves the cache's key set.
            iterator.remove();
        }
        return result;
    }

    // 从数据库读取范围内尚未加载的想法数
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> fetchMissingIdeas(ChapterCache chapterCache, int chapterIndex, boolean isPercent)
    {
        ArrayList<Integer> indexes = new ArrayList<>();
        // Unlike the delete window, this loop does not drop indexes below 1, so for chapterIndex
        // 1, chapter 0 is queried too if the cache lacks it.
        for (int i = chapterIndex - prevRange; i <= chapterIndex + nextRange; i++)
        {
            if (chapterCache.hasNumMap(i))
            {
                continue;
            }
            indexes.add(i);
        }
        return ServerIdeaNumDao.getInstance().queryIdeaNumMap(bookItem.mBookID, isPercent, indexes.toArray(new Integer[indexes.size()]));
    }

    public IdeaCache(BookItem bookItem)
    {
        this.bookItem = bookItem;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.taskQueue = new LinkedBlockingQueue<>();

        // The worker starts in the constructor, so each IdeaCache owns one thread until a delete
        // task or stopWorker ends it; if start fails, the exception is swallowed and queued tasks
        // are never processed.
        cacheThread = new CacheWorkerThread();
        cacheThread.setName("IdeaCacheThread");
        try
        {
            cacheThread.start();
        } catch (Exception e)
        {

        }
    }

    /**
     * 将范围以外的章节想法数交给工作线程保存, 并加载范围内缺少的想法数
     */
    public void requestIdeas(ChapterCache chapterCache, int chapterIndex, boolean isPercent, IdeaManager.CountCallback callback)
    {
        boolean ideaSwitch = SPHelper.getInstance().isIdeaSwitchOn();
        // Nothing is queued when the SPHelper idea switch is off or the cache has no count map
        // yet, and no callback follows in those cases.
        if (enabled && ideaSwitch && chapterCache != null && chapterCache.getNumMap() != null)
        {
            CacheTask task = new CacheTask();
            task.chapterIndex = chapterIndex;
            task.isPercent = isPercent;
            task.callback = callback;
            task.timestamp = System.currentTimeMillis();
            task.chapterData = chapterCache;
            // Extraction runs now, on the caller's thread, so the cache shrinks at once even
            // though saving happens later on the worker.
            task.numMap = extractOutOfRange(chapterCache, chapterIndex);
            taskQueue.add(task);
        }
    }

    /**
     * 本方法仅仅向队列发送删除消息, 由任务队列顺序执行删除操作.
     */
    public void removeIdeas(int chapterIndex)
    {
        if (enabled)
        {
            CacheTask task = new CacheTask();
            task.chapterIndex = chapterIndex;
            task.timestamp = System.currentTimeMillis();
            task.isDelete = true;
            taskQueue.add(task);
        }
    }

    public void stopWorker()
    {
        if (cacheThread != null)
        {
            cacheThread.interrupt();
        }
    }
}

/*
 * Process-wide singleton that tracks chapter head download tasks by their local file path, and
 * caches parsed chapter heads under the same path. Callers register a PaintHeadTask with addTask,
 * which installs the shared listener; startTask, resumeTask or updateTaskUrl then drive the
 * download. The task reports back through that listener, which parses a completed file with
 * loadHead, posts the result as a CartoonPageRef message and drops the task from headMap. The
 * headMap monitor guards task lookup, start and cancellation, and the chapterCache monitor guards
 * parsing and cache reads. needsDownload uses the per-book maximum fee chapter recorded by
 * setMaxFeePaintId.
 */
package com.torbedor.iReader.cartoon.download;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.HeadTaskManager.HeadTask;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.core.CartoonPageRef;
import app.core.ChapterCacheManager;
import app.core.StringUtil;

/**
 * 下载图片头部的管理器
 */
public class CartoonHeadManager
{

    /**
     * Path given to the last startTask call, used by cancelCurrent; it is recorded even when no
     * task is registered for that path.
     */
    private String currentPath;
    /**
     * 下载的监听器
     */
    private CartoonHeadListener headListener = new CartoonHeadListener()
    {
        // Every state ends in removeTask, so once a task reports, a later addTask for the same
        // path is accepted again.
        @Override
        public void onHeadStateChanged(int state, final HeadTask head)
        {
            // 这个下载任务的状态发生了变更
            switch (state)
            {
                // 下载完毕
                case STATE_COMPLETE:
                    // 下载完毕后需要对它进行解析，如果解析错误的话，那么这个任务就算失败
                    final CartoonChapter parser = loadHead(head.path);
                    // The message is sent even when loadHead returns null because the file is
                    // missing or could not be parsed.
                    sendHeadMessage(head.priority, head, parser);
                    break;
                // 下载失败了
                case STATE_FAILED:
                    // Only special open priorities tell the UI about failure; other priorities end
                    // with removal alone.
                    if (CartoonUtil.isSpecialOpenType(head.priority))
                    {
                        CartoonPageRef pageRef = new CartoonPageRef(head.priority, head, null);
                        APP.sendMessage(910018, pageRef);
                    }
                    break;
                case STATE_CANCELED:
                    if (CartoonUtil.isSpecialOpenType(head.priority))
                    {
                        final CartoonPageRef pageRef = new CartoonPageRef(head.priority, head, null);
                        // The flag is cleared at once, while the message is posted 400 ms later on
                        // the main looper, so the flag is already set when the message runs.
                        ActivityCartoon.setIsShowToastMsgHeadFail(false);
                        Handler handler=new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                APP.sendMessage(910018, pageRef);
                            }
                        },400);
                    }
                    break;
            }
            removeTask(head.path);
        }
    };
    /**
     * 下载任务的Map，key为图片头的本地路径
     */
    private ConcurrentHashMap<String, PaintHeadTask> headMap;
    /**
     * 本地cache的Map
     */
    private ConcurrentHashMap<String, CartoonChapter> chapterCache;
    /**
     * 需要强制下载的图片头序号
     */
    public Set<Integer> downloadedIds;
    /**
     * 每本书的最大收费章节信息，用于计算图片头下载的时候需不需要下载 key : bookId, value: 最大收费章节
     */
    private LinkedHashMap<String, Integer> maxFeeChapters;
    /**
     * 单例
     */
    private static volatile CartoonHeadManager instance;

    private CartoonHeadManager()
    {
        chapterCache = new ConcurrentHashMap<String, CartoonChapter>();
        headMap = new ConcurrentHashMap<String, PaintHeadTask>();
        downloadedIds = new HashSet<Integer>();
        maxFeeChapters = new LinkedHashMap<String, Integer>();
    }

    /**
     * Double-checked creation locked on the class; the field is volatile so the outer check sees a
     * fully built object.
     */
    public static CartoonHeadManager getInstance()
    {
        if (instance == null)
        {
            synchronized (CartoonHeadManager.class)
            {
                if (instance != null)
                    return instance;
                instance = new CartoonHeadManager();
            }
        }
        return instance;
    }

    /**
     * 取消所有任务，并清空本地cache
     */
    public void cancelAll()
    {
        // Each cancel calls the shared listener with STATE_CANCELED, which calls removeTask during
        // this loop; the lock is reentrant for this thread and ConcurrentHashMap iteration
        // tolerates the removal.
        synchronized (headMap)
        {
            for (Map.Entry<String, PaintHeadTask> entry : headMap.entrySet())
            {
                entry.getValue().cancel();
            }
        }
        synchronized (headMap)
        {
            // The cache is emptied after cancelling, so parsed heads are parsed again from disk on
            // the next loadHead.
            chapterCache.clear();
        }
    }

    /**
     * 取消当前任务
     *
     * @param path
     */
    public void cancelTask(String path)
    {
        synchronized (headMap)
        {
            // The task is removed before cancel, so the listener's own removeTask finds nothing; a
            // path with no task is ignored.
            PaintHeadTask headTask = headMap.remove(path);
            if (headTask != null)
            {
                headTask.cancel();
            }
        }
    }

    public void cancelCurrent()
    {
        if (!StringUtil.isEmptyNull(currentPath))
            cancelTask(currentPath);
    }

    /**
     * fee is 0 when the book has no recorded maximum, and that alone means download. Example: fee
     * 20 and a next cache chapter maximum of 5 give 25, so index 24 downloads and index 25 does
     * not.
     */
    public boolean needsDownload(String bookId, int index)
    {
        int fee = 0;
        if (maxFeeChapters.containsKey(bookId))
            fee = maxFeeChapters.get(bookId);
        // 没有收费章节信息，或者在缓存范围之内时需要下载
        return ChapterCacheManager.getInstance().getNextCacheChapMaxNum() + fee > index || fee == 0;
    }

    public void clearHeads()
    {
        synchronized (chapterCache)
        {
            chapterCache.clear();
        }
    }

    /**
     * Reads the cache only; unlike loadHead it never parses the file on disk.
     */
    public CartoonChapter getHead(String path)
    {
        if (StringUtil.isEmpty(path))
            return null;
        synchronized (chapterCache)
        {
            return chapterCache.get(path);
        }
    }

    /**
     * 移除图片头下载任务，并通知等待的线程下载未成功
     *
     * @param path
     */
    public void pauseTask(String path)
    {
        // Takes no headMap lock and leaves any running HTTP client and the listener untouched,
        // unlike cancelTask.
        PaintHeadTask headTask = headMap.remove(path);
        if (headTask != null)
            headTask.setLockerState(false);
    }

    /**
     * Matches by book id and paint id rather than by path, and starts only the first match.
     * Returns that task's path, or null when nothing matches. The task stays in headMap.
     */
    public String updateTaskUrl(String url, String bookId, int index, boolean isDownload)
    {
        synchronized (headMap)
        {
            for (Map.Entry<String, PaintHeadTask> entry : headMap.entrySet())
            {
                PaintHeadTask task = entry.getValue();
                HeadTask headInfo = task.headInfo;
                if (headInfo.bookId.equals(bookId) && headInfo.paintId == index)
                {
                    task.setDownloadHeadURL(url);
                    task.start(isDownload);
                    return headInfo.path;
                }
            }
        }
        return null;
    }

    /**
     * 恢复图片头下载任务
     *
     * @param path
     */
    public void resumeTask(String url, String path, boolean isDownload)
    {
        synchronized (headMap)
        {
            // The task leaves headMap before it starts, so its later removeTask does nothing, and
            // addTask can register a new task for the path in the meantime.
            PaintHeadTask headTask = headMap.remove(path);
            if (headTask != null)
            {
                headTask.setDownloadHeadURL(url);
                headTask.start(isDownload);
            }
        }
    }

    /**
     * 加载章节的头部信息，cache中没有时解析本地文件
     *
     * @param path
     */
    public CartoonChapter loadHead(String path)
    {
        if (StringUtil.isEmpty(path))
            return null;
        // Parsing inside the cache lock means concurrent requests for one path parse it once.
        synchronized (chapterCache)
        {
            CartoonChapter parser = chapterCache.get(path);
            // 直接再解析本地
            if (parser == null && FILE.isExist(path))
                try
                {
                    // A null parse is turned into an exception, so both kinds of failure delete
                    // the file; the next PaintHeadTask then finds no file and downloads it again.
                    parser = CartoonUtil.parseHeader2(cartcore.decodeHeader(path));
                    if (parser == null)
                        throw new NullPointerException();
                    chapterCache.put(path, parser);
                }
                catch (Exception ex)
                {
                    FILE.delete(path);
                    LOG.I("CartoonHeadManager", "onParserCartoonHead()-->parse error");
                }
            return parser;
        }
    }

    /**
     * 添加图片头的下载任务
     *
     * @param headTask
     */
    public void addTask(PaintHeadTask headTask)
    {
        // A path already in headMap keeps its existing task; the new one is ignored and never gets
        // a listener.
        String path = headTask.getPaintHeadPath();
        synchronized (headMap)
        {
            if (headMap.containsKey(path))
                return;
            LOG.I("LOG", " AddHead:" + headTask.headInfo.paintId);
            // 设置下载任务的回调
            headTask.setCartoonHeadListener(headListener);
            // 将任务加入到map中
            headMap.put(path, headTask);
        }
    }

    /**
     * Failure and cancel paths post 910018 with a null chapter instead of this code.
     */
    public void sendHeadMessage(int priority, HeadTask head, CartoonChapter parser)
    {
        CartoonPageRef pageRef = new CartoonPageRef(priority, head, parser);
        APP.sendMessage(910017, pageRef);
    }

    private void removeTask(String path)
    {
        synchronized (headMap)
        {
            headMap.remove(path);
        }
    }

    /**
     * 执行图片头的下载
     *
     * @param path
     */
    public void startTask(String path)
    {
        synchronized (headMap)
        {
            // Set before the lookup, so cancelCurrent may later target a path that has no task.
            currentPath = path;
            if (headMap.containsKey(path))
            {
                PaintHeadTask task = headMap.get(path);
                if (task != null)
                {
                    task.download();
                    LOG.I("LOG", " StartHead:" + task.headInfo.paintId);
                }
            }
        }
    }

    /**
     * Overwrites any earlier maximum for the book with this task's paintId.
     */
    public void setMaxFeePaintId(String path)
    {
        synchronized (headMap)
        {
            PaintHeadTask task = headMap.get(path);
            if (task != null)
                maxFeeChapters.put(task.headInfo.bookId, task.headInfo.paintId);
        }
    }
}

/*
 * Background thread that serves queued PageTasks from disk. For each task it reads the cache file,
 * then either reports the cached content through the task's page listener or calls startNetwork. A
 * task goes to the network when the file can't be read, when it has disabled the disk cache, or
 * when acceptStale is on and the entry is soft-expired.
 */
package com.torbedor.net.httpCache;

import android.os.Process;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.BlockingQueue;

class PageDiskDispatcher extends Thread
{
    /** The queue of request to service. */
    private final BlockingQueue<PageTask> queue;

    /** Used to tell the dispatcher to die. */
    private boolean quitRequested;

    /** The cache to read from. */
    private final PageDiskCache diskCache;

    /**
     * Each dispatcher owns one PageDiskCache and gives it to every task it takes, so later network
     * saves go through the same synchronized cache object.
     */
    public PageDiskDispatcher(BlockingQueue<PageTask> queue) {
        super("Thread-PageDiskDispatcher");
        this.queue = queue;
        this.diskCache = new PageDiskCache();
    }

    /**
     * Returns "" instead of throwing when decoding fails, e.g. for an unknown charset name, or
     * when gunzip returns null and the String constructor throws. A damaged Strings entry
     * therefore reaches the listener as an empty string, not as Error.
     */
    private Object decodeString(PageCacheEntry entry) {
        Object obj = "";
        try {
            boolean isGzip = HttpCacheUtils.isGzipEncoded(entry.responseHeaders);
            LOG.I("HttpChannelCache", "Cache By Disk isGzip" + isGzip);
            byte[] bytes = entry.data;
            if (isGzip) {
                bytes = HttpCacheUtils.gunzip(bytes);
            }
            obj = new String(bytes, HttpCacheUtils.getCharset(entry.responseHeaders));
        } catch (Exception e) {
            // Undecodable data is delivered as an empty string.
        }
        return obj;
    }

    /**
     * A null result is turned into an Error callback by throwing into the catch. An exception
     * thrown by the listener itself is also caught and reported as a second callback, with Error.
     */
    private void notifyResult(PageTask task, Object cacheData) {
        PageEventListener listener = task.getPageOnHttpEventListener();
        if (listener == null) {
            return;
        }
        try {
            if (cacheData == null)
                throw new NullPointerException("---Result is Null---");
            listener.onPageResult(task, task.responseType, cacheData, UIPageHttpEventListener.Source.Cache);
        } catch (Exception e1) {
            listener.onPageResult(task, ResultType.Error, null,
                    UIPageHttpEventListener.Source.Cache);
        }
    }

    /**
     * Only sets a flag. run checks it only after take() is interrupted, so the thread must also be
     * interrupted for it to stop.
     */
    public void quit() {
        quitRequested = true;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        PageCacheEntry entry;
        while(true) {
            try {
                // Blocks until a task is available. Cancelled tasks are dropped here without any
                // callback.
                final PageTask task = queue.take();
                if (task == null || task.isCancelled()) {
                    continue;
                }

                task.setDiskBaseCache(diskCache);
                // Attempt to retrieve this item from cache.
                entry = diskCache.read(task.cacheFilePath);
                // read deletes the file and returns null on any IOException, so a damaged file
                // also goes to the network.
                if (entry == null) {
                    // Cache read failed, send to network
                    task.startNetwork();
                    continue;
                }

                // -- 是否使用缓存
                if (!task.useDiskCache) {
                    task.startNetwork();
                    continue;
                }

                // -- 缓存字符串
                Object cacheData;
                // Only Strings results are decoded. Every other type gets entry.data as stored,
                // which may still be gzip-compressed.
                if(task.responseType == ResultType.Strings) {
                    cacheData = decodeString(entry);
                }
                else {
                    cacheData = entry.data;
                }

                // -- 是否使用过期缓存
                if (task.acceptStale && entry.isSoftExpired()) {
                    // With acceptStale true, a soft-expired entry is not delivered; the task
                    // fetches from the network instead.
                    task.startNetwork();
                    continue;
                }

                // A second cancel check, since cancel can run on another thread while the file is
                // read and decoded.
                if (task.isCancelled()) {
                    continue;
                }

                // A delivered cache hit ends the task here, and the network is not contacted.
                if (cacheData != null) {
                    notifyResult(task, cacheData);
                }
                else {
                    task.startNetwork();
                }

            } catch (InterruptedException e) {
                // Interruption is the only way out of the loop: it returns only if quit() was
                // called first, and otherwise keeps taking tasks.
                LOG.e(e);
                // We may have been interrupted because it was time to quit.
                if (quitRequested) {
                    return;
                }
                continue;
            }
        }
    }
}

/*
 * Single entry point for page requests. Each request becomes a PageTask keyed by URL and goes on a
 * priority queue that one PageDiskDispatcher thread drains; that thread starts when the singleton
 * is built. A request for a URL that is already pending is not queued again: it joins that URL's
 * list in pendingByUrl and shares the one result. The relay listener on each task takes the URL's
 * list under the pendingByUrl lock and passes the result to every waiting UI listener.
 */
package com.torbedor.net.httpCache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PageCacheManager{

    private static PageCacheManager instance;

    /**
     * Maps each URL to the tasks waiting on it; the first task in each list is the one that was
     * queued. Every access in this class holds this map's lock.
     */
    private final Map<String, LinkedList<PageTask>> pendingByUrl = new HashMap<String,
            LinkedList<PageTask>>();

    /**
     * Ordered by PageTask.compareTo: higher priority first, then lower sequence number.
     */
    private final PriorityBlockingQueue<PageTask> queue =
            new PriorityBlockingQueue<PageTask>();

    private final AtomicInteger sequence = new AtomicInteger();

    private PageCacheManager() {
        new PageDiskDispatcher(queue).start();
    }

    private PageEventListener getPageOnHttpEventListener() {
        // The result reaches the UI listener of every task waiting for the URL. Clearing the
        // listener makes it fire at most once.
        return new PageEventListener() {

            // Runs on the thread that reports the result. For cache hits that is the dispatcher
            // thread, so UI listeners are then not called on the main thread.
            @Override
            public void onPageResult(PageTask task, ResultType type, Object result,
                    UIPageHttpEventListener.Source src) {
                synchronized (pendingByUrl) {
                    // The entry is removed first, so a later request for the same URL starts a new
                    // task instead of joining a finished one.
                    LinkedList<PageTask> tasks = pendingByUrl.remove(task.url);
                    if (tasks != null) {
                        for (PageTask t : tasks) {
                            final UIPageHttpEventListener listener = t.getUIPageHttpEventListener();
                            if (listener != null) {
                                listener.onUIHttpEvent(t.cacheFilePath, t.url, type, result, src);
                            }
                            t.setUIPageHttpEventListener(null);
                        }
                        tasks.clear();
                    }
                }
            }
        };
    }

    /**
     * Gets a sequence number.
     */
    private int getSequenceNumber() {
        return sequence.incrementAndGet();
    }

    /**
     * Only the first request for a URL enters the queue. For example, two calls for URL A before
     * it finishes queue one task, and both UI listeners fire when that task completes.
     */
    private void enqueue(PageTask task) {
        task.setPageOnHttpEventListener(getPageOnHttpEventListener());

        task.setSequence(getSequenceNumber());
        synchronized (pendingByUrl) {
            if (pendingByUrl.containsKey(task.url)) {
                LinkedList<PageTask> tasks = pendingByUrl.get(task.url);
                if (tasks == null) {
                    tasks = new LinkedList<PageTask>();
                }
                tasks.add(task);
                pendingByUrl.put(task.url, tasks);
            } else {
                LinkedList<PageTask> tasks = new LinkedList<PageTask>();
                tasks.add(task);
                pendingByUrl.put(task.url, tasks);
                queue.add(task);
            }
        }
    }

    /**
     * Lazily creates the single instance, which also starts the dispatcher thread. The inner null
     * check stops two threads that both passed the outer check from building two managers.
     */
    public static PageCacheManager getInstance() {
        if (instance == null) {
            synchronized (PageCacheManager.class) {
                if (instance != null) {
                    return instance;
                }
                instance = new PageCacheManager();
            }
        }
        return instance;
    }

    /**
     * Passes true for both useCache and isStale.
     */
    public final void requestPage(String url, String baseCacheDir, ResultType responseType, UIPageHttpEventListener listener) {
        requestPageWithPolicy(url, HttpCacheContext.getInstance().getPageCacheBaseDir(), true, true, responseType, listener);
    }

    /**
     * The cache directory comes from HttpCacheContext. useCache false makes the dispatcher fetch
     * from the network even when a cache file can be read; isStale true also sends soft-expired
     * entries to the network.
     */
    public final void requestPageWithPolicy(String url, String baseCacheDir, boolean useCache, boolean isStale, ResultType responseType, UIPageHttpEventListener listener) {
        String cacheBaseDir = HttpCacheContext.getInstance().getPageCacheBaseDir();
        PageTask task = new PageTask(url, cacheBaseDir, useCache, isStale, responseType);
        task.setUIPageHttpEventListener(listener);
        enqueue(task);
    }

    /**
     * Only the queued (first) task is cancelled. The other tasks are dropped from the map and
     * their listeners are never called, and the dispatcher skips the cancelled task when it takes
     * it.
     */
    public final void cancel(String url) {
        synchronized (pendingByUrl) {
            LinkedList<PageTask> tasks = pendingByUrl.remove(url);
            if (tasks != null) {
                PageTask task = tasks.getFirst();
                tasks.clear();
                task.cancel();
            }
        }
    }
}

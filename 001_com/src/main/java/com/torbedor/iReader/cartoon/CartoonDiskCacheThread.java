/*
 * Runs a background thread that trims the cartoon cache directory whenever it takes a task from
 * its priority queue. A cleanup runs at most once per minute and keeps only the 2000 most recently
 * modified files. Tasks come from obtain, which reuses pooled objects under the instance lock, and
 * go back through recycle once handled. shutdown sets a flag, interrupts the thread and enqueues a
 * poison task, so the loop ends whether it is blocked in take or busy.
 */
package com.torbedor.iReader.cartoon;

import android.os.Process;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.PriorityQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class CartoonDiskCacheThread extends Thread {
    private static final int POOL_SIZE = 10;
    private final CacheTask[] entryPool = new CacheTask[POOL_SIZE];

    private boolean shutdownRequested;
    private long lastCleanTime = 0;
    private static final long CLEAN_INTERVAL_MS = 60 * 1000; // 清理间隔1分钟
    private static final String TAG = "CartoonDiskCache";
    private final PriorityBlockingQueue<CacheTask> taskQueue;
    private int poolSize;
    /**
     * Orders files oldest first by lastModified; cleanCache swaps the arguments to get newest
     * first.
     */
    private static int compareByModified(File f1, File f2) {
        return Long.compare(f1.lastModified(), f2.lastModified());
    }

    // 清理缓存：文件数超过2000时删除最旧的多余文件
    private void cleanCache() {
        long startTime = System.currentTimeMillis();
        int deleteCount = 0;

        try {
            
            File cacheDir = new File(PATH.getCartoonCacheDir());
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                if (files != null && files.length > 2000) {
                    // Example: 2005 files give deleteAmount 5, and the heap below ends up holding
                    // the 5 oldest files.
                    int deleteAmount = files.length - 2000;
                   // Capacity is deleteAmount + 1 because the heap briefly holds one extra file
                   // before the newest is polled off.
                   PriorityQueue<File> priorityQueue = new PriorityQueue<>(deleteAmount + 1, (f1, f2) -> compareByModified(f2, f1));
                    for (File f : files) {
                        priorityQueue.offer(f); // 大顶堆：最新的文件在堆顶
                        if (priorityQueue.size() > deleteAmount) {
                            priorityQueue.poll(); // 移除堆顶（时间最近的文件），只留下最旧的文件
                        }
                    }
                    // Deletion results are not checked, so the logged count is attempts, not
                    // confirmed removals.
                    while (!priorityQueue.isEmpty()) {
                        File file = priorityQueue.poll();
                        FILE.deleteFileSafe(file);
                        deleteCount++;
                    }
                    LOG.I(TAG, "清理完成: 尝试删除" + deleteCount + "个文件,耗时" +
                            (System.currentTimeMillis() - startTime) + "ms");
                } else {
                    LOG.I(TAG, "缓存文件数量未超限: " + (files != null ? files.length : deleteCount));
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "清理缓存失败", e);
        }
    }


    /**
     * Queue entry whose only payload is its creation time and a poison flag; reset refreshes the
     * time, so a reused task sorts as newly created.
     */
    public static class CacheTask implements Comparable<CacheTask> {
        private static final AtomicLong SEQUENCE = new AtomicLong(0);
        public long timestamp;
        public boolean poison;
        public CacheTask() {
            reset();
        }

        public void reset() {
            timestamp = System.currentTimeMillis();
            poison = false;
        }

        @Override
        public int compareTo(CacheTask other) {
            // 按时间降序（新任务优先）
            return Long.compare(other.timestamp, this.timestamp);
        }
    }
    /**
     * Keeps at most POOL_SIZE tasks; a task offered when the pool is full is simply dropped.
     */
    private synchronized void recycle(CacheTask entry) {
        if (entry != null && poolSize < POOL_SIZE) {
            entry.reset();  // 重置为初始值，复用而非创建新对象
            entryPool[poolSize++] = entry;  // 放回池中（复用对象）
        }
    }
    //支持对象复用，避免创建对象，减少内存抖动，且减少了GC压力
    public synchronized CacheTask obtain() {
        if (poolSize > 0) {
            CacheTask entry = entryPool[--poolSize];
            entry.reset();
            return entry;
        }
        return new CacheTask();
    }

    /**
     * The poison task gets its timestamp at shutdown, so it sorts ahead of pending tasks created
     * earlier.
     */
    public void shutdown() {
        // 1. 设置关闭标记
        shutdownRequested = true;
        // 2. 中断当前阻塞操作
        interrupt();
        // 3. 投递结束标记任务
        CacheTask poisonEntry = this.obtain();
        poisonEntry.poison = true;
        enqueue(poisonEntry);
    }

    public void enqueue(CacheTask entry) {
        taskQueue.add(entry);
    }

    public void submit(CacheTask entry) {
        enqueue(entry);
    }
    public CartoonDiskCacheThread() {
        super("---Cartoon DiskCache Thread---");
        taskQueue = new PriorityBlockingQueue<>();
        poolSize = 0;
        for (int i = 0; i < POOL_SIZE; i++) {
            entryPool[i] = new CacheTask();
        }
    }
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            try {
                // take throws InterruptedException when shutdown interrupts a blocked wait,
                // handled below.
                CacheTask entry = taskQueue.take(); // 阻塞等待任务，无任务时休眠
                if (entry == null) continue;

                // 处理关闭信号
                if (entry.poison || shutdownRequested) {
                    // Exits without recycling, so a poison task never returns to the pool.
                    break;
                }
                // 距上次清理超过间隔才清理
                long currentTime = System.currentTimeMillis();
                // lastCleanTime starts at 0, so the first task always triggers a cleanup.
                if (currentTime - lastCleanTime > CLEAN_INTERVAL_MS) {
                    cleanCache();
                    lastCleanTime = currentTime;
                } else {
                    LOG.I(TAG, "跳过清理,距上次清理仅" + (currentTime - lastCleanTime) + "ms");
                }
                recycle(entry);
            } catch (InterruptedException e) {
                // An interrupt without a shutdown request is ignored and the loop waits again.
                if (shutdownRequested) {
                    break; // 关闭时退出循环
                }
            }

        }
    }

}

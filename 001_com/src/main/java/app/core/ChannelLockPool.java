/*
 * Hands out one ReentrantLock per integer channel id, created on first request, and lets a channel
 * task run on the shared thread pool only while its id's lock is free. clear stops the shared pool
 * and forgets every lock.
 */
package app.core;

import android.util.SparseArray;

import com.torbedor.iReader.Platform.msg.channel.ChannelTask;
import com.torbedor.iReader.threadpool.SharedThreadPool;

import java.util.concurrent.locks.ReentrantLock;

public class ChannelLockPool {
    private SparseArray<ReentrantLock> locks = new SparseArray<>();

    // Runs the task only when a lock exists for its id and nobody holds it.
    public void dispatchIfUnlocked(ChannelTask channelTask) {
        if (channelTask != null) {
            ReentrantLock reentrantLock = this.locks.get(channelTask.getId());
            if (reentrantLock != null && !reentrantLock.isLocked()) {
                SharedThreadPool.execute3(channelTask);
            }
        }
    }

    public void clear() {
        SharedThreadPool.shutdown();
        this.locks.clear();
    }

    /**
     * Repeated calls with the same id return the same lock instance until clear empties the map.
     */
    public ReentrantLock getLock(int i) {
        ReentrantLock reentrantLock = this.locks.get(i);
        if (reentrantLock != null) {
            return reentrantLock;
        }
        reentrantLock = new ReentrantLock();
        this.locks.put(i, reentrantLock);
        return reentrantLock;
    }
}

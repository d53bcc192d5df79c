/*
 * Runs a named HandlerThread that accepts posts and removals before its Looper exists. Until the
 * handler is created, enqueueMessage keeps each message with its absolute due time in
 * pendingEntries. When the looper is prepared, the worker creates the handler under lock and posts
 * a MessageFlusher. The flusher moves pendingMessages to the queue front and sends pendingEntries
 * at their stored times. The worker then re-enters Looper.loop whenever it returns or throws. Call
 * start once to launch it.
 */
package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.apm.insight.MonitorCrash;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageThread {

    /**
     * A null runnable matches a null entry or message, or a message without a callback. Otherwise
     * the message callback must equal the runnable. The filter below applies the same rule to a
     * bare Message.
     */
    public static final CallbackMatcher<MessageEntry, Runnable> MESSAGE_FILTER_BY_ENTRY = new CallbackMatcher<MessageEntry, Runnable>(){

        @Override
        public boolean matches(MessageEntry entry, Runnable runnable) {
            if (runnable == null) {
                if (entry != null && entry.message != null && entry.message.getCallback() != null) return false;
            } else if (entry == null || (entry.message == null || !runnable.equals(entry.message.getCallback()))) return false;
            return true;
        }
    };
    public static final CallbackMatcher<Message, Runnable> MESSAGE_FILTER_BY_MESSAGE = new CallbackMatcher<Message, Runnable>(){

        @Override
        public boolean matches(Message message, Runnable runnable) {
            if (runnable == null) {
                if (message != null && message.getCallback() != null) return false;
            } else if (message == null || !runnable.equals(message.getCallback())) return false;
            return true;
        }
    };
    /**
     * Each queued entry keeps an absolute uptime, so its delay still counts from when it was
     * posted.
     */
    public final Queue<MessageEntry> pendingEntries = new ConcurrentLinkedQueue<MessageEntry>();
    public final Queue<Message> pendingMessages = new ConcurrentLinkedQueue<Message>();
    public final HandlerThread worker;
    /**
     * Volatile so the unlocked null checks see the handler once WorkerThread assigns it.
     */
    public volatile Handler handler;
    /**
     * The handler is assigned under this lock, and entries are added under it only while the
     * handler is null. So every queued entry exists before the flusher drains the queue.
     */
    public final Object lock = new Object();

    public MessageThread(String name) {
        this.worker = new WorkerThread(name);
    }

    public MessageThread(String name, int priority) {
        this.worker = new WorkerThread(name, priority);
    }

    /**
     * If the handler does not exist yet, the message has no target. sendMessageAtTime sets the
     * target when the message is sent later.
     */
    public final boolean postDelayed(Runnable runnable, long delayMillis) {
        return this.enqueueMessage(Message.obtain(this.handler, runnable), delayMillis);
    }

    public final boolean enqueueMessage(Message message, long delayMillis) {
        // Negative delays become zero and are then made absolute. A 500 ms delay at uptime 10000
        // becomes 10500.
        if(delayMillis < 0){
            delayMillis = 0;
        }
        delayMillis += SystemClock.uptimeMillis();
        if (this.handler == null) {
            Object object = this.lock;
            synchronized (object) {
                if (this.handler == null) {
                    this.pendingEntries.add(new MessageEntry(message, delayMillis));
                    return true;
                }
            }
        }
        return this.handler.sendMessageAtTime(message, delayMillis);
    }

    public final void removeCallbacks(Runnable runnable) {
        // The pending queues are passed to AlogStats.removeMatching only when one is non-empty.
        // The runnable is then also removed from the live handler.
        if (!(this.pendingEntries.isEmpty() && this.pendingMessages.isEmpty())) {
            AlogStats.removeMatching(this.pendingEntries, runnable, MESSAGE_FILTER_BY_ENTRY);
            AlogStats.removeMatching(this.pendingMessages, runnable, MESSAGE_FILTER_BY_MESSAGE);
        }
        if (this.handler != null) {
            this.handler.removeCallbacks(runnable);
        }
    }

    /**
     * Calling start twice throws, as Thread.start does.
     */
    public void start() {
        this.worker.start();
    }

    public static class MessageEntry {
        public Message message;
        public long time;

        public MessageEntry(Message message, long time) {
            this.message = message;
            this.time = time;
        }
    }

    public class MessageFlusher
            implements Runnable {

        @Override
        public void run() {
            MessageEntry messageEntry;
            while (!MessageThread.this.pendingMessages.isEmpty()) {
                Object object = MessageThread.this.lock;
                synchronized (object) {
                    if (MessageThread.this.handler != null) {
                        MessageThread.this.handler.sendMessageAtFrontOfQueue(MessageThread.this.pendingMessages.poll());
                    }
                }
            }
            while (!MessageThread.this.pendingEntries.isEmpty()) {
                Object object = MessageThread.this.lock;
                synchronized (object) {
                    messageEntry = MessageThread.this.pendingEntries.poll();
                    if (messageEntry != null && MessageThread.this.handler != null) {
                        MessageThread.this.handler.sendMessageAtTime(messageEntry.message, messageEntry.time);
                    }
                }
            }
        }
    }

    public class WorkerThread extends HandlerThread {
        public WorkerThread(String name) {
            super(name);
        }
        public WorkerThread(String name, int priority) {
            super(name, priority);
        }

        /**
         * Runs on the worker thread once its looper exists, so the no-argument Handler binds to
         * that looper.
         */
        @Override
        public void onLooperPrepared() {
            super.onLooperPrepared();
            Object object = MessageThread.this.lock;
            synchronized (object) {
                MessageThread.this.handler = new Handler();
            }
            MessageThread.this.handler.post(new MessageFlusher());

            // Keep the looper alive: report any crash and restart the loop
            while (true) {
                try {
                    Looper.loop();
                    continue;
                } catch (Throwable e) {
                    try {
                        MonitorCrash monitorCrash = ApiConfig.monitorCrash;
                        // A failure while reporting is swallowed so it cannot end the loop.
                        if (monitorCrash != null) {
                            monitorCrash.reportCustomErr("", "apm_error", e);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

}

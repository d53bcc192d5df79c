/*
 * Makes Android's QueuedWork stop reporting pending SharedPreferences finishers by using
 * reflection to swap its static finisher collection for a wrapper. The wrapper forwards add and
 * remove to the original collection, but it always reports isEmpty() as true and poll() as null.
 * apply() runs the swap at most once per process, using a double-checked lock on a volatile flag.
 * It picks the lookup by SDK level: Android O and later try sFinishers and then
 * sPendingWorkFinishers, and earlier levels use sPendingWorkFinishers. If the swap throws, it is
 * logged and the flag stays false, so a later call tries again.
 */
package com.torbedor.iReader.tools;

import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 修复 SharedPreferences 的 ANR 问题
 * <p>
 * 通过反射把 android.app.QueuedWork 中保存 Finisher 的集合替换为包装集合,
 * 包装集合的 isEmpty() 始终返回 true, poll() 始终返回 null,
 * add/remove 仍转发给原集合。
 */
public class SharedPrefsAnrFix {
    private static final String TAG = "SPANRFix";
    /**
     * This is volatile so the unlocked fast-path read sees a true value written by another thread
     * inside the lock.
     */
    private static volatile boolean applied = false;

    public static void apply() {
        if (applied) {
            return;
        }

        synchronized (SharedPrefsAnrFix.class) {
            // This is checked again under the class lock, because another thread may have finished
            // applying while this one waited.
            if (applied) {
                return;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    replaceFinishers();
                } else {
                    replacePendingFinishers();
                }
                // This is set only when neither replace method threw. A silent early return inside
                // replaceFinishers still counts as applied.
                applied = true;
                StringBuilder sb = new StringBuilder();
                sb.append("SharedPreferences ANR fix applied successfully, SDK=");
                sb.append(Build.VERSION.SDK_INT);
            } catch (Exception e) {
                // A reflection failure (missing class or field, access denied, wrong type) ends up
                // here; applied stays false.
                Log.e(TAG, "Failed to apply SharedPreferences ANR fix", e);
            }
        }
    }

    private static void replaceFinishers() throws Exception {
        Class<?> queuedWorkClass = Class.forName("android.app.QueuedWork");

        // Android 8.0 (O) 及以上 - sFinishers / sPendingWorkFinishers
        Field finishersField;
        // This tries two field names in turn; the collection may be a LinkedList or a
        // ConcurrentLinkedQueue, and the checks below handle both.
        try {
            // 尝试 sFinishers
            finishersField = queuedWorkClass.getDeclaredField("sFinishers");
        } catch (NoSuchFieldException e) {
            try {
                // 尝试 sPendingWorkFinishers
                finishersField = queuedWorkClass.getDeclaredField("sPendingWorkFinishers");
            } catch (NoSuchFieldException e1) {
                // If neither field exists, nothing is replaced, and apply() will still mark the
                // fix as applied.
                return;
            }
        }

        if (finishersField == null) {
            return;
        }

        finishersField.setAccessible(true);
        // The field is static, so null is passed as the instance.
        Object queue = finishersField.get(null);

        // A value of any other type, or null, is left in place without error.
        if (queue instanceof LinkedList) {
            // LinkedList
            LinkedList originalList = (LinkedList) queue;
            LinkedList fakeList = new FinisherList(originalList);
            finishersField.set(null, fakeList);
        } else if (queue instanceof ConcurrentLinkedQueue) {
            // ConcurrentLinkedQueue
            ConcurrentLinkedQueue originalQueue = (ConcurrentLinkedQueue) queue;
            ConcurrentLinkedQueue fakeQueue = new FinisherQueue(originalQueue);
            finishersField.set(null, fakeQueue);
        }
    }

    private static void replacePendingFinishers() throws Exception {
        Class<?> queuedWorkClass = Class.forName("android.app.QueuedWork");

        // Android 8.0 之前 - sPendingWorkFinishers
        Field pendingFinishersField = queuedWorkClass.getDeclaredField("sPendingWorkFinishers");
        pendingFinishersField.setAccessible(true);
        // A missing field or a value of another type throws here, and apply() handles it as a
        // failure.
        ConcurrentLinkedQueue originalQueue =
                (ConcurrentLinkedQueue) pendingFinishersField.get(null);

        if (originalQueue != null) {
            ConcurrentLinkedQueue fakePending = new FinisherQueue(originalQueue);
            pendingFinishersField.set(null, fakePending);
        }
    }

    /**
     * FinisherList - 假 LinkedList
     * <p>
     * isEmpty() 始终返回 true，poll() 始终返回 null
     */
    public static class FinisherList<T> extends LinkedList<T> {
        /**
         * This is the framework's original list; only add and remove reach it, while other
         * inherited methods, such as size() or iterator(), act on this object's own separate list.
         */
        private final LinkedList<T> delegate;

        public FinisherList(LinkedList<T> original) {
            this.delegate = original;
        }

        @Override
        public boolean add(T e) {
            // Finishers are still recorded in the original list, so the framework's own
            // bookkeeping keeps working.
            return delegate.add(e);
        }

        @Override
        public boolean remove(@Nullable Object o) {
            return delegate.remove(o);
        }

        /**
         * Callers that check isEmpty() before waiting on finishers always see nothing pending.
         */
        @Override
        public boolean isEmpty() {
            // 始终返回 true
            return true;
        }

        /**
         * A loop that drains with poll() stops at once, so no finisher is taken out or waited on.
         */
        @Nullable
        @Override
        public T poll() {
            // 跳过所有 Finisher 处理
            return null;
        }
    }

    /**
     * FinisherQueue - 假 ConcurrentLinkedQueue
     * <p>
     * isEmpty() 始终返回 true，poll() 始终返回 null
     */
    public static class FinisherQueue<T> extends ConcurrentLinkedQueue<T> {
        /**
         * This is the same forwarding arrangement as FinisherList, for the ConcurrentLinkedQueue
         * form of the field.
         */
        private final ConcurrentLinkedQueue<T> delegate;

        public FinisherQueue(ConcurrentLinkedQueue<T> original) {
            this.delegate = original;
        }

        @Override
        public boolean add(T e) {
            return delegate.add(e);
        }

        @Override
        public boolean remove(@Nullable Object o) {
            return delegate.remove(o);
        }

        /**
         * This always reports empty, regardless of what the delegate holds.
         */
        @Override
        public boolean isEmpty() {
            // 始终返回 true
            return true;
        }

        @Nullable
        @Override
        public T poll() {
            // 跳过所有 Finisher 处理
            return null;
        }
    }
}

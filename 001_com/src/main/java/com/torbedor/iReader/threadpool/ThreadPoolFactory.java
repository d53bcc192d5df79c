/*
 * Builds ThreadPoolExecutor instances whose queue order is chosen by WorkQueueType and whose
 * threads come from a NamedThreadFactory with a fixed priority. Each create call makes a new
 * factory, so every pool gets its own number in its thread names.
 */
package com.torbedor.iReader.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.LifoQueue;

final class ThreadPoolFactory
{

	public static Executor create(int corePoolSize, int maximumPoolSize, final int priority, WorkQueueType queueType)
	{
		// Any value other than LIFO, including null, gets a LinkedBlockingQueue.
		boolean lifo = queueType == WorkQueueType.LIFO;
		BlockingQueue workQueue;
		if (lifo)
		{
			workQueue = new LifoQueue();
		}
		else
		{
			workQueue = new LinkedBlockingQueue();
		}
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, workQueue, newThreadFactory(priority));
	}

	private static ThreadFactory newThreadFactory(int priority)
	{
		return new NamedThreadFactory(priority);
	}

	public static class NamedThreadFactory implements ThreadFactory
	{
		private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;
		private final int priority;

		public NamedThreadFactory(int priority)
		{
			this.priority = priority;
			final SecurityManager s = System.getSecurityManager();
			this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			// Example: the first factory names its threads Default-pool-1-thread-1, -2 and so on,
			// and the next factory uses pool 2.
			this.namePrefix = ("Default-pool-" + POOL_NUMBER.getAndIncrement() + "-thread-");
		}

		@Override
        public Thread newThread(Runnable r)
		{
			final Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
			// Threads inherit daemon status from the creating thread, so it is cleared here; the
			// stack size 0 above requests no particular size.
			if (t.isDaemon())
				t.setDaemon(false);
			t.setPriority(this.priority);
			return t;
		}
	}
}

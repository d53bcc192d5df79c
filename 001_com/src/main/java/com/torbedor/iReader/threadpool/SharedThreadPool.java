/*
 * Keeps one lazily created executor shared across the app. execute routes tasks through
 * getExecutor under the class lock, and after shutdown the next getExecutor call builds a fresh
 * pool.
 */
package com.torbedor.iReader.threadpool;

import com.torbedor.iReader.app.APP;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class SharedThreadPool
{
	public static final int MIN_THREADS = 3;
	private static Executor executor;
	private static final int DEFAULT_PRIORITY = 4;
	private static final WorkQueueType queueType = WorkQueueType.FIFO;

	public static void execute(Runnable runnable)
	{
		synchronized (SharedThreadPool.class)
		{
			Executor executor = getExecutor();
			executor.execute(runnable);
		}
	}

	public static void execute3(Runnable runnable)
	{
		execute(runnable);
	}

	public static void shutdown()
	{
		synchronized (SharedThreadPool.class)
		{
			if ((executor != null) && (!(((ExecutorService) executor).isShutdown()))) {
				((ExecutorService) executor).shutdown();
			}
		}
	}

	public static Executor getExecutor()
	{
		if ((executor == null) || (((ExecutorService) executor).isShutdown()))
		{
			synchronized (SharedThreadPool.class)
			{
				// This second null-or-shutdown check inside the lock stops two threads that both
				// passed the first check from each building a pool.
				if ((executor == null) || (((ExecutorService) executor).isShutdown())) {
					executor = createDefaultExecutor();
				}
			}

		}

		return executor;
	}

	public static Executor getExecutor(int corePoolSize, int maxPoolSize, int priority, WorkQueueType queueType)
	{
		// Custom sizing applies only when no live pool exists; otherwise the current executor is
		// returned and the arguments are ignored.
		if ((executor == null) || (((ExecutorService) executor).isShutdown())) {
			synchronized (SharedThreadPool.class)
			{
				if ((executor == null) || (((ExecutorService) executor).isShutdown())) {
					executor = ThreadPoolFactory.create(corePoolSize, maxPoolSize, priority, queueType);
				}
				return executor;
			}
		}
		return executor;
	}

	private static Executor createDefaultExecutor()
	{
		int coreSize = APP.getNumCores();
		// Example: on a 2-core device maxSize becomes 3, and on an 8-core device it becomes 8; the
		// core size stays at MIN_THREADS.
		int maxSize = (coreSize < MIN_THREADS) ? MIN_THREADS : coreSize;
		return ThreadPoolFactory.create(MIN_THREADS, maxSize, DEFAULT_PRIORITY, queueType);
	}
}

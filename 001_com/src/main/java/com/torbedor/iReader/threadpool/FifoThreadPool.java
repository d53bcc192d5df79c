/*
 * Provides one lazily built, process-wide executor whose unbounded queue and zero core threads
 * make tasks run in submission order. execute and submit both go through getExecutor, which builds
 * a new pool when none exists or the old one was shut down.
 */
package com.torbedor.iReader.threadpool;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FifoThreadPool
{
	private static Executor executor;
	private static final int THREAD_PRIORITY = 4;

	public static Executor getExecutor()
	{
		boolean result = ((executor != null) && (!(((ExecutorService) executor).isShutdown())));
		if (!(result))
		{
			synchronized (FifoThreadPool.class)
			{
				executor = createExecutor();
				return executor;
			}
		}
		return executor;
	}

	public static void execute(Runnable runnable)
	{
		synchronized (FifoThreadPool.class)
		{
			Executor executor = getExecutor();
			executor.execute(runnable);
		}
	}

	public static void submit(Runnable runnable)
	{
		execute(runnable);
	}

	private static Executor createExecutor()
	{
		// With no core threads, ThreadPoolExecutor starts a worker only when none is running, and
		// the unbounded queue never rejects, so tasks are taken one at a time; the idle worker
		// exits once the queue is empty.
		executor = new ThreadPoolExecutor(0, 2147483647, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new ThreadFactory()
		{

			@Override
            public Thread newThread(Runnable r)
			{
				Thread result = new Thread(r);
				result.setPriority(THREAD_PRIORITY);
				result.setName("FIFO Thread");
				return result;
			}
		});
		return executor;
	}
}

package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 安全线程池执行器
 *
 * <p>忽略 shutdown/shutdownNow 调用，防止线程池被关闭后无法继续使用
 */
public class SafeThreadPoolExecutor extends ThreadPoolExecutor
{
    /**
     * 默认拒绝策略处理器
     */
    private final static RejectedExecutionHandler DEFAULT_HANDLER = new AbortPolicy();

    /**
     * 构造函数
     *
     * @param corePoolSize    核心线程数
     * @param maximumPoolSize 最大线程数
     * @param keepAliveTime   线程空闲存活时间
     * @param unit            时间单位
     * @param workQueue       工作队列
     */
    public SafeThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                  BlockingQueue<Runnable> workQueue)
    {
        // Without a handler argument the shared AbortPolicy is used, so when the queue is full and
        // maximumPoolSize threads are busy, execute throws RejectedExecutionException.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory(),
                DEFAULT_HANDLER);
    }

    /**
     * 构造函数
     *
     * @param corePoolSize    核心线程数
     * @param maximumPoolSize 最大线程数
     * @param keepAliveTime   线程空闲存活时间
     * @param unit            时间单位
     * @param workQueue       工作队列
     * @param threadFactory   线程工厂
     */
    public SafeThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                  BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, DEFAULT_HANDLER);
    }

    /**
     * 构造函数
     *
     * @param corePoolSize    核心线程数
     * @param maximumPoolSize 最大线程数
     * @param keepAliveTime   线程空闲存活时间
     * @param unit            时间单位
     * @param workQueue       工作队列
     * @param handler         拒绝策略处理器
     */
    public SafeThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                  BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory(), handler);
    }

    /**
     * 构造函数
     *
     * @param corePoolSize    核心线程数
     * @param maximumPoolSize 最大线程数
     * @param keepAliveTime   线程空闲存活时间
     * @param unit            时间单位
     * @param workQueue       工作队列
     * @param threadFactory   线程工厂
     * @param handler         拒绝策略处理器
     */
    public SafeThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                  BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                                  RejectedExecutionHandler handler)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    /**
     * 忽略关闭请求
     */
    @Override
    public void shutdown()
    {
    }

    /**
     * 忽略关闭请求
     *
     * @return 空列表
     */
    @Override
    public List<Runnable> shutdownNow()
    {
        // Both shutdown calls do nothing. The pool keeps accepting tasks, isShutdown() stays
        // false, awaitTermination returns only on timeout, and queued tasks still run rather than
        // being handed back in this list.
        return new ArrayList<>();
    }
}

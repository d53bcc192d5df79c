/*
 * Runs at background priority, taking and discarding elements from a blocking queue in a loop.
 * When the inherited paused flag is set, it waits on pauseLock. It exits only when interrupted
 * while quit is set.
 */
package app.core;

import android.os.Process;

import java.util.concurrent.BlockingQueue;

/**
 * 队列消费者线程
 *
 * <p>从阻塞队列中持续消费元素的工作线程。
 *
 * @param <T> 队列元素类型
 */
public class QueueConsumerThread<T> extends WorkerThread
{

    private final BlockingQueue<T> queue;

    /**
     * 构造函数
     *
     * @param queue 阻塞队列
     */
    public QueueConsumerThread(BlockingQueue<T> queue)
    {
        this.queue = queue;
    }

    /**
     * 线程运行方法，持续从队列中消费元素
     */
    @Override
    public void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true)
        {
            try
            {
                // 检查是否需要暂停
                if (paused.get())
                {
                    // 等待通知
                    synchronized (pauseLock)
                    {
                        // Waits until pauseLock is notified; paused is checked again on the next
                        // pass of the loop.
                        pauseLock.wait();
                    }
                }

                // 从队列中获取元素（阻塞直到队列有元素）
                queue.take();
            }
            catch (InterruptedException e)
            {
                // 如果线程被请求终止，退出循环
                if (quit)
                {
                    // An interrupt while quit is not set is swallowed, and the loop goes on.
                    break;
                }
            }
        }
    }
}

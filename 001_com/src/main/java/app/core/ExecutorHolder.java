/*
 * Shares two static executors that the whole process uses: one general pool and one single-thread
 * scheduler.
 */
package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorHolder {
  /**
   * With an unbounded queue, new tasks wait behind the one core thread, so the pool does not grow
   * toward 5 threads.
   */
  public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), new MemoryWidgetThreadFactory("Normal"));
  public static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1, new MemoryWidgetThreadFactory("CheckToDump"));

  static {
    // Lets the lone core thread end after 30 idle seconds.
    executor.allowCoreThreadTimeOut(true);
  }
}

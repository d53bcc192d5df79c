/*
 * Runs a subclass's doInBackground2 on the shared executor from FifoThreadPool and delivers its
 * progress and result back on the main looper. executeOnExecutor moves the task from PENDING to
 * RUNNING, calls onPreExecute on the caller's thread and submits a FutureTask that wraps a
 * Callable worker. The worker, or done() if the worker never started, posts the result to the
 * static InternalHandler. The handler calls finish, which picks onPostExecute or
 * onCancelledWithResult from the cancelled flag, notifies the AsyncTaskListener and marks the task
 * FINISHED. Each instance can be executed once.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.torbedor.iReader.threadpool.FifoThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基于 AsyncTask 修改的异步任务.
 */
public abstract class AsyncWorkTask<Params, Progress, Result> {

    /**
     * finish calls one of these two methods for each result message it handles, on the handler's
     * thread.
     */
    public static interface AsyncTaskListener {
        public void onFinished();
        public void onCancelled();
    }

    public static enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Carries the owning task and its payload through Message.obj; for a result the array has one
     * element read as data[0], for progress it is the whole varargs array.
     */
    public static class AsyncTaskResult<Data> {
        public final AsyncWorkTask  task;
        public final Data[]         data;

        public AsyncTaskResult(AsyncWorkTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static final String  TAG                 = "AsyncTask";
    private static final int     MESSAGE_POST_RESULT = 1;
    private static final int     MESSAGE_POST_PROGRESS = 2;

    /**
     * Shared by every task; the static initializer binds it to the main looper.
     */
    public static InternalHandler  handler;                                                    // 获得handler

    /**
     * Set as soon as call() begins; postIfNotCancelled reads it to tell whether the worker has
     * already posted a result.
     */
    private final AtomicBoolean  taskInvoked  = new AtomicBoolean();                      // 获取任务是否开始
    /**
     * Kept apart from the FutureTask's own state so that finish and publishProgress can read it;
     * cancel sets it before cancelling the future.
     */
    private final AtomicBoolean  cancelled    = new AtomicBoolean();                      // 任务是否取消
    private volatile TaskStatus  status       = TaskStatus.PENDING;                       // 任务状态
    private AsyncTaskListener    finishedListener;

    public abstract Result doInBackground2(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onPreExecute() {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onCancelled() {
    }

    /**
     * Forwards to onCancelled, so a subclass that overrides only onCancelled is still told; result
     * is null when the task was cancelled before it started.
     */
    public void onCancelledWithResult(Result result) {
        onCancelled();
    }

    /**
     * Runs on a pool thread at background priority and posts its result through sendResult before
     * returning it, so the handler gets the result without waiting for done().
     */
    private final WorkerTask<Params, Result> worker        = new WorkerTask<Params, Result>() {
                                                               @Override
                                                               public Result call() throws Exception {
                                                                   taskInvoked.set(true);

                                                                   Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                                                   return sendResult(doInBackground2(params));
                                                               }
                                                           };
    /**
     * Runs when the future completes normally, by exception or by cancellation; it posts only when
     * call() never ran, which avoids a second result message.
     */
    private final FutureTask<Result>         futureTask    = new FutureTask<Result>(worker) {
                                                               @Override
                                                               public void done() {
                                                                   try {
                                                                       postIfNotCancelled(get());
                                                                   } catch (InterruptedException e) {
                                                                       // ignored
                                                                   } catch (ExecutionException e) {
                                                                       // An exception from doInBackground2 comes back as an
                                                                       // unchecked exception on the pool thread; no result
                                                                       // message is posted for such a run, so finish and
                                                                       // the listeners do not run.
                                                                       throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                                                                   } catch (CancellationException e) {
                                                                       // If the task is canceled, we handle here
                                                                       postIfNotCancelled(null);
                                                                   }
                                                               }
                                                           };

    /**
     * The private constructor limits subclasses to this outer class; executeOnExecutor assigns
     * params before the task is submitted.
     */
    public abstract static class WorkerTask<Params, Result> implements Callable<Result> {
        public Params[] params;

        private WorkerTask() {
        }
    }

    /**
     * Runs any Runnable on the same executor that the tasks use.
     */
    public static void executeRunnable(Runnable runnable) {
        FifoThreadPool.getExecutor().execute(runnable);
    }

    /**
     * 任务结束
     */
    private void finish(Result result) {
        // The branch follows the cancelled flag, not the result: if cancel runs while
        // doInBackground2 returns "x", the result is still posted and this calls
        // onCancelledWithResult("x") and then the listener's onCancelled.
        if (isCancelled()) {
            onCancelledWithResult(result);
            if (finishedListener != null) {
                finishedListener.onCancelled();
            }
        } else {
            onPostExecute(result);
            if (finishedListener != null) {
                finishedListener.onFinished();
            }
        }
        // Set only after the callbacks, so getStatus still returns RUNNING inside onPostExecute.
        status = TaskStatus.FINISHED;
    }

    public AsyncWorkTask() {
    }

    private Result sendResult(Result result) {
        // Called on the worker's thread; the varargs constructor wraps the result in a one-element
        // array.
        handler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskResult<Result>(this, result)).sendToTarget();
        return result;
    }

    /**
     * 任务未被调用时发送结果
     *
     * @param result task返回的结果
     */
    private void postIfNotCancelled(Result result) {
        if (!taskInvoked.get()) {
            sendResult(result);
        }
    }

    /**
     * 取消任务
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when futureTask.cancel returns false because the future has already
        // completed, so a result message still queued takes the cancelled path in finish.
        cancelled.set(true);
        return futureTask.cancel(mayInterruptIfRunning);
    }

    /**
     * 开始任务
     */
    public final AsyncWorkTask<Params, Progress, Result> execute2(Params... params) {
        return executeOnExecutor(params);
    }

    public final AsyncWorkTask<Params, Progress, Result> executeOnExecutor(Params... params) {
        // Only PENDING gets past this check; a second call throws, so an instance cannot be
        // reused.
        if (status != TaskStatus.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        status = TaskStatus.RUNNING;

        // Runs synchronously on the calling thread, before the work is submitted.
        onPreExecute();

        worker.params = params;
        FifoThreadPool.getExecutor().execute(futureTask);

        return this;
    }

    /**
     * 获取background返回的Result
     */
    public final Result get() throws InterruptedException, ExecutionException {
        // Blocks until the future completes; if the task was cancelled the future throws
        // CancellationException.
        return futureTask.get();
    }

    public AsyncTaskListener getFinishedListener() {
        return finishedListener;
    }

    /**
     * 获取任务状态
     */
    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * get Result
     */
    public final Result getWithTimeout(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Throws TimeoutException if the result is not ready in time; the task itself keeps
        // running.
        return futureTask.get(timeout, unit);
    }

    /**
     * 是否停止
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final void publishProgress(Progress... values) {
        // Progress is dropped once cancelled; messages already queued are still delivered.
        if (!isCancelled()) {
            handler.obtainMessage(MESSAGE_POST_PROGRESS, new AsyncTaskResult<Progress>(this, values)).sendToTarget();
        }
    }

    public void setFinishedListener(AsyncTaskListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    public static void initHandler() {
        // Calling any static method makes the class initialize, which runs the static block that
        // creates the handler; the returned looper is not used.
        handler.getLooper();
    }

    /**
     * 返回执行结果的Handler.
     */
    public static class InternalHandler extends Handler {
        public InternalHandler(Looper looper) {
            super(looper);
        }

        public InternalHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult<?> result = (AsyncTaskResult<?>) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // Runs on the main looper, so finish and the callbacks it makes run on that
                    // thread.
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
                default:
                    break;
            }
        }
    }

    static {
        // Both branches end up on the main looper: the no-argument Handler uses the current
        // thread's looper, which in this branch is the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler = new InternalHandler(Looper.getMainLooper());
        } else {
            handler = new InternalHandler();
        }
    }
}

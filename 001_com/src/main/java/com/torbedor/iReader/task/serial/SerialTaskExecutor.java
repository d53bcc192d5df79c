package com.torbedor.iReader.task.serial;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.LinkedList;

import app.core.StatefulTask;
import app.core.TaskCallback;

/**
 * Runs StatefulTasks one at a time, in insertion order. Every method must run on the main thread,
 * which is why the state needs no locks.
 */
public class SerialTaskExecutor {
	private FinishListener finishListener = null;

	private boolean running = false;
	private LinkedList<StatefulTask> tasks = new LinkedList<>();

	public static interface FinishListener {
		public void onFinish();

		public void onCancel();
	}

	public SerialTaskExecutor addTask(final StatefulTask task) {
		if (!isMainThread()) {
			throw new RuntimeException("only support main thread!");
		}

		// stop() sets tasks to null, so adding a task after a stop starts a fresh list.
		if (tasks == null) {
			tasks = new LinkedList<>();
		}

		tasks.add(task);
		return this;
	}

	public void start(final boolean cancel) {
		if (!isMainThread()) {
			throw new RuntimeException("only upport main thread!");
		}

		// A second start while running is ignored.
		if (running) {
			return;
		}

		running = true;

		for (final StatefulTask task : tasks) {
			final TaskCallback observer = new TaskCallback() {
				@Override
				public void onResult(SerialTask subject, boolean success, Object data) {
					// On failure with cancel set, the whole run is cancelled. Otherwise the failed
					// task is dropped and the next one starts.
					if (!success) {
						if (cancel) {
							SerialTaskExecutor.this.cancel();
						} else {
							if (tasks != null) {
								tasks.remove(task);
								runNextTask();
							}
						}
					} else {
						runNextTask();
					}
				}
			};

			// Prepended so the executor reacts before the task's own observers do.
			task.prependObserver(observer);
		}

		runNextTask();
	}

	public void stop(boolean isPause) {
		if (!isMainThread()) {
			throw new RuntimeException("only support main thread!");
		}
		// Queued tasks are paused when isPause is set and marked finished otherwise. The list is
		// then dropped.
		running = false;
		if (tasks != null) {
			for (final StatefulTask task : tasks) {
				if (!isPause) {
					task.markFinished();
				} else {
					task.pause();
				}
			}
			tasks.clear();
			tasks = null;
		}
	}

	public void finish() {
		stop(false);
		if (finishListener != null) {
			finishListener.onFinish();
			finishListener = null;
		}
	}

	public void cancel() {
		stop(false);
		if (finishListener != null) {
			finishListener.onCancel();
			finishListener = null;
		}
	}

	public void setTaskExecutorFinishListener(FinishListener listener) {
		this.finishListener = listener;
	}

	private boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private void runNextTask() {
		if (!isMainThread()) {
			throw new RuntimeException("only support main thread!");
		}

		final Handler handler = IreaderApplication.getInstance().getHandler();
		// Posted rather than run inline, so the next task starts only after the current
		// notification returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 已停止时丢弃剩余任务
				if (!running) {
					if (tasks != null) {
						tasks.clear();
						tasks = null;
					}
				}
				final StatefulTask task = tasks != null && tasks.size() > 0 ? tasks.removeFirst() : null;
				if (task != null) {
					task.markRunning();
				} else {
					// An empty or stopped queue ends the run through finish(), which calls
					// onFinish once and then clears the listener.
					finish();
				}
			}
		});
	}

	public int getTaskCount() {
		if (!isMainThread()) {
			throw new RuntimeException("only support main thread!");
		}

		// Returns -1 after a stop, which is distinct from 0 for an empty queue that is still live.
		return tasks == null ? -1 : tasks.size();
	}

}

package com.torbedor.iReader.Platform.Collection.txtUpload;

import com.torbedor.iReader.networkDiagnose.task.BaseDiagnoseTask;

import java.util.LinkedList;

/**
 * Runs the queued tasks one after another and notifies the listener once the queue is empty.
 */
public final class DiagnoseTaskQueue {
	private LinkedList<BaseDiagnoseTask> tasks = new LinkedList<BaseDiagnoseTask>();
	private Listener listener;
	private boolean started;

	public DiagnoseTaskQueue() {
	}

	/**
	 * Takes the head task and runs it. When the queue is empty it clears started, so start() can
	 * run again, and fires onComplete.
	 */
	private void dispatchNext() {
		BaseDiagnoseTask task = null;
		if (tasks.size() > 0) {
			task = tasks.removeFirst();
		}

		if (task != null) {
			task.execute2();
		} else {
			started = false;
			if (listener != null) {
				listener.onComplete();
			}
		}
	}

	public DiagnoseTaskQueue setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public DiagnoseTaskQueue addTask(BaseDiagnoseTask task) {
		synchronized (tasks) {
			if (task != null) {
				tasks.add(task);
				if (started) {
					attachFinishedListener(task);
				}
			}
			return this;
		}

	}

	public void removeTask(BaseDiagnoseTask task) {
		synchronized (tasks) {
			if (task != null) {
				tasks.remove(task);
			}
		}

	}

	/**
	 * Calls made while the queue is running are ignored. Finish listeners are attached to tasks
	 * queued at this moment and to tasks added while the queue is running.
	 */
	public void start() {
		if (started)
			return;
		started = true;
		for (final BaseDiagnoseTask task : tasks) {
			attachFinishedListener(task);
		}

		dispatchNext();
	}

	private void attachFinishedListener(final BaseDiagnoseTask task) {
			task.setFinishedListener(new BaseDiagnoseTask.FinishedListener() {
				@Override
				public void onFinished() {
					synchronized (tasks) {
						tasks.remove(task);
						dispatchNext();
					}
				}

				// A failure does not stop the queue, and the next task still runs.
				@Override
				public void onCancelled() {
					synchronized (tasks) {
						dispatchNext();
					}
				}
			});
	}

	public interface Listener {
		void onComplete();
	}
}

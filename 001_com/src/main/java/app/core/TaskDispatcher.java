/*
 * Process-wide singleton that keeps task callbacks by id and owns a worker thread, started in the
 * constructor, which shares the queue and the stopped flag with it.
 */
package app.core;

import android.content.Context;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskDispatcher {

	public final Context context;
	public final Map<String, CacheEntry2> callbacks;
	public final AtomicBoolean stopped = new AtomicBoolean(false);
	public final LinkedList<ByteCacheEntry> queue = new LinkedList<ByteCacheEntry>();
	public QueueWorker worker;

	public static TaskDispatcher instance;

	public TaskDispatcher(Context context) {
		// Holding the application context keeps the singleton from retaining an activity.
		this.context = context.getApplicationContext();
		callbacks = new ConcurrentHashMap<String, CacheEntry2>();
		worker = new QueueWorker(this.context, this, queue, stopped);
		worker.start();
	}

	public static TaskDispatcher getInstance(Context context) {
		if (instance == null) {
			synchronized (TaskDispatcher.class) {
				if (instance == null) {
					instance = new TaskDispatcher(context);
				}
			}
		}
		return instance;
	}

	public void register(String taskId, CacheEntry2 task) {
		// Once stopped is set, new registrations are dropped silently; registering an existing id
		// replaces its entry.
		if (!stopped.get()) {
			callbacks.put(taskId, task);
		}
	}

}

/*
 * Each name's number comes from an atomic counter starting at 1 and shared by one factory, so
 * names stay unique across concurrent callers.
 */
package app.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以$prefix-$nextId形式命名线程
 */
public class NamedThreadFactory implements ThreadFactory {
	private AtomicInteger counter = new AtomicInteger();

	private String prefix;
	private boolean normalize;

	public NamedThreadFactory(String prefix) {
		this(prefix, false);
	}

	@Override
	public Thread newThread(Runnable r) {
		int num = counter.incrementAndGet();
		String name = prefix + "-" + num;
		Thread t = new Thread(r, name);
		// With normalize false, each thread is forced to non-daemon and normal priority; with true
		// it keeps what it inherited from the creating thread.
		if (!normalize) {
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.NORM_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY);
			}
		}
		return t;
	}

	public NamedThreadFactory(String prefix, boolean normalize) {
		this.prefix = prefix;
		this.normalize = normalize;
	}
}

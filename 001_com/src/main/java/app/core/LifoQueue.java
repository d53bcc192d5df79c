/*
 * Gives TaskDeque last-in-first-out order: offer pushes at the head and remove takes from the
 * head, so the newest element leaves first.
 */
package app.core;

import com.torbedor.iReader.threadpool.TaskDeque;

public class LifoQueue<T> extends TaskDeque<T> {
    private static final long serialVersionUID = -4114786347960826192L;

    @Override
    public boolean offer(T o2) {
        return super.offerFirst(o2);
    }

    @Override
    public T remove() {
        return super.removeFirst();
    }
}

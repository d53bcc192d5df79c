package com.torbedor.iReader.threadpool;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The unbounded linked BlockingDeque of the thread pools; FIFO unless a subclass takes from the
 * head it adds to.
 */
public class TaskDeque<E> extends LinkedBlockingDeque<E> implements BlockingDeque<E> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean offerFirstTimeout(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return offerFirst(e, timeout, unit);
    }

    @Override
    public boolean offerLastTimeout(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return offerLast(e, timeout, unit);
    }

    @Override
    public E pollFirstTimeout(long timeout, TimeUnit unit) throws InterruptedException {
        return pollFirst(timeout, unit);
    }

    @Override
    public E pollLastTimeout(long timeout, TimeUnit unit) throws InterruptedException {
        return pollLast(timeout, unit);
    }
}

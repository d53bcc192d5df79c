/*
 * Declares one type that is both a BlockingQueue and a Deque, so one object can be passed where
 * either is expected. It re-lists the operations the two supertypes share and adds blocking and
 * timed variants for the head and for the tail. It holds no state or behavior of its own. Every
 * blocking or timed method declared here throws InterruptedException, so callers must handle
 * interruption.
 */
package com.torbedor.iReader.threadpool;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import java.util.Deque;

/**
 * Combines BlockingQueue with java.util.Deque, so one object can serve as both a FIFO work
 * queue and a double-ended deque.
 */
public interface BlockingDeque<E> extends BlockingQueue<E>, Deque<E> {
    @Override
    boolean add(E e);

    @Override
    void addFirst(E e);

    @Override
    void addLast(E e);

    @Override
    boolean contains(Object o);

    @Override
    E element();

    @Override
    Iterator<E> iterator();

    @Override
    boolean offer(E e);

    @Override
    boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException;

    @Override
    boolean offerFirst(E e);

    /**
     * Timed head insertion gets its own name instead of overloading offerFirst, so it sits beside
     * the inherited untimed form.
     */
    boolean offerFirstTimeout(E e, long timeout, TimeUnit unit) throws InterruptedException;

    @Override
    boolean offerLast(E e);

    boolean offerLastTimeout(E e, long timeout, TimeUnit unit) throws InterruptedException;

    @Override
    E peek();

    @Override
    E poll();

    @Override
    E poll(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * These are end-specific timed removals; the inherited poll(long, TimeUnit) names no end.
     */
    E pollFirstTimeout(long timeout, TimeUnit unit) throws InterruptedException;

    E pollLastTimeout(long timeout, TimeUnit unit) throws InterruptedException;

    @Override
    void push(E e);

    @Override
    void put(E e) throws InterruptedException;

    void putFirst(E e) throws InterruptedException;

    void putLast(E e) throws InterruptedException;

    @Override
    E remove();

    @Override
    boolean remove(Object o);

    @Override
    boolean removeFirstOccurrence(Object o);

    @Override
    boolean removeLastOccurrence(Object o);

    @Override
    int size();

    @Override
    E take() throws InterruptedException;

    E takeFirst() throws InterruptedException;

    E takeLast() throws InterruptedException;
}

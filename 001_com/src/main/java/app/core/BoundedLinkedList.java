/*
 * A LinkedList capped at maxSize that drops elements from the front to make room, so it keeps the
 * newest elements at the tail. The tail-adding methods route through add or addAll(Collection),
 * while addFirst and offerFirst throw.
 */
package app.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 固定容量的链表,已满时再添加元素,第0个元素会被删除
 */
public final class BoundedLinkedList<E> extends LinkedList<E> {
    private final int maxSize;

    public BoundedLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E e) {
        if (size() == maxSize) {
            removeFirst();
        }

        return super.add(e);
    }


    @Override
    public boolean addAll(Collection<? extends E> c) {
        int extra = c.size();
        // Only the last maxSize elements of an oversized input can survive, so the leading ones
        // are dropped first: with max 3, the input a,b,c,d,e keeps c,d,e.
        if (extra > maxSize) {
            LinkedList<E> originList = new LinkedList<>(c);
            for (int i = 0; i < extra - maxSize; i++) {
                originList.removeFirst();
            }
            c = originList;
        }
        // Old elements then leave the front as needed: with max 5, size 4 and 3 added, toRemove is
        // 2 and the final size is 5.
        int toRemove = this.size() + c.size() - maxSize;
        if (toRemove > 0) {
            removeRange(0, toRemove);
        }
        return super.addAll(this.size(), c);
    }


    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        if (index != this.size()) {
            throw new UnsupportedOperationException();
        } else {
            return addAll(c);
        }
    }


    @Override
    public void add(int index, E e) {
        if (this.size() == maxSize) {
            removeFirst();
            // With max 3, the list [a,b,c] and add(3,x), a is removed and 3 exceeds the new size
            // 2, so x is appended to give [b,c,x].
            if (index > this.size()) {
                index--;
            }
        }
        super.add(index, e);
    }


    @Override
    public void addFirst(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addLast(E e) {
        add(e);
    }

    @Override
    public boolean offer(E e) {
        return add(e);
    }

    @Override
    public boolean offerFirst(E e) {
        addFirst(e);
        return true;
    }

    @Override
    public boolean offerLast(E e) {
        return add(e);
    }

    @Override
    public void push(E e) {
        add(e); //原语义是放到头部
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = this.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            builder.append(o.toString());
        }
        return builder.toString();
    }
}

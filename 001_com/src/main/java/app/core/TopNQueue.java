/*
 * Keeps the largest capacity elements seen, by natural order, in a min-heap whose head is the
 * smallest kept element. offer replaces the head only with a strictly larger element; with
 * capacity 2, offering 5, 1, 7 leaves 5 and 7. toSortedList copies them in ascending order.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class TopNQueue<E extends Comparable> {

	public PriorityQueue<E> queue;
	public int capacity;

	public TopNQueue(int capacity) {
		if (capacity <= 0) {
			throw new IllegalStateException();
		}
		this.capacity = capacity;
		queue = new PriorityQueue<E>(capacity, new Comparator<E>() {

			@SuppressWarnings("unchecked")
			@Override
			public int compare(E lhs, E rhs) {
				return lhs.compareTo(rhs);
			}

		});
	}

	@SuppressWarnings("unchecked")
	public void offer(E element) {
		// Until the heap is full, every element is kept; after that, one equal to the head is
		// discarded.
		if (queue.size() < capacity) {
			queue.add(element);
		} else if (element.compareTo(queue.peek()) > 0) {
			queue.poll();
			queue.add(element);
		}
	}

	@SuppressWarnings("unchecked")
	public List<E> toSortedList() {
		ArrayList<E> list = new ArrayList<E>(queue);
		Collections.sort(list);
		return list;
	}
}

package app.core;

import java.util.Collection;

public class CollectionUtil2 {

	/**
	 * A null collection counts as empty.
	 */
	public static <T> boolean isEmpty(Collection<T> collection) {
		return collection == null || collection.isEmpty();
	}
}

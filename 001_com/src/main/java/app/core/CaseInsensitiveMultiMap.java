/*
 * Keeps several string values per key and folds keys to lower case so lookups ignore case. Both
 * methods lock on the instance, and keys keep their first-insertion order.
 */
package app.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CaseInsensitiveMultiMap implements Serializable {
	private static final long serialVersionUID = -4455695752627032559L;

	private final Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

	/**
	 * Returns only the first value stored for the key, or null when the key has none.
	 */
	public synchronized String get(String id) {
		// Locale.ENGLISH keeps case folding the same whatever the device locale is.
		String lcid = id.toLowerCase(Locale.ENGLISH);
		List<String> li = map.get(lcid);

		if (null == li) {
			return null;
		}

		return li.get(0);
	}

	/**
	 * Appends rather than replaces, so putting "A"="1" and then "a"="2" leaves get("A") returning
	 * "1".
	 */
	public synchronized void put(String id, String value) {
		String lcid = id.toLowerCase(Locale.ENGLISH);
		List<String> li = map.get(lcid);

		if (null == li) {
			li = new ArrayList<String>();
			map.put(lcid, li);
		}

		li.add(value);
	}
}

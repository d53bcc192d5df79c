/*
 * Compares two objects as strings with case ignored; any argument that is not a String throws
 * ClassCastException.
 */
package app.core;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator {
	public CaseInsensitiveComparator(NameListSorter sorter) {
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		String firstName = (String) obj1;
		String secondName = (String) obj2;
		return String.CASE_INSENSITIVE_ORDER.compare(firstName, secondName);
	}
}

/*
 * Static list and set helpers with null-tolerant shortcuts. When an input is null or empty, the
 * difference methods return one of the inputs itself, so callers must not assume a fresh, mutable
 * copy; only the general case builds a new ArrayList.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CollectionUtil {
    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private CollectionUtil() {
        throw new AssertionError();
    }

    public static <E> HashSet<E> newHashSet(E... elements) {
        final HashSet<E> set = new HashSet<>(elements.length);
        Collections.addAll(set, elements);
        return set;
    }

    /**
     * Items of list1 that list2 does not hold, in list1's order. If list1 is null, or list2 is
     * null or empty, list1 itself is returned, not a copy.
     */
    public static <T> List<T> difference(List<T> list1, List<T> list2) {
        if (list1 == null || list2 == null || list2.size() == 0) {
            return list1;
        }
        List<T> resultList = new ArrayList<T>(list1);
        // removeAll drops every copy of a matching item, so [1,2,2,3] minus [2] gives [1,3]; the
        // HashSet makes each lookup a hash probe.
        resultList.removeAll(new HashSet<T>(list2));
        return resultList;
    }

    public static <T> List<T> symmetricDifference(List<T> list1, List<T> list2) {
        List<T> resultList = null;
        if (list1 == null || list1.size() == 0) {
            return list2;
        } else if (list2 == null || list2.size() == 0) {
            return list1;
        } else {
            resultList = new ArrayList<T>();
            List<T> maxSizeList = list1;
            List<T> minSizeList = list2;
            if (list1.size() < list2.size()) {
                maxSizeList = list2;
                minSizeList = list1;
            }
            // Items of the larger list become keys, so its duplicates collapse; a key still mapped
            // to 1 after the scan below found no match in the smaller list.
            Map<T, Integer> map = new HashMap<T, Integer>(maxSizeList.size());
            for (T p : maxSizeList) {
                map.put(p, 1);
            }
            // Smaller-list items with no key go into the result in their order, repeats included;
            // [1,2,3] and [3,4] yields 4, then 1 and 2.
            for (T p : minSizeList) {
                if (map.get(p) == null) {
                    resultList.add(p);
                } else {
                    map.put(p, 2);
                }
            }
            // Keys left at 1 are appended in HashMap iteration order, not list order.
            for (Map.Entry<T, Integer> e : map.entrySet()) {
                if (e.getValue() == 1) {
                    resultList.add(e.getKey());
                }
            }
        }
        return resultList;
    }

    public static <T> boolean isEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }
}

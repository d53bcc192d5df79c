/*
 * Wraps a lazily created list. size and getItem treat a null list as empty, and getItem returns
 * null for any out-of-range index instead of throwing.
 */
package app.core;

import java.util.ArrayList;

public class ItemListHolder {

    public ArrayList<ListItem> items;

    public int size() {
        return isEmpty() ? 0 : items.size();
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    public ListItem getItem(int index) {
        if (index >= size() || (index < 0) || isEmpty()) {
            return null;
        }
        return items.get(index);
    }

    public void add(ListItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }
}

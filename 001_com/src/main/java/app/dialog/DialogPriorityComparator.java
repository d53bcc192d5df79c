/*
 * Sorts dialogs by descending priority, so higher getPriority values come first. A null on either
 * side compares as equal.
 */
package app.dialog;

import com.torbedor.iReader.globalDialog.ICustomDialog;

import java.util.Comparator;

public class DialogPriorityComparator implements Comparator<ICustomDialog> {
    @Override
    public int compare(ICustomDialog o1, ICustomDialog o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        return o1.getPriority() > o2.getPriority() ? -1 : o1.getPriority() < o2.getPriority() ? 1 : 0;
    }
}

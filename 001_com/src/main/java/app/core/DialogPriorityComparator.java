/*
 * Orders dialogs by descending getPriority, so higher-priority dialogs sort first; a null on
 * either side compares as equal.
 */
package app.core;

import com.torbedor.iReader.globalDialog.ICustomDialog;

import java.util.Comparator;

public class DialogPriorityComparator implements Comparator<ICustomDialog> {

    @Override
    public int compare(ICustomDialog dialog1, ICustomDialog dialog2) {
        if(dialog1 == null || dialog2 == null) {
            return 0;
        }

        // Example: priorities 5 and 2 give -1, which places the priority-5 dialog before the
        // priority-2 one.
        if(dialog1.getPriority() > dialog2.getPriority()) {
            return -1;
        }
        if(dialog1.getPriority() < dialog2.getPriority()) {
            return 1;
        }
        return 0;
    }
}

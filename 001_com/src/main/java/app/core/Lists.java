/*
 * Collection helper that makes a read-only copy.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class Lists {


    /**
     * 复制为不可修改的列表，元素不允许为 null。
     */
    public static List copyOf(Collection values) {
        // A null collection throws here, at size().
        ArrayList list = new ArrayList(values.size());
        Iterator elements = values.iterator();

        while (elements.hasNext()) {
            Object obj = elements.next();
            // Throws NullPointerException on the first null element, so no partial list is
            // returned.
            Objects.requireNonNull(obj);
            list.add(obj);
        }

        // The copy is separate, so later changes to values do not show in the result.
        return Collections.unmodifiableList(list);
    }

}

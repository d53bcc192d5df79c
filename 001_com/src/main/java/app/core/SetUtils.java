/*
 * Copies a collection into an unmodifiable set and drops duplicates; a null element makes
 * requireNonNull throw NullPointerException, so no partial set is returned.
 */
package app.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class SetUtils {
    public static Set toUnmodifiableSet(Collection collection) {
        Set<Object> objectSet = new HashSet<>(collection.size());
        for (Object o : collection) {
            objectSet.add(Objects.requireNonNull(o));
        }
        return Collections.unmodifiableSet(objectSet);
    }
}

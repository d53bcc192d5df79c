/*
 * Its static initializer, run once at class initialization, only allocates a local empty set.
 */
package app.core;

import java.util.HashSet;
import java.util.Set;

public class SetInitializer {
    static {
        @SuppressWarnings("unused")
        Set<?> bdInitSet = new HashSet<Void>();
    }
}

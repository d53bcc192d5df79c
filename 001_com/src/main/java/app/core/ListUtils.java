/*
 * Packs four arguments, in order, into an array and builds a list from it through
 * ListFactory.fromArray.
 */
package app.core;

import java.util.List;

public final class ListUtils {


    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return ListFactory.fromArray(new Object[]{first, second, third, fourth});
    }
}

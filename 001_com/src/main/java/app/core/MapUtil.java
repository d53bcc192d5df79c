/*
 * Builds a raw one-entry map of k to v through MapFactory.fromEntries.
 */
package app.core;

import java.util.AbstractMap;
import java.util.Map;

public final class MapUtil {
    public static Map of(Object k, Object v) {
        return MapFactory.fromEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<>(k, v)});
    }
}

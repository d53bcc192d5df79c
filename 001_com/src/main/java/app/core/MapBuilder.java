package app.core;

import java.util.AbstractMap;
import java.util.Map;

public final class MapBuilder {
  /**
   * Returns a map that associates {@code k1} to {@code v1}, {@code k2} to {@code v2}.
   */
  public static Map build(Object k1, Object v1, Object k2, Object v2) {
    // Builds a two-entry map in the order k1, v1 then k2, v2.
    return MapFactory.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<>(k1, v1), new AbstractMap.SimpleEntry<>(k2, v2)});
  }

}

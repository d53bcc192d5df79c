/*
 * Builds a set from one item by wrapping it in an array passed to ImmutableSets.of.
 */
package app.core;

import java.util.Set;

public final class Sets {
  public static Set setOf(Object item) {
    return ImmutableSets.of(new Object[]{item});
  }
}

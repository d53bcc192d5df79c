/*
 * Mutable static settings shared process-wide, with no synchronization around them.
 */
package app.core;

import java.util.HashSet;

public class GlobalSettings {

  public static HashSet<String> blockedSet = new HashSet<>();
  public static String fallback = "";
  public static boolean enabled = true;
}

/*
 * Treats a value as allowed exactly when the given set, or the inherited blockedValues set, does
 * not contain it.
 */
package app.core;

import java.util.HashMap;
import java.util.HashSet;

public class AllowListFilter extends ExclusionFilter {

  public AllowListFilter(HashSet<String> blockedValues, HashMap<String, HashSet<String>> blockedAssociateMap) {
    super(blockedValues, blockedAssociateMap);
  }

  @Override
  public boolean isAllowedInSet(HashSet<String> blockedSet, String value) {
    return !blockedSet.contains(value);
  }

  @Override
  public boolean isAllowed(String value) {
    return !this.blockedValues.contains(value);
  }
}

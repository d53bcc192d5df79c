/*
 * Predicate that tests a single CloudMessage record.
 */
package app.core;

public interface RecordMatcher {
    boolean matches(CloudMessage record);
}

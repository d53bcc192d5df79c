/*
 * Declares no members; a class implements it just to carry this type.
 */
package app.core;

public interface ReportMarker {
}

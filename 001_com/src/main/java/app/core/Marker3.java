/*
 * Declares no members of its own and only extends Marker8.
 */
package app.core;

public interface Marker3 extends Marker8 {
}

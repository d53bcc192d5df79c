/*
 * Holds a version, initially -1, and a token, initially empty.
 */
package app.core;

public class SyncState {
    public int version = -1;
    public String token = "";
}

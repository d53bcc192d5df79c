/*
 * Plain holder for a named, typed block spanning a start and end index.
 */
package app.core;

public final class BlockInfo {

    public String name;

    public byte type;

    public int startIndex;

    public int endIndex;

}

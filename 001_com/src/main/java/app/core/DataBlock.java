/*
 * Mutable holder pairing a short array with a label, an offset and a length.
 */
package app.core;

public class DataBlock {
    public short[] values;
    public String label;
    public int offset;
    public int length;
}

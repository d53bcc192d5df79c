/*
 * Plain mutable pair of an int array and a string, with no logic.
 */
package app.core;

public class ValueHolder {
    public int[] ints;
    public String text;
}

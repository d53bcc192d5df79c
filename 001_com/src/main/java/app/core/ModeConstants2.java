/*
 * Holds two int mode constants, with the values 1 and 3.
 */
package app.core;

public class ModeConstants2 {
    public static final int MODE_ONE = 1;
    public static final int MODE_THREE = 3;
}

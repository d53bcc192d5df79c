/*
 * Byte constants 0 through 5 for push types; TYPE_1_ALT has the same value as TYPE_1.
 */
package app.core;

public class PushType {
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_1_ALT = TYPE_1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
}

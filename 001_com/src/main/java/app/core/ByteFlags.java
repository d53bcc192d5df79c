/*
 * Byte constants; FLAG_B and FLAG_H both hold 1, so equality checks cannot tell them apart.
 */
package app.core;

public class ByteFlags {
    public static final byte FLAG_A = 0;
    public static final byte FLAG_B = 1;
    public static final byte FLAG_C = 0x02;
    public static final byte FLAG_D = 0x03;
    public static final byte FLAG_E = 0x04;
    public static final byte FLAG_F = 0x05;
    public static final byte FLAG_G = 0x06;
    public static final byte FLAG_H = 0x01;
}

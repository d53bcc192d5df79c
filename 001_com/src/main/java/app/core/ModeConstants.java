/*
 * Defines byte mode values, from zero up to the largest signed byte, 127.
 */
package app.core;

public class ModeConstants {

	public final static byte MODE_NONE = 0;
	public final static byte MODE_SINGLE = 1;
	public final static byte MODE_DOUBLE = 2;
	public final static byte MODE_MAX = Byte.MAX_VALUE;
}

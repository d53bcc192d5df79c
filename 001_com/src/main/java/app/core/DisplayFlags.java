/*
 * Size flags are separate bits, so they can be OR-ed; zero means unset.
 */
package app.core;

public interface DisplayFlags {
    int SIZE_TINY = 1;
    int SIZE_SMALL = 2;
    int SIZE_LARGE = 4;
    int SIZE_XLARGE = 8;
    int SIZE_XXLARGE = 16;
    int SIZE_UNSET = 0;
    int COLOR_MASK = 0xFF;
}

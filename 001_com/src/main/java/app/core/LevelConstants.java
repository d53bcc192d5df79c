/*
 * Four integer level constants, numbered one through four in order.
 */
package app.core;

public interface LevelConstants {
    int LEVEL_ONE=1;
    int LEVEL_TWO=2;
    int LEVEL_THREE=3;
    int LEVEL_FOUR=4;
}

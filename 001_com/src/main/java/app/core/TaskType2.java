/*
 * Four task categories; declaration order fixes the ordinals, from IO at 0 to CPU at 3.
 */
package app.core;

public enum TaskType2 {
    IO,
    LIGHT_WEIGHT,
    TIME_SENSITIVE,
    CPU,
}

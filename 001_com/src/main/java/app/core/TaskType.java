/*
 * Three categories for classifying tasks: IO, time-sensitive and lightweight.
 */
package app.core;

public enum TaskType {
    IO,
    TIME_SENSITIVE,
    LIGHT_WEIGHT,
}

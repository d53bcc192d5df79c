/*
 * Mutable static priority values; all three start at 3.
 */
package app.core;

public class PriorityConstants {
    public static  int PRIORITY_LOW = 3;
    public static  int PRIORITY_HIGH = PRIORITY_LOW;
    public static  int PRIORITY_NORMAL = PRIORITY_LOW;
}

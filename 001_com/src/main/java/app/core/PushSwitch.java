/*
 * One process-wide mutable flag, false until some code sets it.
 */
package app.core;

public class PushSwitch {
    public static boolean enabled;
}

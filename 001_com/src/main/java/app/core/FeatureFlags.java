/*
 * Two global switches, both false until other code sets them.
 */
package app.core;

public class FeatureFlags {
    public static boolean featureOne;
    public static boolean featureTwo;
}

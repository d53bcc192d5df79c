package app.core;

/** Switches of the fee (order) screens. */
public class FeeConfig {
    /** True to open fee screens without the slide-in animation. */
    public static boolean skipEnterAnim;
}

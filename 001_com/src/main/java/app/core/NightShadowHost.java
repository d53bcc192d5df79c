package app.core;

/** A screen root that fades a dark shade over its content when night mode turns on or off. */
public interface NightShadowHost {
    void startNightShadowAnimation(boolean nightMode);

    void setInvalidateBlocked(boolean block);
}

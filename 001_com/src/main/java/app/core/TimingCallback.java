package app.core;

/**
 * 标记接口，无实际方法。
 */
public interface TimingCallback {
    // Marker interface - no methods
}

package app.core;

/**
 * 标记接口，无实际方法。
 */
public interface Marker5 {
    // Marker interface - no methods
}

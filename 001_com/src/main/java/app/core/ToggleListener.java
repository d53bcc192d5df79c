package app.core;

/**
 * Holds an on/off state; apply() puts the current state into effect.
 */
public interface ToggleListener {

    /**
     * @return 当前是否为启用状态
     */
    boolean isEnabled();

    /**
     * 设置启用状态
     * @param enabled   是否启用
     */
    void setEnabled(boolean enabled);

    /**
     * 应用开关状态
     */
    void apply();
}

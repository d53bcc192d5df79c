package app.core;

public interface NamedEventCallback {
    /**
     * 事件触发回调
     *
     * @param event 事件名称
     * @param msg   事件描述
     */
    void onEvent(String event, String msg);
}

package com.torbedor.iReader.ui.extension.dialog;

/**
 * 监听事件回调
 */
@Deprecated()
public interface ListenerDialogEvent
{
    /**
     * Values passed as eventType to onEvent.
     */
    int EVENT_DEFAULT = 1; // 默认事件
    int EVENT_CANCEL = 2; // 取消事件

    /**
     * @param eventType 事件类型
     */
    void onEvent(int eventType, Object arg1, Object arg2, int buttonId);
}

/*
 * Declares what a host application supplies to this code: a Context, toast display, event
 * reporting, the user name, version and channel strings, a default token URL, a switch flag, a
 * device-ID storage path, network type, flushing and thread reporting.
 */
package app.core;

import android.content.Context;

/**
 * <p>
 * App相关Host，主要方法见下面
 */
public interface AppHost {
    /**
     * 获取context
     *
     * @return context本体
     */
    Context getContext();

    void showToast(String msg);

    /**
     * 埋点事件上报
     */
    void reportEvent(String plugin, String materia, int votes, String page);

    /**
     * 获取userName
     */
    String getUserName();

    /**
     * 获取版本号
     */
    String getVersionId();

    /**
     * 获取渠道号
     */
    String getChannelId();

    /**
     * 获取默认的tokenUrl
     */
    String getTokenUrl();

    boolean getNocketSwitch();

    /**
     * 获取设备ID的存储路径
     */
    String getDeviceIdPath();

    void flush();

    /**
     * 获取网络类型
     */
    int getNetType();

    void reportThread(Thread thread);
}

/*
 * Mutable settings for CPU usage collection: switches, core and rate caps, and per-scene cap maps.
 * Each default is set in its field initializer, and toString prints every field.
 */
package app.core;

import java.util.Map;

public class CpuExceptionConfig {
    /**
     * 采集总开关
     */
    public boolean isOpen = false;
    /**
     * 是否采集主线程cpu数据
     */
    public boolean isCollectMainThread = false;
    /**
     * 进程后台最大cpu核数
     */
    public double maxProcessBackCpuSpeed = 3d;
    /**
     * 进程前台最大cpu核数
     */
    public double maxProcessForeCpuSpeed = 6d;
    /**
     * 线程最大cpu占用比率
     */
    public double maxThreadCpuRate = 0.05d;
    /**
     * 是否采集所有进程cpu
     */
    public boolean isCollectAllProcess = false;

    /**
     * Per-scene caps for background and foreground, keyed by string. Both start as null, so
     * readers must handle a missing map.
     */
    public Map<String, Double> backSceneMaxSpeedMap;
    public Map<String, Double> foreSceneMaxSpeedMap;


    /**
     * String concatenation prints null maps as "null", so an unset config still formats.
     */
    @Override
    public String toString() {
        return "CpuExceptionConfig{" +
                "isOpen=" + isOpen +
                ", isCollectMainThread=" + isCollectMainThread +
                ", maxProcessBackCpuSpeed=" + maxProcessBackCpuSpeed +
                ", maxProcessForeCpuSpeed=" + maxProcessForeCpuSpeed +
                ", maxThreadCpuRate=" + maxThreadCpuRate +
                ", isCollectAllProcess=" + isCollectAllProcess +
                ", backSceneMaxSpeedMap=" + backSceneMaxSpeedMap +
                ", foreSceneMaxSpeedMap=" + foreSceneMaxSpeedMap +
                '}';
    }
}

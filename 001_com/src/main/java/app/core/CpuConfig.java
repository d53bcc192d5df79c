/*
 * Holds CPU sampling settings: foreground, background and monitor polling intervals, plus an
 * upload switch that is off by default. toString prints all four for logging.
 */
package app.core;

public class CpuConfig {
    // 前台采集时间间隔
    public long frontCollectInterval = 120;
    // 后台采集时间间隔
    public long backCollectInterval = 10 * 60;

    // 服务轮询采集时间间隔
    public long monitorInterval = 20 * 60;

    // 是否上传：默认不上传
    public boolean enableUpload = false;

    @Override
    public String toString() {
        return "CpuConfig{" +
                "mFrontCollectInterval=" + frontCollectInterval +
                ", mBackCollectInterval=" + backCollectInterval +
                ", mMonitorInterval=" + monitorInterval +
                ", mEnableUpload=" + enableUpload +
                '}';
    }
}

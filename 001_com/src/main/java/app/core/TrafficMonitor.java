/*
 * Turns cumulative receive and transmit byte counters into per-interval deltas. Each sampleTraffic
 * call reads both totals, submits a received record and a sent record to the shared DurationHub
 * once baselines exist, then stores the totals. merge adds each record's amount to the received or
 * sent total of a Request3.
 */
package app.core;

/**
 * 网络流量统计类。
 * 继承自 BaseStat，采样设备的上传和下载流量，
 * 通过 DurationHub 上报流量数据。
 */
public class TrafficMonitor extends BaseStat {
    public volatile boolean started;
    public long lastRxBytes = -1;
    public long lastTxBytes = -1;
    public StatsManager statsSource = StatsManager.getInstance();

    public TrafficMonitor() {
        super("traffic");
    }

    /**
     * The first call only primes the baselines; after that, rx totals of 1000 then 1500 submit a
     * received amount of 500.
     */
    public final void sampleTraffic() {
        if (!started) {
            started = true;
        }

        // 获取当前总接收字节数
        long rxBytes = statsSource.trafficStats.getRxBytes();
        // 获取当前总发送字节数
        long txBytes = statsSource.trafficStats.getTxBytes();
        // 如果上一次的发送字节数大于 -1（初始值）且上一次接收值大于 -1（初始值）
        if (lastTxBytes > -1 && lastRxBytes > -1) {
            // 上报流量数据
            DurationRecord statData = new DurationRecord(true, System.currentTimeMillis(), statName, rxBytes - lastRxBytes);
            DurationHub hub = DurationHub.Holder.INSTANCE;
            hub.submit(statData);
            // received=false routes this amount to sentBytes in merge.
            statData = new DurationRecord(false, System.currentTimeMillis(), statName, txBytes - lastTxBytes);
            hub.submit(statData);
        }
        // 更新上一次的接收和发送字节数
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
    }

    @Override
    public void merge(Request3 statResult, DurationRecord durationEvent) {
        if (durationEvent.received) {
            statResult.receivedBytes += durationEvent.amount;
        } else {
            statResult.sentBytes += durationEvent.amount;
        }
    }
}

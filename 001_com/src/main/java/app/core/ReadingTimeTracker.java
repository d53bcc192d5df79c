/*
 * Measures active time and reports it two ways. While activeCount is positive, each foreground or
 * background switch, each clean and the last endSession post the span since lastStartTime to
 * DurationHub on the Analytics executor, tagged with the foreground flag that held during it.
 * Separately, onClean adds each item's overlap with the cleaning window to totalDuration. clean
 * then scales that total and the item count to ten-minute rates for onRatesReported.
 */
package app.core;

/**
 * 统计事件的时长和次数，清理时按每十分钟折算后回调
 *
 * @param <T> 缓存的数据类型
 */
public abstract class ReadingTimeTracker<T extends ThrowableInfo> extends ExpirableCache<T> implements ForegroundStateCallback {
    public long totalDuration;
    public int eventCount;

    public long lastStartTime;

    public volatile int activeCount = 0;

    public ReadingTimeTracker(String _id) {
        super(_id);
    }

    @Override
    public void onForeground() {

        if (activeCount > 0) {
            long now = System.currentTimeMillis();
            // The span that just ended is tagged with the old foreground flag, which is only
            // flipped afterwards.
            reportDuration(now - lastStartTime, foreground);
            lastStartTime = now;
        }

        foreground = true;
    }

    @Override
    public void onBackground() {
        if (activeCount > 0 && lastStartTime > 0) {
            long now = System.currentTimeMillis();
            reportDuration(now - lastStartTime, foreground);
            lastStartTime = now;
        }
        foreground = false;
    }

    public final void reportDuration(final long duration, final boolean isForeground) {
        Analytics.Holder.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken when the executor runs the task, not when reportDuration
                // is called.
                long ts = System.currentTimeMillis();
                DurationRecord record = new DurationRecord(isForeground, ts, id, duration);
                DurationHub.Holder.INSTANCE.dispatch(record);
            }
        });
    }

    @Override
    public void onClean(T info, long start, long end) {
        ++eventCount;
        //只有落在统计区间内的部分才计入时长
        long s = info.startTime < start ? start : info.startTime;
        // With start 1000, end 5000 and an item from 500 to 3000, the counted part is 1000 to
        // 3000, which is 2000 ms; an endTime of 0 runs to end.
        long e = info.endTime > 0 && end >= info.endTime ? info.endTime : end;
        onDurationAdded(info, e - s);
        long duration = e - s;
        if (duration > 0) {
            totalDuration += duration;
        }
    }

    public synchronized void endSession() {

        activeCount -= 1;

        if (activeCount == 0) {
            reportDuration(System.currentTimeMillis() - lastStartTime, foreground);
            // -1 marks no running span, so onBackground and clean skip reporting.
            lastStartTime = -1;
        }
    }

    @Override
    public void clean(long now, long interval) {
        // Zeroed before super.clean, so the totals used below hold only what accumulates during
        // this call.
        this.eventCount = 0;
        this.totalDuration = 0;

        if (activeCount > 0 && lastStartTime > 0) {
            long now2 = System.currentTimeMillis();
            reportDuration(now2 - lastStartTime, foreground);
            lastStartTime = now2;
        }

        super.clean(now, interval);

        //按每十分钟折算时长和次数
        long currentTime = System.currentTimeMillis();
        double elapsed = currentTime - periodStart;
        // With 120000 ms of duration and 4 events over 1200000 ms, this gives 60000 ms and 2
        // events per ten minutes.
        double durationRate = 1.0 * totalDuration / elapsed * 60000.0 * 10;
        double countRate = 1.0 * eventCount / elapsed * 60000.0 * 10;

        onRatesReported(durationRate, countRate);
    }

    public abstract void onRatesReported(double durationRate, double countRate);

    public abstract void onDurationAdded(T info, long duration);

}

/*
 * Accumulates elapsed reading or listening time into a date-to-hour-to-milliseconds map and hands
 * it over as a ReadSession. accumulate adds the segment since startTime to the current date and
 * hour bucket, capping each hour at one hour. flush converts the buckets to seconds, passes the
 * session to DurationCache and empties both maps. startTime, chapter, date, hour and info are
 * inherited from DurationTracker.
 */
package app.duration;

import android.text.TextUtils;

import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

/**
 * 具体阅读时长计算的实现
 */
public class ReadDurationCalculator extends DurationTracker {


    /**
     * The outer key is the date, the inner key is the hour, and the value is milliseconds.
     */
    public Map<String, Map<String, Long>> sectionMap = new HashMap<>();

    /**
     * @param chapterName 阅读action
     */
    public ReadDurationCalculator(String chapterName) {
        super(chapterName);
    }

    @Override
    public boolean accumulate() {
        // With no start time or a chapter of "-1", nothing is added and startTime is reset to 0.
        if (startTime == 0 || chapter.equals("-1")) {
            startTime = 0;
            return false;
        }
        // A missing date or hour is filled by refreshTime before a bucket is chosen.
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(hour)) {
            refreshTime();
        }
        long curSection = currentSegmentMs();

        // 先取出已有的部分
        Map<String, Long> hourSectionMap;
        if (sectionMap.containsKey(date)) {
            hourSectionMap = sectionMap.get(date);
        } else {
            hourSectionMap = new HashMap<>();
        }

        long savedDuration = 0;
        if (hourSectionMap.containsKey(hour)) {
            savedDuration = hourSectionMap.get(hour);
        }
        //将这次的部分加入
        long duration = savedDuration + curSection;

        //check value legal or not
        try {
            //一小时内的总时长超过1小时，那肯定是出现异常了
            if (duration > 3600000L) {
                CrashHandler.throwCustomCrash(new Exception("Duration, ReadDurationCalculator, " +
                        "mLastBeginCpuTime = " + startTime + ", savedDuration = " + savedDuration +
                        ", plus current = " + curSection));
                duration = 3600000L;
            }
            hourSectionMap.put(hour, duration);
        } catch (Throwable e) {
            LOG.E(DurationUtils.TAG, e.getMessage());
        }

        sectionMap.put(date, hourSectionMap);

        return true;
    }

    @Override
    public void flush() {
        info.sections = DurationUtils.toSecondsJson(sectionMap);
        // Nothing is passed on when no bucket exists.
        if (info.sections.size() > 0) {
            DurationCache.addRecord(info);
        }
        info.clearSections();
        // Clearing the buckets means the next flush starts from zero, so no hour is handed over
        // twice.
        sectionMap.clear();
    }

    /**
     * 获取当前时间段内的阅读时长，听书类不做上限限制
     * @return 时长，毫秒数
     */
    public long currentSegmentMs() {
        long curSection;
        long currentTime;
        switch (info.chapterName) {
            case DurationUtils.TYPE_LISTEN:
            case DurationUtils.TYPE_CLUB:
                currentTime = DurationUtils.uptime();
                curSection = currentTime - startTime;
                break;
            case DurationUtils.TYPE_READ:
            case DurationUtils.TYPE_TTS:
            case DurationUtils.TYPE_CARTON_READ:
            default:
                currentTime = DurationUtils.uptime();
                // For example, 420000 ms since startTime yields 300000 for read, TTS and
                // carton_read, but the full 420000 for listen and club.
                curSection = Math.min(currentTime - startTime, DurationUtils.SECTION_LIMIT_MS);
                break;
        }
        return curSection;
    }

    @Override
    public String toString() {
        return "ReadDurationCalculator{" +
                "mLastBeginCpuTime=" + startTime +
                ",\n mDurationSectionMap=" + sectionMap +
                "}";
    }
}

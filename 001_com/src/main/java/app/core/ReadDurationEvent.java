/*
 * Accumulates reading time per chapter in durationMap and writes it out as whole seconds.
 * flushTiming adds the span since startTime to the entry for resourceId. clearState turns each
 * entry into a DurationBean stamped with readBean, date and hour, stores the non-zero ones through
 * DurationStorage and empties the map. flush and refreshPageStyle both go through the inherited
 * storeByState.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.duration.DurationStorage;
import com.torbedor.iReader.duration.DurationUtil;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadDurationEvent extends TimingTracker {
    //Map<章节id, 章节时长>
    public Map<String, ChapterDurationValue> durationMap = new HashMap<>();

    public ReadDurationEvent(String key) {
        super(key);
    }

    @Override
    public boolean flushTiming() {
        // A zero startTime or a resourceId of "-1" adds nothing: startTime is reset to 0 and false
        // is returned.
        if (startTime == 0 || resourceId.equals("-1"))
        {
            startTime = 0;
            return false;
        }
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(hour))
        {
            this.refreshDateHour();
        }
        // If 7 minutes have passed since startTime, only 300000 ms are added.
        long duration = Math.min(DurationUtil.getCpuMills() - startTime,
                300000L);//单次计时最多记5分钟
        ChapterDurationValue chapterDurationValue;
        if (durationMap.containsKey(resourceId))
        {
            chapterDurationValue = durationMap.get(resourceId);
        } else
        {
            chapterDurationValue = new ChapterDurationValue();
        }
        //单章累计时长最多记1小时
        if (chapterDurationValue.durationCache + duration >= 3600000L)
        {
            chapterDurationValue.durationCache = 3600000L;
        } else
        {
            chapterDurationValue.durationCache += duration;
        }
        chapterDurationValue.size = resourceType;
        durationMap.put(resourceId, chapterDurationValue);
        return true;
    }

    @Override
    public void clearState() {
        if (durationMap.size() == 0)
        {
            return;
        }
        List<DurationBean> persistDurations = new ArrayList<>();
        for (String chapterId : durationMap.keySet())
        {
            ChapterDurationValue durationValue = durationMap.get(chapterId);
            if (durationValue != null)
            {
                DurationBean durationBean = new DurationBean(readBean);
                durationBean.chapters = chapterId;
                durationBean.date = date;
                durationBean.hour = hour;
                // Rounds up, so 1500 ms becomes 2 s and even 1 ms becomes 1 s; only an empty cache
                // gives 0, which is skipped below.
                durationBean.time = (int) Math.ceil(durationValue.durationCache * 1.0f / 1000);//时长单位换成秒
                durationBean.params1 = durationValue.size;
                if (durationBean.time != 0)
                {
                    persistDurations.add(durationBean);
                }
            }
        }
        DurationStorage.storageCharterDuration(persistDurations);
        // Cleared after storing so that the next round starts from empty totals.
        durationMap.clear();
        LOG.I(tag, "     >>>     doEvent");
    }

    public TimingTracker setBookType(String format) {
        return setFormat(format);
    }

    /** Stores the time counted so far (the minute tick). */
    public void flush() {
        storeByState();
    }

    /** The page style changed: stores the state. */
    public void refreshPageStyle() {
        storeByState();
    }

    @Override
    public String toString() {
        return readBean.toString() +
                "\ndurationMap{" + durationMap.toString() +
                "}\nchapter : " + resourceId + "\n";
    }

}

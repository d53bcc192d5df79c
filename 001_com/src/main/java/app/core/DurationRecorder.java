package app.core;

import com.torbedor.iReader.duration.DurationStorage;
import com.torbedor.iReader.duration.DurationUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reading/listening time of one book by date and hour, under the names the reader and player use;
 * stored in the book's Duration row, which DurationReporter reports.
 */
public class DurationRecorder extends ReadDurationEvent {
    /** The hour (0-23) the current counting window belongs to. */
    public String hourKey;
    /** date -> hour -> ms. */
    private final Map<String, Map<String, Long>> sectionMap = new HashMap<>();

    public DurationRecorder(String type) {
        super(type);
    }

    @Override
    public void refreshDateHour() {
        super.refreshDateHour();
        hourKey = hour;
    }

    @Override
    public boolean flushTiming() {
        if (startTime == 0 || resourceId.equals("-1")) {
            startTime = 0;
            return false;
        }
        Map<String, Long> hours = sectionMap.containsKey(date) ? sectionMap.get(date) : new HashMap<String, Long>();
        long saved = hours.containsKey(hour) ? hours.get(hour) : 0;
        hours.put(hour, Math.min(saved + Math.min(DurationUtil.getCpuMills() - startTime, 300000L), 3600000L));
        sectionMap.put(date, hours);
        return true;
    }

    @Override
    public void clearState() {
        if (sectionMap.size() == 0) {
            return;
        }
        // a new map each time: a record stored while an upload runs is kept as it is
        readBean.finalDurationMap = DurationUtil.buildFinalDurationJsons(sectionMap);
        DurationStorage.storage(readBean);
        sectionMap.clear();
    }

    public void setType(String type) {
        setReadType(type);
    }

    /** Stores the time counted so far and goes on counting in the new hour. */
    public void restartTiming() {
        onHourEnd();
    }
}

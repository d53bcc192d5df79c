package app.core;

/** Per-chapter reading/listening time of one book, under the names the reader and player use. */
public class DurationRecorder extends ReadDurationEvent {
    /** The hour (0-23) the current counting window belongs to. */
    public String hourKey;

    public DurationRecorder(String type) {
        super(type);
    }

    @Override
    public void refreshDateHour() {
        super.refreshDateHour();
        hourKey = hour;
    }

    public void setType(String type) {
        setReadType(type);
    }

    public TimingTracker setBookType(String format) {
        return setFormat(format);
    }

    public TimingTracker setChapter(String chapterId, int resourceType) {
        return switchResource(chapterId, resourceType);
    }

    public void storeState() {
        storeByState();
    }

    /** Stores the time counted so far (the minute tick). */
    public void flush() {
        storeByState();
    }

    /** Watcher event 1001 (page style changed): stores the state, as DurationReporter does. */
    public void refreshPageStyle() {
        storeByState();
    }

    /** Stores the time counted so far and goes on counting in the new hour. */
    public void restartTiming() {
        onHourEnd();
    }

    /** Stores and stops the running count and starts a new window in the current hour. */
    public void reset() {
        storageAndStop();
        refreshDateHour();
    }
}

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

    /** Stores the time counted so far and goes on counting in the new hour. */
    public void restartTiming() {
        onHourEnd();
    }
}

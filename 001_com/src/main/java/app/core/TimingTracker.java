/*
 * Tracks reading time per resource with a clock held in startTime, where zero means stopped, and
 * attributes that time to a date and hour computed in GMT+8. Subclasses implement flushTiming to
 * record the elapsed window and clearState to reset their own data. The lifecycle methods always
 * flush before the clock restarts or stops. Resource switches flush the old resource before
 * adopting the new one, and the hour-end hook stores time before moving to the next hour.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.duration.IDuration;
import com.torbedor.iReader.duration.ReadBean;
import com.torbedor.iReader.duration.DurationUtil;
import com.torbedor.iReader.tools.LOG;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class TimingTracker implements IDuration {
    public String tag = "";
    public long startTime = 0L;
    public String date;
    public String hour;
    public String resourceId = "";
    public int resourceType = 0;
    public ReadBean readBean = null;

    public TimingTracker(String readType) {
        this.tag = this.getClass().getSimpleName();
        this.readBean = new ReadBean();
        this.readBean.mResType = readType;
        this.refreshDateHour();
    }

    public abstract boolean flushTiming();

    public abstract void clearState();

    public TimingTracker setBookId(String bookId) {
        this.readBean.mBookId = bookId;
        return this;
    }

    public TimingTracker setBookName(String bookName) {
        this.readBean.mBookName = bookName;
        return this;
    }

    /**
     * Empty ids and the current id are ignored. Otherwise the old resource's time is flushed and
     * the clock restarts, or stops if reporting is off. If there was no old id, or the flush
     * returned false, startTime is left as it is. The id "-1" always gets type 0.
     */
    public TimingTracker switchResource(String resourceId, int resourceType) {
        if (TextUtils.isEmpty(resourceId)) {
            return this;
        } else {
            if (!TextUtils.isEmpty(this.resourceId) && this.resourceId.equals(resourceId)) {
                return this;
            } else {
                if (!TextUtils.isEmpty(this.resourceId) && this.flushTiming()) {
                    if (DurationUtil.canReport()) {
                        this.startTime = DurationUtil.getCpuMills();
                    } else {
                        this.startTime = 0L;
                    }
                }

                this.resourceId = resourceId;
                this.resourceType = resourceId.equals("-1") ? 0 : resourceType;
                return this;
            }
        }
    }

    /** The book's type name, kept as the read format. */
    public TimingTracker setExtra(String bookType) {
        return setFormat(bookType);
    }

    public TimingTracker setChapter(String chapterId, int resourceType) {
        return switchResource(chapterId, resourceType);
    }

    public void storeState() {
        storeByState();
    }

    /** Stores and stops the running count and starts a new window in the current hour. */
    public void reset() {
        storageAndStop();
        refreshDateHour();
    }

    public boolean isRunning() {
        // startTime is reset to zero whenever tracking stops, so any positive value means running.
        return this.startTime > 0L;
    }

    public TimingTracker setFormat(String format) {
        this.readBean.mFormat = format;
        return this;
    }

    public void storeByState() {
        if (this.isRunning()) {
            this.storageAndContinue();
        } else {
            this.storageAndStop();
        }

    }

    public String getBookId() {
        return this.readBean.mBookId;
    }

    /**
     * Applies the same id and type rule as switchResource but without flushing. A null id throws
     * here, whereas switchResource returns early on it.
     */
    public void setResourceQuiet(String resourceId, int resourceType) {
        this.resourceId = resourceId;
        this.resourceType = resourceId.equals("-1") ? 0 : resourceType;
    }

    /**
     * Calendar fields 11, 1, 2 and 5 are hour of day, year, month and day of month. Month is
     * zero-based, hence the +1, giving a zero-padded year-month-day string and an unpadded hour.
     */
    public void refreshDateHour() {
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        instance.setTimeInMillis(DurationUtil.getCurrent());
        this.hour = String.valueOf(instance.get(11));
        this.date = String.format("%d-%02d-%02d", instance.get(1), instance.get(2) + 1, instance.get(5));
    }

    @Override
    public void pause() {
        LOG.I(this.tag, "     >>>     pause");
        this.flushTiming();
        // Unlike storageAndStop, pause does not call clearState.
        this.startTime = 0L;
    }

    @Override
    public void onHourEnd() {
        LOG.I(this.tag, "     >>>     onHourEnd before date:" + this.date + " hour:" + this.hour);
        // Storing first keeps the elapsed time under the old date and hour; the refresh then opens
        // the new window.
        this.storeByState();
        this.refreshDateHour();
        LOG.I(this.tag, "     >>>     onHourEnd after date:" + this.date + " hour:" + this.hour);
    }

    public void setAccount(String account) {
        this.readBean.mAccount = account;
    }

    public void setReadType(String readType) {
        this.readBean.mResType = readType;
    }

    @Override
    public void start() {
        if (!DurationUtil.canReport()) {
            this.flushTiming();
            this.startTime = 0L;
        } else {
            LOG.I(this.tag, "     >>>     start");
            this.readBean.setStartInfo();
            if (this.startTime > 0L) {
                // Calls within 100 ms of the current start leave the clock untouched; later calls
                // flush the elapsed span and restart from now.
                if (DurationUtil.getCpuMills() - this.startTime > 100L) {
                    this.flushTiming();
                    this.startTime = DurationUtil.getCpuMills();
                }
            } else {
                this.startTime = DurationUtil.getCpuMills();
            }

        }
    }

    @Override
    public void storageAndContinue() {
        this.flushTiming();
        this.clearState();
        if (DurationUtil.canReport()) {
            this.startTime = DurationUtil.getCpuMills();
        } else {
            this.startTime = 0L;
        }

    }

    @Override
    public void storageAndStop() {
        LOG.I(this.tag, "     >>>     event");
        this.flushTiming();
        this.clearState();
        this.startTime = 0L;
    }
}

/*
 * Base reading timer measured against DurationUtils.uptime(). startTime is both the state and the
 * stretch start: 0 means stopped, and a positive value marks when the current stretch began.
 * pause, resume, stop and chapter switches first call the subclass's accumulate() to bank elapsed
 * time. stop and resume, and so tick, then call flush() to hand that time on. date and hour name
 * the bucket the time is filed under and come from server time in the GMT+8 zone.
 */
package app.duration;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 计时器
 */
public abstract class DurationTracker implements PlayTimer {

	public String     tag         = "";                     // 标记名
	public String     date;
	public String 		hour;
	public long         startTime   = 0L;
	public String     chapter     = "";
	public int         chapterSize = 0;
	public ReadSession info;

	/**
	 * The argument becomes info.chapterName; tag is always the class's simple name.
	 */
	public DurationTracker(String tag) {
		this.tag = getClass().getSimpleName();
		info = new ReadSession();
		info.chapterName = tag;
		refreshTime();
	}

	public abstract boolean accumulate();

	@Override
	public void start() {
		// When uploads are not allowed, time so far is still banked, but the timer is left
		// stopped.
		if (!DurationUtils.canUpload()) {
			accumulate();
			startTime = 0L;
			return;
		}
		LOG.I(tag, "     >>>     start");
		info.prepareForSave();
		// Starting while already running banks the elapsed time and restarts the stretch. If 100
		// ms or less have passed, nothing changes.
		if (startTime > 0L) {
			if ((DurationUtils.uptime() - startTime) > 100) {
				accumulate();
				startTime = DurationUtils.uptime();
			}
		} else {
			startTime = DurationUtils.uptime();
		}

	}

	/**
	 * Flushes under the current date and hour before refreshTime() moves on. A running timer is
	 * stopped and restarted, and a stopped one stays stopped.
	 */
	@Override
	public void tick() {
		LOG.I(tag, "     >>>     onHourEnd before date:" + date + " hour:" + hour);
		switchState();
		refreshTime();
		LOG.I(tag, "     >>>     onHourEnd after date:" + date + " hour:" + hour);

	}

	@Override
	public void stop() {
		accumulate();
		flush();
		if (DurationUtils.canUpload()) {
			startTime = DurationUtils.uptime();
		} else {
			startTime = 0L;
		}
	}

	@Override
	public void pause() {
		LOG.I(tag, "     >>>     pause");
		accumulate();
		startTime = 0L;
	}

	@Override
	public void resume() {
		LOG.I(tag, "     >>>     event");
		accumulate();
		flush();
		startTime = 0L;
	}

	/**
	 * Server time 14:05 in GMT+8 gives hour "14", and date is year-month-day with zero-padded
	 * month and day. hour is not padded, so nine o'clock gives "9".
	 */
	public void refreshTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		cal.setTimeInMillis(DurationUtils.serverTime());
		hour = cal.get(Calendar.HOUR_OF_DAY) + "";
		date = String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	public String getBookId() {
		return info.bookId;
	}

	public abstract void flush();

	public boolean isRunning() {
		return startTime > 0L;
	}

	public void setAccount(String account) {
		info.userName = account;
	}

	public DurationTracker setBookId(String bookId) {
		info.bookId = bookId;
		return this;
	}

	public DurationTracker setBookName(String bookName) {
		info.bookName = bookName;
		return this;
	}

	/**
	 * On a real switch, the old chapter's time is banked first and the stretch restarts for the
	 * new chapter. Chapter "-1" gets size 0, and ChapterDurationTracker's accumulate skips it.
	 */
	public DurationTracker setChapter(String chapter, int chapterSize) {
		if (TextUtils.isEmpty(chapter)) {
			return this;
		}

		if (TextUtils.isEmpty(this.chapter) || !this.chapter.equals(chapter)) {
			if (!TextUtils.isEmpty(this.chapter)) {
				if (accumulate()) {
					if (DurationUtils.canUpload()) {
						startTime = DurationUtils.uptime();
					} else {
						startTime = 0L;
					}
				}
			}
			this.chapter = chapter;
			this.chapterSize = chapter.equals("-1") ? 0 : chapterSize;
		}

		return this;
	}


	public DurationTracker setResType(String resType) {
		info.extra = resType;
		return this;
	}

	public void setFormat(String format) {
		info.chapterName = format;
	}

	public void switchState() {
		if (isRunning()) {
			stop();
		} else {
			resume();
		}
	}

	/**
	 * Sets the chapter without banking any time.
	 */
	public void restoreChapter(String chapter, int chapterSize) {
		this.chapter = chapter;
		this.chapterSize = chapter.equals("-1") ? 0 : chapterSize;
	}
}

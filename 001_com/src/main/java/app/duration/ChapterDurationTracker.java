/*
 * Collects milliseconds per chapter in memory and turns them into DurationRecords. accumulate()
 * adds the time since startTime to the current chapter's DurationValue. flush() converts every
 * entry to whole seconds under the current date and hour, passes the list to
 * DurationCache.addEvents and clears the map.
 */
package app.duration;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChapterDurationTracker extends DurationTracker {
	public Map<String, DurationValue>	durations	= new HashMap<>();

	public ChapterDurationTracker(String chapter) {
		super(chapter);
	}

	@Override
	public boolean accumulate() {
		if (startTime == 0 || chapter.equals("-1")) {
			startTime = 0;
			return false;
		}
		if (TextUtils.isEmpty(date) || TextUtils.isEmpty(hour)) {
			refreshTime();
		}
		// One stretch counts at most 300000 ms, and a chapter's total at most one hour. Example:
		// 200 s already banked plus a 400 s gap adds 300 s, giving 500 s.
		long duration = Math.min(DurationUtils.uptime() - startTime, 300 * 1000L);
		DurationValue value;
		if (durations.containsKey(chapter)) {
			value = durations.get(chapter);
		} else {
			value = new DurationValue();
		}
		duration = value.durationCache + duration;
		value.durationCache = duration < 1000L * 3600 ? duration : 1000L * 3600;
		value.size = chapterSize;
		durations.put(chapter, value);
		return true;
	}

	@Override
	public void flush() {
		if (durations.size() == 0) {
			return;
		}
		List<DurationRecord> events = new ArrayList<>();
		for (String chapter : durations.keySet()) {
			DurationValue value = durations.get(chapter);
			if (value != null) {
				DurationRecord event = new DurationRecord(info);
				event.chapters = chapter;
				event.date = date;
				event.hour = hour;
				// Rounds up, so 1500 ms becomes 2 s. Only an entry of 0 ms gives 0 s, and it is
				// dropped.
				int duration = (int) Math.ceil((value.durationCache * 1.0f) / 1000);
				event.time = duration;
				event.params1 = value.size;
				if (duration != 0) {
					events.add(event);
				}
			}
		}
		DurationCache.addEvents(events);
		durations.clear();
		LOG.I(tag, "     >>>     doEvent");
	}

	@Override
	public String toString() {
		return info.toString() + "\n" + "durationMap{" + durations.toString() + "}\nchapter : " + chapter + "\n";
	}

}

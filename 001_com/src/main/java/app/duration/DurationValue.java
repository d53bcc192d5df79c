/*
 * Holds one chapter's banked milliseconds (durationCache), its size, and the date-to-hour seconds
 * JSON that ChapterDurationDao builds.
 */
package app.duration;

public class DurationValue {
	public long   durationCache;
	public int    size;
	public String json;

	@Override
	public String toString() {
		return "ChapterDurationValue{" +
				"durationCache=" + durationCache +
				", size=" + size +
				", json='" + json + '\'' +
				'}';
	}
}

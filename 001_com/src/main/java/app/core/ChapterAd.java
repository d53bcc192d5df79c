package app.core;

/** One chapter ad of a book's ad schedule, as ChapAdvHelper.parseAd reads it. */
public class ChapterAd {
    public String bookId;
    public int scheduleId;
    public int scheduleVersion;
    public int priority;
    public int adId;
    public String adType;
    public int chapterType;
    public String chapters;
    public int actionType;
    public String actionUrl;
    public long startTime;
    public long endTime;
    public long timestamp;
    public int showTimes;
    public int sessionNum;
    public String source;
}

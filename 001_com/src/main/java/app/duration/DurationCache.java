/*
 * Routes reading-duration data either straight to the DAOs or into in-memory lists, depending on
 * flags. While an upload is running, sessions are buffered so the rows being uploaded are not
 * touched. DurationUploader sets isUploading, and its reset step calls flushRecords before
 * clearing the flag.
 */
package app.duration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 阅读时长数据缓存
 */
public class DurationCache {

    /**
     * Copy-on-write lists let flushing iterate over a snapshot while other threads keep adding.
     */
    public static List<ReadSession> records = new CopyOnWriteArrayList<>();

    public static List<DurationRecord> events = new CopyOnWriteArrayList<>();

    public static volatile boolean isBuffering = false;

    public static volatile boolean isUploading = false;

    /**
     * 添加阅读时长数据，准备写入到数据库
     * @param readSession 本次阅读会话时长
     */
    public static void addRecord(ReadSession readSession) {
        if (isUploading) {
            records.add(readSession);
        } else {
            // 当前没有进行上传，直接写入到数据库
            DurationDao.getInstance().storeDuration(readSession);
        }
    }

    /**
     *  将缓冲中的数据写入数据库
     */
    public static void flushRecords() {
        if (records.size() > 0) {
            // A snapshot is stored, then each stored session is removed one by one, so sessions
            // added during the write stay buffered for the next flush.
            List<ReadSession> stored = new ArrayList<>(records);
            DurationDao.getInstance().storeDurations(stored);
            for (ReadSession session : stored) {
                records.remove(session);
            }
        }
    }

    /**
     * 写入事件数据
     */
    public static void flushEvents() {
        if (events.size() > 0) {
            List<DurationRecord> stored = new ArrayList<>(events);
            ChapterDurationDao.getInstance().storeDurations(stored);
            for (DurationRecord record : stored) {
                events.remove(record);
            }
        }
    }

    /**
     * 添加书籍事件数据到缓冲
     * @param eventRecords 事件数据
     */
    public static void addEvents(List<DurationRecord> eventRecords) {
        // Unlike sessions, events are buffered by isBuffering, not by isUploading.
        if (isBuffering) {
            events.addAll(eventRecords);
        } else {
            ChapterDurationDao.getInstance().storeDurations(eventRecords);
        }
    }

    public static void reportKeys(String userName, Set<String> keySet) {
        // A null or empty key set skips the DAO call.
        if (keySet != null && keySet.size() > 0) {
            ChapterDurationDao.getInstance().deleteDurations(userName, keySet);
        }
    }
}

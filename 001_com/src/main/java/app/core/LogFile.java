/*
 * Holds one log file read from a binary buffer: a start id, an entry count, a byte total and the
 * raw JSON payloads.
 */
package app.core;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LogFile {

    public long startId;
    public int totalCount;
    public int totalBytes;
    public List<JsonPayload> logList;
    /**
     * Not set by parse; callers must assign it themselves.
     */
    public File source;


    public LogFile(long startId, int totalCount, int totalBytes, List<JsonPayload> list) {
        this.startId = startId;
        this.totalCount = totalCount;
        this.totalBytes = totalBytes;
        this.logList = list;
    }

    /**
     * Reads a short header, the long startId, an int count and an int byte total, then count
     * entries, each an int length followed by that many bytes. Any mismatch or exception gives
     * null.
     */
    public static LogFile parse(ByteBuffer byteBuffer) {
        try {
            short ver = byteBuffer.getShort();
            // Any header value other than 2082 is rejected before anything else is read.
            if (ver != 2082) {
                return null;
            }
            long startId = byteBuffer.getLong();
            int totalCount = byteBuffer.getInt();
            int totalBytes = byteBuffer.getInt();
            int currentBytes = 0;
            List<JsonPayload> list = new ArrayList<>();
            for (int i = 0; i < totalCount; i++) {
                int len = byteBuffer.getInt();
                currentBytes += len;
                // For example, with totalBytes 10 and entries of 6 and 5 bytes, the running sum
                // reaches 11 and the whole file is rejected.
                if (currentBytes > totalBytes) {
                    return null;
                }
                byte[] payload = new byte[len];
                // A short buffer throws BufferUnderflowException and a negative length throws on
                // array creation; both are caught and give null.
                byteBuffer.get(payload);
                list.add(new JsonPayload(payload));
            }
            return new LogFile(startId, totalCount, totalBytes, list);
        } catch (Throwable ignore) {
        }
        return null;
    }

    @Override
    public String toString() {
        return "LogFile{" +
                "startID=" + startId +
                ", totalCount=" + totalCount +
                ", totalBytes=" + totalBytes +
                ", source=" + source +
                ", logList=" + logList +
                '}';
    }
}

/*
 * Static shared queues of log entries and messages; drain hands all queued entries to a caller in
 * one step.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedList;

public class LogQueue {

    public static final LinkedList<LogEntry> entries = new LinkedList<>();

    public static final LinkedList<String> messages = new LinkedList<>();

    /**
     * 批量拉取所有日志
     */
    public static int drain(ArrayList<LogEntry> output) {
        // Returns the number of entries moved; an empty queue adds nothing and returns 0.
        synchronized (entries) {
            int size = entries.size();
            output.addAll(entries);
            entries.clear();
            return size;
        }
    }
}

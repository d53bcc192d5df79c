/*
 * Holds one process-wide LinkedList of DownloadTask2 entries, created when the class loads.
 */
package app.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DownloadQueue {
    public static List<DownloadTask2> queue;

    static {
        new HashMap();
        DownloadQueue.queue = new LinkedList();
    }
}

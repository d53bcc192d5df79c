package app.core;

import java.util.LinkedList;

/**
 * A LinkedList of StringPair items plus a volatile cancelled flag; the list itself is
 * unsynchronized.
 */
public class TaskQueueHolder {
    public final LinkedList<StringPair> queue = new LinkedList<>();

    public volatile boolean cancelled = false;
}

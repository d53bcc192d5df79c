package app.core;

/**
 * What one http request went through, kept in the OkHttp request's tag and reported to the
 * network monitor. The times hold System.nanoTime() while a phase runs and its length in ms after.
 */
public class EventInfo {
    public static final int FLAG_REDIRECT = 0x4;

    public long requestId;
    /** The url asked for, the host, its scheme and the path. */
    public String detail;
    public String targetName;
    public String tagName;
    public String stackInfo;
    /** The address connected to, and the one the DNS answered. */
    public String state;
    public String sourceName;
    /** The protocol of the response. */
    public String message;
    /** Set by a JSON error reply: its error detail and name. */
    public String pageName;
    public String pluginId;
    public Object httpTag;
    public int flags;
    public int retryLimit;
    /** The last http status code. */
    public int retryCount;
    /** Bytes of the body. */
    public long sequence;
    public long startTime;
    public long maxTime;
    public long endTime;
    public long durationMs;
    public long minTime;
    public long sumTime;
    /** False once a connection attempt has failed. */
    public boolean enabled = true;
    /** Set when the request is to be counted among the marked ones of the report. */
    public boolean marked;
    public MonitorListener apConfig;

    /** The response was a redirect (its code is in retryCount). */
    public void onRedirect() {
        flags |= FLAG_REDIRECT;
    }
}

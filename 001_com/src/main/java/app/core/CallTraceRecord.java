/*
 * Mutable record of one traced call: ids and a parent link, timing, stack traces of the call and
 * its caller, descriptive strings and four JSON payloads. Every field is public and set by
 * callers. copy gives a new record carrying over each field value.
 */
package app.core;

public class CallTraceRecord {
    /**
     * Both ids start at -1; the constructor sets id, while parentId stays -1 unless a caller
     * assigns it.
     */
    public long id = -1;
    public long parentId = -1;
    public boolean completed = false;
    public long startTime;
    public long endTime;
    public long costTime;
    public String name;

    public StackTraceElement[] stackTrace;
    public StackTraceElement[] callerStackTrace;

    public String tag;
    public String title;
    public String threadName;

    public org.json.JSONObject headerJson;
    public org.json.JSONObject bodyJson;
    public org.json.JSONObject extraJson;
    public org.json.JSONObject resultJson;

    public CallTraceRecord(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Shallow copy: the stack trace arrays and JSON objects are shared, not cloned, so changing
     * them through the copy changes this record too.
     */
    public CallTraceRecord copy() {
        CallTraceRecord copy = new CallTraceRecord(id, name);
        copy.parentId = this.parentId;
        copy.completed = this.completed;
        copy.startTime = this.startTime;
        copy.endTime = this.endTime;
        copy.costTime = this.costTime;
        copy.stackTrace = this.stackTrace;
        copy.callerStackTrace = this.callerStackTrace;
        copy.tag = this.tag;
        copy.title = this.title;
        copy.threadName = this.threadName;
        copy.headerJson = this.headerJson;
        copy.bodyJson = this.bodyJson;
        copy.extraJson = this.extraJson;
        copy.resultJson = this.resultJson;
        return copy;
    }
}

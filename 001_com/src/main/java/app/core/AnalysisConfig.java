package app.core;

/** Settings of the event log (BEvent): upload rules restored from preferences, and the fixed limits. */
public class AnalysisConfig {
    /** Raw log files are zipped as they are; otherwise their XOR coding is undone first. */
    public static final boolean UPLOAD_RAW_FILE = false;
    public static final int LOG_EXPIRE_DAYS = 30;
    /** Bytes of log files sent in one upload. */
    public static final long MAX_UPLOAD_SIZE = 300 * 1024;
    /** ms before the next upload while files are left. */
    public static final long UPLOAD_DELAY = 100;

    public static volatile boolean debugEnabled;
    /** The lines are written plain (true) or XOR-coded (false). */
    public static volatile boolean encrypted;
    /** "-1" every network type, else a comma list of Device.getNetType() values. */
    public static volatile String allowNetworkType = "-1";
    public static volatile long singleUploadSize = 300 * 1024;
    public static volatile int uploadIntervalTime = 100;
    public static volatile int reserveDays = 30;
    public static volatile long uploadTimerMillis = 15 * 60 * 1000;
}

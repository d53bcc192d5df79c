package app.core;

/**
 * The topics the report server files uploads under. The debug server switch replaces the
 * TOPIC_ values with their test.* counterparts.
 */
public class TopicConfig {
    public static String TOPIC_BEHAVIOR = "android.ireader.user.behaviorv2";
    public static String TOPIC_EXCEPTION = "android.ireader.exception";
    public static String TOPIC_FEEDBACK = "android.ireader.user.feedback";
    public static String TOPIC_NETWORK_EXCEPTION = "android.ireader.networking.exception";
    public static String TOPIC_TREADER_BEHAVIOR = "android.treader.user.behavior";
    public static String TOPIC_TREADER_EXCEPTION = "android.treader.exception";
    public static String TOPIC_CLIENT_DATA = "android.ireader.user.clientdata";
    public static String TOPIC_REALTIME = "android.ireader.user.realtime";
    public static String TOPIC_DEFAULT = "android.ireader.user.behavior";

    /** Topics of the click and show events, of queued events without one, and of repairs. */
    public static final String CLICK = "android.ireader.user.click";
    public static final String SHOW = "android.ireader.user.show";
    public static final String DEFAULT_TOPIC = "android.ireader.user.behavior";
    public static final String REALTIME_REPAIR = "android.ireader.user.realtime.repair";
    public static final String CRASH_TOPIC = "android.ireader.crash";
    /** The topic sent with the device information. */
    public static final String apiKey = "android.ireader.user.deviceinfo";

    /** Kinds of monitor uploads. */
    public static final String TYPE_LOG = "log";
    public static final String TYPE_CHANNEL_ERR = "channel_err";
}

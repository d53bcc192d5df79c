/*
 * Topic name strings for log uploads. Only silentFailedTopic is final; every other topic is a
 * mutable static that can be reassigned at run time.
 */
package app.logupload;

public class LogTopics {

    public static final String silentFailedTopic = "android.ireader.failed.slient";

    public static String userBehaviorV2Topic = "android.ireader.user.behaviorv2";

    public static String exceptionTopic = "android.ireader.exception";

    public static String userFeedbackTopic = "android.ireader.user.feedback";

    public static String networkingExceptionTopic = "android.ireader.networking.exception";

    public static String treaderBehaviorTopic = "android.treader.user.behavior";

    public static String treaderExceptionTopic = "android.treader.exception";

    public static String failedResendTopic = "ireader.failed.resend";

    public static String clickTopic = "k12.app.click";

    public static String appShownTopic = "k12.app.shown";

    /**
     * Holds the same value as appShownTopic.
     */
    public static String appShownTopicAlt = "k12.app.shown";

    public static String clientDataTopic = "android.ireader.user.clientdata";
}

package app.core;

/**
 * Thread name constants, each prefixed "SA.", for remote config, deep link, distinct id, task
 * queue and app-end save timer threads.
 */
public interface ThreadNames {

    String THREAD_REMOTE_CONFIG = "SA.GetSDKRemoteConfigThread";
    String THREAD_DEEP_LINK = "SA.DeepLinkRequest";
    String THREAD_DISTINCT_ID = "SA.SendDistinctIDThread";
    String THREAD_TASK_QUEUE = "SA.TaskQueueThread";
    String THREAD_APP_END_SAVE_TIMER = "SA.AppEndDataSaveTimerThread";

}

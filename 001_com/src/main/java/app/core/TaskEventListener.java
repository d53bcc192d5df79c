package app.core;

public interface TaskEventListener {
    /**
     * Values passed as the type argument of onTaskEvent.
     */
    public static final int TYPE_PROGRESS = 1;
    public static final int TYPE_SUCCEEDED = 2;
    public static final int TYPE_CANCELLED = 3;
    public static final int TYPE_FAILED = 4;

    /**
     * 任务事件回调
     *
     * @param type    事件类型
     * @param task    下载任务
     * @param message 消息
     */
    public void onTaskEvent(int type, BookDownloadTask task, String message);
}

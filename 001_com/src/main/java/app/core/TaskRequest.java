package app.core;

import java.util.HashMap;

/**
 * 任务请求
 */
public interface TaskRequest {

    /**
     * 设置请求头
     */
    void setHttpHeaders(HashMap<String, String> params);

    /**
     * 设置请求参数
     */
    void setParams(HashMap<String, Object> params);

    /**
     * 暂停任务请求
     */
    void pause();

    /**
     * 取 setParams 设置的请求参数
     */
    public Object getParam(String key);

    /**
     * 取消请求
     */
    void cancel();

    /**
     * 连接是否正在运行
     */
    public boolean isRunning();


    /**
     * 开启请求任务
     */
    void start();

    /**
     * Declared apart from pause() and cancel(), so each implementation decides how stopping
     * differs from pausing or cancelling.
     */
    void stop();

    /**
     * 设置下载进度
     *
     * @param progress
     * @param length
     */
    void setProgress(int progress, int length);
}

/*
 * Callback for one load cycle: loading, a state change using the two state constants, error, empty
 * data, result and finish.
 */
package app.callback;

/**
 * 该接口描述为：状态监听回调
 * <p>
 */
public interface StateListener {
    int STATE_NONE = 0;
    int STATE_DONE = 1;

    void onLoading();

    void onStateChanged(int state);

    void onError(int errCode, String errMessage, String versionOrMsg);

    /**
     * Empty, 无数据
     */
    void onEmpty();

    boolean onResult(int dataType, String data);

    void onFinish();
}

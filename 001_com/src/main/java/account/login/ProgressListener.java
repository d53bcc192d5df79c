package account.login;

/**
 * 进度监听器接口。
 * 用于通知开始和结束状态。
 */
public interface ProgressListener {

    /**
     * 当进度开始时调用。
     */
    void onStart();
    
    /**
     * 当进度结束时调用。
     *
     * @param bRet 执行结果
     * @param errorCode 错误码
     */
    void onFinish(boolean bRet, int errorCode);
}

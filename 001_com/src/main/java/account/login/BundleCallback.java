package account.login;

import android.os.Bundle;

/**
 * 以Bundle传递结果的回调接口。
 */
public interface BundleCallback {
    
    /**
     * 错误码键名常量。
     */
    String ERRNO_KEY = "errno";

    /**
     * 错误信息键名常量。
     */
    String ERRMSG_KEY = "errmsg";

    /**
     * 操作开始时调用。
     */
    void onStart();
    
    /**
     * 操作完成时调用。
     * 
     * @param success 操作是否成功
     * @param bundle 结果信息
     */
    void onResult(boolean success, Bundle bundle);
}

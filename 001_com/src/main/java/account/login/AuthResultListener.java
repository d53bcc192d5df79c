package account.login;

/**
 * 以两个字符串传递结果的回调接口。
 */
public interface AuthResultListener {
    /**
     * 结果回调方法。
     *
     * @param authorType 第一个结果参数
     * @param data 第二个结果参数
     */
    void onAuthResult(String authorType, String data);
}

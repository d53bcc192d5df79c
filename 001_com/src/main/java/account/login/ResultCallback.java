package account.login;

/**
 * 以两个布尔值传递结果的回调接口。
 */
public interface ResultCallback {
    /**
     * 结果回调方法。
     *
     * @param bRet 操作结果
     * @param bPreinstall 附加标志
     */
    void onResult(boolean bRet, boolean bPreinstall);
}

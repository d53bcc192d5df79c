/*
 * Callback run when a share completes. It is marked deprecated.
 */
package com.torbedor.iReader.Platform.Share;

/**
 * 分享完成监听接口
 */
@Deprecated
public interface OnShareSuccessListener {

    void onShareSuccesss();

}

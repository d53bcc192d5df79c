// Stand-in for the QQ wallet SDK response base (com.tencent.mobileqq.openpay.data.base.BaseResponse).
package com.tencent.mobileqq.openpay.data.base;

public abstract class BaseResponse {
    public int retCode = -9999999;
    public String retMsg;

    public boolean isSuccess() {
        return retCode == 0;
    }
}

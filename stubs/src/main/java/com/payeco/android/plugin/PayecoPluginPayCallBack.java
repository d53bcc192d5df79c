// Stand-in for the Payeco plugin result callback (com.payeco.android.plugin.PayecoPluginPayCallBack).
package com.payeco.android.plugin;

public interface PayecoPluginPayCallBack {
    void callBack(String result, String errCode, String errMsg);
}

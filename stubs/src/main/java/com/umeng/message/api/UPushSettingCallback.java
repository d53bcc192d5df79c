// Stand-in for the Umeng push setting callback (com.umeng.message.api.UPushSettingCallback).
package com.umeng.message.api;

public interface UPushSettingCallback {
    void onSuccess();

    void onFailure(String errCode, String errDesc);
}

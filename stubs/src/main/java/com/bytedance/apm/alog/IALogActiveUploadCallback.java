// Stand-in for the APM log upload callback (com.bytedance.apm.alog.IALogActiveUploadCallback).
package com.bytedance.apm.alog;

import org.json.JSONObject;

public interface IALogActiveUploadCallback {
    void onCallback(boolean success, JSONObject result);
}

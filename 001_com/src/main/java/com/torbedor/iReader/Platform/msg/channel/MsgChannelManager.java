/*
 * Fetches the global switch configuration over HTTP and stores it in shared preferences. `init`
 * sends a GET request and handles the reply through a listener. On event 5 it parses the JSON, and
 * the first body entry with task 8 and non-empty data is passed through `handleSwitchConfig` to
 * `applySwitchConfig`. That method saves the cartoon switch, the disable window and a background
 * image URL, pre-downloads the image, updates the disable activity and posts app messages.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.HttpEventListener;

public class MsgChannelManager {

    public static void init() {
        CacheHttpClient ch = new CacheHttpClient();
        ch.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel s, int event, Object obj) {
                // Event 0 takes the else branch and reapplies the disable-activity state without
                // new config. Every event other than 0 and 5 is ignored.
                if (event != 0) {
                    if (event == 5) {
                        try {
                            JSONObject json = new JSONObject(obj.toString());
                            int code = json.optInt("code");
                            if (code == 0) {
                                JSONArray array = json.optJSONArray("body");
                                int leng = (array == null) ? 0 : array.length();
                                for (int i = 0; i < leng; i++) {
                                    JSONObject obj1 = array.optJSONObject(i);
                                    // Only the first entry with task 8 and non-empty data is
                                    // applied, because the return ends the loop. A non-zero code
                                    // or a missing body applies nothing.
                                    if (obj1 != null && obj1.optInt("task") == 8
                                            && !TextUtils.isEmpty(obj1.optString("data"))) {
                                        handleSwitchConfig(new JSONObject(obj1.optString("data")));
                                        return;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // Any parse failure is logged and swallowed, so the stored preferences
                            // keep their previous values.
                            LOG.e(e);
                        }
                    }
                } else {
                    Util.startOrCloseDisableAct(Util.inAppDisableTime());
                }
            }
        });
        ch.get2(URL.appendURLParam(URL.URL_GLOBAL_SWITCH));
    }

    public static void handleSwitchConfig(JSONObject json) {
        applySwitchConfig(json);
    }

    private static void applySwitchConfig(JSONObject json) {
        // A missing key defaults to 1, so the switch turns on. For example, a value of 0 gives
        // false.
        int cartoon_config = json.optInt("cartoon_config", 1);
        boolean cartoon_on = cartoon_config == 1;
        boolean oldConfig = SPHelper.getInstance().getBoolean("key_danmu_switch", false);
        SPHelper.getInstance().setBoolean("key_danmu_switch", cartoon_on);
        // Message 920035 is posted only when the stored value changes. The stored default is
        // false, so the first config with value 1 posts it.
        if (oldConfig != cartoon_on) {
            APP.sendEmptyMessage(920035);
        }
        // Missing keys yield empty strings, and these overwrite whatever window and URL were
        // stored before.
        String disable_start_time = json.optString("disable_start_time", "");
        String disable_end_time = json.optString("disable_end_time", "");
        String pic_url = json.optString("pic_url", "");
        SPHelper.getInstance().setString("key_disable_start", disable_start_time);
        SPHelper.getInstance().setString("key_disable_end", disable_end_time);
        SPHelper.getInstance().setString("key_disable_bgurl", pic_url);
        if (!TextUtils.isEmpty(pic_url)) {
            // The download is posted to the application rather than run inline. The file is named
            // by the URL's hashCode inside the image save directory.
            IreaderApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // 预下载背景图
                    int hashCode = pic_url.hashCode();
                    PluginRely.volleyGetWh(null, pic_url, PATH.getImageSaveDir() + hashCode);
                }
            });
        }
        // This runs after the new window and URL have been written.
        Util.startOrCloseDisableAct(Util.inAppDisableTime());
        LOG.e("onSwitchFetchSuccess startTime:" + disable_start_time + " endTime:" + disable_end_time);
        // Unlike 920035, message 920036 is sent on every apply, whether or not anything changed.
        APP.sendEmptyMessage(920036);
    }

}

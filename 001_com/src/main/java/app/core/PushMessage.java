package app.core;

import com.torbedor.iReader.thirdplatform.push.PushPopupInfo;

import org.json.JSONObject;

/**
 * A received push as parsed by PushHelper.parsePushMessage.
 */
public class PushMessage {
    public String id;
    public String title;
    public String content;
    public String url;
    public String actionType;
    public String time;
    public int show;
    public String data;
    /** Where the push came from (the platform's extra). */
    public String extra;
    /** 0 any network, 1 shown on Wi-Fi only, 2 not shown on Wi-Fi (see PushManager.showPushNotification). */
    public int netLimit;
    public String imageUrl;
    public PushPopupInfo popup;

    /** Reads the notification style (its type and the "style" object) into popup; the picture is the first item's. */
    public void applyStyle(String type, JSONObject styleData) {
        popup = new PushPopupInfo();
        popup.parseFromJson(type, styleData);
        if (popup.items != null && !popup.items.isEmpty()) {
            imageUrl = popup.items.get(0).imageUrl;
        }
    }
}

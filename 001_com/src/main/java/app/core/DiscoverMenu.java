/*
 * Builds the list of menu entries either from a fixed built-in set or from a server JSON response.
 * The no-arg constructor fills six entries with titles, drawable icons and URLs. The string
 * constructor checks the response code, then maps each element of body to an entry whose icon is a
 * remote string and whose focus settings are filled by parseFocus.
 */
package app.core;

import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverMenu {
    public List<FocusStyleConfig> items = new ArrayList<>();
    public DiscoverMenu(){
        FocusStyleConfig ypItem = new FocusStyleConfig();
        ypItem.title = "圈子";
        ypItem.iconRes = R.drawable.discover_icon_circle;
        ypItem.url = UrlConstants.CIRCLE_URL;
        items.add(ypItem);

        ypItem = new FocusStyleConfig();
        ypItem.title = "今日免费";
        ypItem.iconRes = R.drawable.discover_icon_free_today;
        ypItem.url = UrlConstants.FREE_CHANNEL_URL;
        items.add(ypItem);

        ypItem = new FocusStyleConfig();
        ypItem.title = "签到";
        ypItem.iconRes = R.drawable.discover_icon_sign;
        ypItem.url = UrlConstants.SIGN_URL;
        items.add(ypItem);

        ypItem = new FocusStyleConfig();
        ypItem.title = "任务";
        ypItem.iconRes = R.drawable.discover_icon_mission;
        ypItem.url = UrlConstants.TASK_URL;
        items.add(ypItem);

        ypItem = new FocusStyleConfig();
        ypItem.title = "活动";
        ypItem.iconRes = R.drawable.discover_activity_task;
        ypItem.url = UrlConstants.ACTIVITY_CHANNEL_URL;
        items.add(ypItem);

        ypItem = new FocusStyleConfig();
        ypItem.title = "iReader阅读器";
        ypItem.iconRes = R.drawable.discover_icon_e_paper_book;
        ypItem.url = "https://shop.example/shop/detail?productId=92974&id=92974";
        items.add(ypItem);
    }

    /**
     * Copies the focus object's id, visibility, paper and style into the entry's nested style, so
     * item.style must already exist; absent keys become 0, false or empty strings through the opt
     * getters.
     */
    private void parseFocus(FocusStyleConfig item, JSONObject object){
        item.style.id = object.optInt("id");
        item.style.isShow = object.optBoolean("isShow");
        item.style.paper = object.optString("paper");
        item.style.style = object.optString("style");
    }

    public DiscoverMenu(String str) throws JSONException, JSONCodeException {
        JSONObject object = new JSONObject(str);


        // A missing code or msg key throws JSONException, and a nonzero code aborts with
        // JSONCodeException before any entry is added.
        int respCode = object.getInt("code");
        if (respCode != 0) {
            String msg = object.getString("msg");
            throw new JSONCodeException(respCode, msg);
        }

        JSONArray array = object.getJSONArray("body");
        for(int i = 0; i < array.length(); i++){
            JSONObject item = array.getJSONObject(i);
            FocusStyleConfig ypItem = new FocusStyleConfig();
            ypItem.id = item.optInt("id");
            ypItem.title = item.optString("title");
            ypItem.url = item.optString("url");
            ypItem.icon = item.optString("icon");

            // getJSONObject makes focus mandatory: one element without it fails the whole
            // constructor with JSONException, while id, title, url and icon fall back to defaults
            // when absent.
            JSONObject focus = item.getJSONObject("focus");
            parseFocus(ypItem, focus);

            items.add(ypItem);
        }
    }
}

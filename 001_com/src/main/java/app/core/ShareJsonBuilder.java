package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

/** The shareWeb json of a plugin's share. */
public class ShareJsonBuilder {

    /**
     * The shareWeb json with its share type, the attract (type, pos) and, when exp is json text, its attr. The
     * arguments come in the order the readers' share calls give them: share type first, the cover last but one.
     */
    public static JSONObject build(String shareType, String title, String content, String summary, String url,
                                   String picUrl, String attractType, String attractPos, String exp) {
        JSONObject json = BookDetailNavigator.buildShareJson(title, content, url, picUrl);
        try {
            json.put("summary", summary);
            json.put("shareType", shareType);
            JSONObject attract = new JSONObject();
            attract.put("type", attractType);
            attract.put("pos", attractPos);
            json.put("attract", attract);
            if (!TextUtils.isEmpty(exp) && exp.trim().startsWith("{")) {
                json.put("attr", new JSONObject(exp));
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
        return json;
    }
}

package app.core;

import android.text.TextUtils;

import com.torbedor.ad.util.AdUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * The picture of an ad item: its address, file type (0 jpeg, 1 gif, else zip; see AdUtil.getAdResPath) and size.
 */
public class PhotoInfo {
    public static final String KEY_URL = "url";
    public static final String KEY_TYPE = "type";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    public String url;
    public int type;
    public int width;
    public int height;

    /** Null when the json is null or names no picture. */
    public static PhotoInfo parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        PhotoInfo photo = new PhotoInfo();
        photo.url = json.optString(KEY_URL);
        photo.type = json.optInt(KEY_TYPE);
        photo.width = json.optInt(KEY_WIDTH);
        photo.height = json.optInt(KEY_HEIGHT);
        return photo.isValid() ? photo : null;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(url);
    }

    /** The picture has been downloaded. */
    public boolean isReady() {
        String path = AdUtil.getAdResPath(url, type);
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}

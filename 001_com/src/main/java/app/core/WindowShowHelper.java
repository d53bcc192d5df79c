/*
 * Static helpers for cached window data: picking the entry with the smallest id from a JSON array,
 * removing entries by id from the cache under key "10", deleting cached files, and checking
 * whether a window was already shown today by comparing a stored value with the current date.
 * buildQueryParams builds a parameter fragment for appending to a request.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.msg.channel.TaskFileCache;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowShowHelper {

    public static final int TYPE_THREE = 3;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_ONE = 1;

    /** 用来store当前窗口显示的时间，存到配置文件中 */
    public static final String WINDOW_SHOWED_TIME_KEY = "window_showed_time";


    public WindowShowHelper() {
    }

    /**
     * 返回数组中id最小的那个
     */
    public static JSONObject getMinIdJson(String json) {
        if ("null".equalsIgnoreCase(json) || TextUtils.isEmpty(json)) return null;

        JSONObject jsonObject = null;
        try {
            JSONArray jsonArray = new JSONArray(json);

            if (jsonArray.length() == 0) {
                return null;
            }
            List<Integer> ids = new ArrayList<>();
            int minId = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                int id = obj.optInt("id");
                ids.add(id);
                // The -1 start means no minimum yet, and an object without an id counts as 0 via
                // optInt. Example: ids 5, 2, 2 give minId 2, and indexOf picks the first 2, at
                // index 1. A real id of -1 is passed over, because the next id replaces it.
                if (minId == -1 || id < minId) {
                    minId = id;
                }
            }
            int minIndex = ids.indexOf(minId);
            jsonObject = (JSONObject) jsonArray.get(minIndex);

        } catch (Exception e) {
            LOG.e(e);
        }
        return jsonObject;
    }

    /**
     * 缓存中移除指定id的item
     *
     * @param id 指定移除item的id
     */
    public static void removeItemById(int id) {

        // The cache under key "10" must hold an object whose data field is a JSON array string.
        String cacheString = TaskFileCache.getInstance().readCompressed("10");
        if ("null".equalsIgnoreCase(cacheString) || TextUtils.isEmpty(cacheString)) return;
        try {
            //遍历获取所有的id，保存新的数据
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject(cacheString);
            String data = object.optString("data");
            // A missing data field gives an empty string, which JSONArray rejects, so the
            // JSONException path leaves the cache as it was.
            JSONArray dataArray = new JSONArray(data);
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = (JSONObject) dataArray.get(i);
                int objId = obj.optInt("id");
                // Every entry with the given id is dropped, not only the first.
                if (id != objId) {
                    jsonArray.put(obj);
                }
            }
            // Writes back the filtered array itself, not the wrapping object it was read from.
            TaskFileCache.getInstance().updateData("10",
                    jsonArray.toString());
        } catch (JSONException e) {
            LOG.e(e);
        }

    }

    /**
     * 当前窗口是否有显示过
     *
     * @return 当天没有显示返回true
     */
    public static boolean isWindowNotShownToday() {
        String time = SPHelperTemp.getInstance().getString(WINDOW_SHOWED_TIME_KEY, "");
        if (TextUtils.isEmpty(time)) {
            return true;
        } else {
            // Comparing the int date with an Integer unboxes it, so values are compared; a
            // non-numeric stored string throws NumberFormatException.
            return Util.getCurrDate() != Integer.valueOf(time);
        }
    }

    /** The book city window may open: it has not been shown today. */
    public static boolean canShow() {
        return isWindowNotShownToday();
    }

    /** Drops the cached window list stored under the key. */
    public static void removeByKey(String key) {
        TaskFileCache.getInstance().deleteFile(key);
    }

    public static void doNothing(String imgUrl, int errorId) {
    }

    /**
     * 删除缓存在本地的窗口文件
     */
    public static boolean deleteCachedFile(String path) {
        // An already absent file counts as success; otherwise the result of File.delete is
        // returned.
        String compressPath = TaskFileCache.getInstance().getFilePath(path);
        File file = new File(compressPath);
        if (!file.exists()) {
            return true;
        } else {
            return file.delete();
        }
    }

    public static String buildQueryParams() {

        // Starts with & so it can follow existing parameters; the user name is inserted as is.
        String string = "&p3=" + Device.APP_UPDATE_VERSION
                + "&p4=501603"
                + "&p5=" + DeviceInfor.getLCDType() +
                "&p21=" + DeviceInfor.getNetType(APP.getAppContext())
                + "&usr=" + Account.getInstance().getUserName();
        return string;
    }
}

/*
 * Converts channel navigation data between JSON and Channel objects, and sends the HTTP requests
 * that fetch and save a user's channel navigation. parseChannelList builds Channel lists from a
 * JSON array through parseChannel, and serializeChannels writes the same keys back, so the two
 * round-trip; a source value of 2 adds sortIndex in both directions. parseNavResponse turns a
 * fetch response into a ChannelConfig whose myChannel string saveUserChannelNav later re-parses,
 * posting only the channel ids with a timestamp. The network methods are instance methods reached
 * through the holder singleton, and each call creates its own CacheHttpClient that reports to the
 * caller's listener.
 */
package com.torbedor.iReader.bookLibrary.net;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ChannelConfig;
import app.core.HttpEventListener;

/**
 * 图书馆网络请求管理类
 */
public class ChannelNetManager {

    /**
     * Form parameter names posted by saveUserChannelNav.
     */
    public class NavKeys {
        public static final String KEY_TIMESTAMP = "timestamp";
        public static final String KEY_CHANNEL_LIST = "channel_list";
    }



    /**
     * 解析频道信息
     *
     * @param bean   频道的json对象
     * @param source 为2时解析sortIndex
     */
    public static Channel parseChannel(JSONObject bean, int source) {
        // Missing keys take the opt defaults: empty string for text, false for booleans and 0 for
        // preferenceKey; sortIndex alone defaults to -1 and is read only when source is 2,
        // otherwise it keeps Channel's own default.
        Channel channel = new Channel();
        channel.id = bean.optString("id");
        channel.name = bean.optString("name");
        channel.url = bean.optString("url");
        channel.isEditable = bean.optBoolean("isEdit");
        channel.showNewIcon = bean.optBoolean("showNewIcon", false);
        if (source == 2) {
            channel.sortIndex = bean.optInt("sortIndex", -1);
        }
        channel.preference = bean.optInt("preferenceKey");
        channel.isNative = bean.optBoolean("isNative");

        return channel;
    }

    /**
     * Expects a fastjson object carrying an ids list (ChannelConfig.ChannelIds), not a bare array;
     * empty input, "[]", a parse failure or a missing ids field all give an empty list, never
     * null.
     */
    public static ArrayList<String> parseStringList(String json) {
        ArrayList<String> list = new ArrayList<String>();
        if (TextUtils.isEmpty(json) || "[]".equals(json)) {
            return list;
        }

        ChannelConfig.ChannelIds bean = null;
        try {
            // Any Throwable from parsing is logged and swallowed, so malformed input falls through
            // to the empty-list return below.
            bean = JSON.parseObject(json, ChannelConfig.ChannelIds.class);
        } catch (Throwable e) {
            LOG.e(e);
            LOG.I("fetch_url", e.toString());
        }
        if (bean == null || bean.ids == null) {
            return list;
        }
        for (int i = 0; i < bean.ids.size(); i++) {
            list.add(bean.ids.get(i));
        }
        return list;
    }

    /**
     * @param json 频道列表的json字符串
     */
    public static ArrayList<Channel> parseChannelList(String json, int source) {

        ArrayList<Channel> list = new ArrayList<Channel>();
        try {
            // A null or empty string gives an empty list; a string that is not a JSON array throws
            // at construction and is caught below, also returning an empty list.
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); ++i) {
                    Channel channel = parseChannel(array.optJSONObject(i), source);
                    // Channels whose id is ch_readClub or 2X2X are dropped from every list parsed
                    // here.
                    if (channel == null || "ch_readClub".equals(channel.id) || "2X2X".equals(channel.id)) {
                        continue;
                    }
                    list.add(channel);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Holder idiom: INSTANCE is created when SingletonHolder is first loaded, and class
     * initialization makes that creation happen once even across threads.
     */
    public static ChannelNetManager getInstance() {
        return SingletonHolder.get();
    }

    public static class SingletonHolder {
        private static final ChannelNetManager INSTANCE = new ChannelNetManager();

        private SingletonHolder() {
        }

        public static ChannelNetManager get() {
            return INSTANCE;
        }
    }

    private ChannelNetManager() {
    }


    // 构造ID fragment
    public static String buildNavListString(ArrayList<String> ids) {
        // Produces text of the form navList: {\nchannel_ids: ["a","b"]}; for ids [a, b] the comma
        // is added after a only, because the check against cout - 1 skips the last entry, and null
        // or empty ids give channel_ids: [].
        StringBuilder builder = new StringBuilder();

        builder.append("navList: {\n");
        builder.append("channel_ids: [");
        int cout = ids == null ? 0 : ids.size();
        for (int i = 0; i < cout; ++i) {
            builder.append("\"").append(ids.get(i)).append("\"");
            if (i != cout - 1) {
                builder.append(",");
            }
        }
        builder.append("]}");
        return builder.toString();
    }

    /**
     * Writes the same keys parseChannel reads, so serializing and parsing with the same source
     * keeps each field; sortIndex is written only when source is 2, and a null list gives "[]".
     */
    public static String serializeChannels(ArrayList<Channel> list, int source) {
        JSONArray array = new JSONArray();
        try {
            int cout = list == null ? 0 : list.size();
            for (int i = 0; i < cout; ++i) {
                JSONObject object = new JSONObject();
                Channel c = (Channel) list.get(i);
                object.put("id", c.id);
                object.put("isEdit", c.isEditable);
                object.put("showNewIcon", c.showNewIcon);
                object.put("url", c.url);
                object.put("name", c.name);
                if (source == 2) {
                    object.put("sortIndex", c.sortIndex);
                }
                object.put("preferenceKey", c.preference);
                object.put("isNative", c.isNative);
                array.put(object);
            }
        } catch (JSONException e) {
            // A failed put ends the loop early; channels already added are still returned in the
            // string.
            LOG.e(e);
        }
        return array.toString();
    }

    /**
     * Returns null unless the top-level code is 0, with a missing code counted as -1; most fields
     * come from body, but iconUrl is read from the top-level navList key.
     */
    public ChannelConfig parseNavResponse(String json) {
        ChannelConfig channelConfig = null;
        try {
            JSONObject navListObj = new JSONObject(json);
            int code = navListObj.optInt("code", -1);
            if (code == 0) {
                channelConfig = new ChannelConfig();
                JSONObject body = navListObj.optJSONObject("body");
                channelConfig.myChannel = body.optString("myChannel");
                channelConfig.moreChannel = body.optString("moreChannel");

                channelConfig.title = body.optString("activity");
                channelConfig.subtitle = body.optString("preferenceKey");
                // This value is what saveUserChannelNav later posts as the timestamp parameter.
                channelConfig.startTime = body.optLong("timestamp");
                channelConfig.endTime = body.optLong("time");
                channelConfig.updateTime = body.optLong("lastSupportVersion");
                channelConfig.iconUrl = navListObj.optString("navList");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return channelConfig;
    }

    /**
     * 获取 Nav 数据
     */
    public void fetchChannelNav(HttpEventListener listener, String timestamp) {
        CacheHttpClient netClient = new CacheHttpClient();
        netClient.setOnHttpEventListener(listener);
        String urlApp = URL.URL_CHANNEL_NAV;
        urlApp = URL.appendURLParam(urlApp);
        String urlStr = urlApp;
        // The timestamp is appended verbatim after the common URL parameters, so any separator or
        // key name must already be part of the string the caller passes.
        if (!TextUtils.isEmpty(timestamp)) {
            urlStr += timestamp;
        }
        // The response is delivered to the listener set above, not returned from this method.
        netClient.get2(urlStr);
        LOG.I("channel", "fetch_url " + urlStr);
    }

    /**
     * 保存频道 Nav 数据
     */
    public void saveUserChannelNav(ChannelConfig config, HttpEventListener listener) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // Only ids from myChannel are sent, parsed with source 0 so sortIndex is ignored; a null
        // config posts an empty array "[]" together with the current time as the timestamp.
        ArrayList<Channel> channelList = config == null ? null : parseChannelList(config.myChannel, 0);
        int coutOfChannel = channelList == null ? 0 : channelList.size();
        JSONArray channelListArray = new JSONArray();
        for (int i = 0; i < coutOfChannel; ++i) {
            channelListArray.put(channelList.get(i).id);
        }

        params.put(NavKeys.KEY_CHANNEL_LIST, channelListArray.toString());

        LOG.I("postChannelList", "idList:  " + channelListArray.toString());
        params.put(NavKeys.KEY_TIMESTAMP,
                String.valueOf(config == null ? System.currentTimeMillis() : config.startTime));

        CacheHttpClient netClient = new CacheHttpClient();
        netClient.setOnHttpEventListener(listener);
        try {
            // The parameters are joined in sorted order by Util.getSortedParamStr, encoded as
            // UTF-8 and posted as the raw request body.
            netClient.postBytes(URL.appendURLParam(URL.URL_SAVE_USER_CHANNEL_NAV),
                    Util.getSortedParamStr(params).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

}

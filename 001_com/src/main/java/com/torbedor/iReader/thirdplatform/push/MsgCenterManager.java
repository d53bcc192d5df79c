package com.torbedor.iReader.thirdplatform.push;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgCenterManager {

    public static final String DEFAULT_MSG_TYPES = "remind,common";

    private static final String MSG_NUM_PREFIX = "MsgCenter_MsgNum";
    private static final String MSG_NUM_TIME_PREFIX = "MsgCenter_MsgNumTime";
    private static MsgCenterManager instance = new MsgCenterManager();

    private MsgCenterManager() {

    }


    public static MsgCenterManager getInstance() {
        return instance;
    }

    /**
     * 通知消息中心更新
     */
    public void notifyMsgCenterUpdate() {
        APP.sendMessage(910031, null);
    }

    /**
     * 推送消息
     *
     * @param msgInfo
     */
    public void onPushMessage(String msgInfo) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(msgInfo);
            String title = jsonObject.optString("desc");
            int msgNum = jsonObject.optInt("num");
            int jumpType = jsonObject.optInt("source_type");
            JSONObject sourceObj = jsonObject.getJSONObject("source");
            if (jumpType == 0) {
                APP.sendMessage(910031, null);
            } else if (jumpType == 1) {
                requestNewMsgNum();
            }

        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    public void requestNewMsgNum() {
        requestGroupMsg(URL.URL_GET_MSG_NUM_NEW + "?ca=ClientApi_Message.HasNew",
                DEFAULT_MSG_TYPES);
    }

    /**
     * 是否有未读消息
     *
     * @return
     */
    public synchronized boolean hasUnreadMsg() {
        return PluginRely.isLoginSuccess() && getMsgNum() > 0;
    }

    /**
     * 获取分组未读消息数
     *
     * @param url
     * @param msgTypes
     */
    public void requestGroupMsg(String url, final String msgTypes) {
        if (PluginRely.isLoginSuccess()) {
            String timeStamp = getLastClearTimeStamp();
            String hasGroupMsgUrl = URL.URL_GET_HAS_GROUP_MSG + "&timestamp=" + timeStamp;
            final String completeUrl = PluginRely
                    .appendURLParam(hasGroupMsgUrl);
            PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int iEventId, Object objResult, Object... objExtData) {

                    if (iEventId == 5) {
                        try {
                            JSONObject jsonObject = new JSONObject(String.valueOf(objResult));
                            if (jsonObject.optInt("code") == 0) {
                                int unReadGroup = jsonObject.optJSONObject("body").optInt("unReadGroup", 0);
                                MineRely.saveMsgNum(unReadGroup);
                                MsgCenterManager.this.notifyMsgCenterUpdate();
                            }
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                    }
                }
            };
            PluginRely.getUrlString(CacheHttpClient.CacheStrategy.NET_ONLY.getRequstType(), completeUrl, listener, null);
        }
    }

    /**
     * 置清空时间
     *
     * @param time
     */
    public synchronized void setLastClearTimeStamp(String time) {
        String id = MSG_NUM_PREFIX + PluginRely.getUserName() + "_LastClearTime";
        SPHelperTemp.getInstance().setString(id, TextUtils.isEmpty(time) ? "-1" : time);
    }

    /**
     * 置读取消息的时间
     *
     * @param time
     */
    public synchronized void setMsgTime(long time) {
        String key = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(key)) {
            SPHelperTemp.getInstance().setLong(MSG_NUM_TIME_PREFIX + key, time);
        }
    }

    public synchronized void setMsgTimeForType(long time, String msgType) {
        String key = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(key)) {
            SPHelperTemp.getInstance().setLong(MSG_NUM_TIME_PREFIX + key + "_" + msgType, time);
        }
    }

    public synchronized String getLastClearTimeStamp() {
        String id = MSG_NUM_PREFIX + PluginRely.getUserName() + "_LastClearTime";
        return SPHelperTemp.getInstance().getString(id, "-1");
    }

    public synchronized int getMsgNum() {
        String key = SPHelper.getInstance().getString("UserName", "");
        return !TextUtils.isEmpty(key) ? SPHelperTemp.getInstance().getInt(MSG_NUM_PREFIX + key, 0) : 0;
    }

    public synchronized void setMsgNum(int count) {
        String id = Account.getInstance().getUserName();
        SPHelperTemp.getInstance().setInt(MSG_NUM_PREFIX + id, count);
    }

    public synchronized void setMsgNumForType(int count, String msgType) {
        String id = Account.getInstance().getUserName();
        SPHelperTemp.getInstance().setInt(MSG_NUM_PREFIX + id + "_" + msgType, count);
    }

    public synchronized int getMsgNumForType(String msgType) {
        String key = SPHelper.getInstance().getString("UserName", "");
        return !TextUtils.isEmpty(key) ? SPHelperTemp.getInstance().getInt(MSG_NUM_PREFIX + key + "_" + msgType, 0) : 0;
    }

    public synchronized long getMsgTimeForType(String msgType) {
        String key = SPHelper.getInstance().getString("UserName", "");
        return !TextUtils.isEmpty(key) ? SPHelperTemp.getInstance().getLong(MSG_NUM_TIME_PREFIX + key + "_" + msgType, 0L) : 0L;
    }
}

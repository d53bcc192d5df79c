/*
 * Static helpers for incoming push messages and the push client identity. handlePushMessage runs
 * parsePushMessage, which can Base64-decode and DES-decrypt a JSON payload into a PushMessage,
 * then routes the message by its action code to PushManager or to temporary preferences.
 * checkDailyLimit and isPushTimeAllowed answer how often and when pushes may surface; the daily
 * counter is kept in SPHelperTemp. The client id is stored twice, in SPHelper and in a file under
 * the backup directory, and saveYunbaCid, getYunbaCid and clearYunbaCid keep the two in step.
 * Subscribe and unsubscribe lists round-trip as JSON strings in SPHelper.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送相关助手类
 */
public class PushHelper {
    public static final    String PUSH_CID_KEY                    = "PUSH_CID_KEY";
    public static final    String PUSH_P2                     = "PUSH_P2";
    public static final    String PUSH_P3                     = "PUSH_P3";
    public static final    String PUSH_SILENT_TIME                           = "PUSH_SILENT_TIME";
    public static final    String PUSH_TIME_REQ                        = "PUSH_TIME_REQ";
    public static final    String PUSH_REFRESH_PULL                     = "push_refresh_pull";
    public static final    String REFRESH                            = "refresh";
    public static final    String PUSH_NUM_MAX_DAY                       = "push_num_max_day";
    /**
     * Daily cap read by checkDailyLimit: with 8, the first through eighth calls on one day return
     * true and the ninth returns false.
     */
    public static final    int    MAX_PUSH_NUM_PER_DAY                             = 8;
    /**
     * Action codes compared as strings against PushMessage.actionType in handlePushMessage; 7 and
     * 8 are matched through these constants, while codes 2 and 9 appear there as literals.
     */
    public static final    int    ACTION_UPGRADE                         = 1;
    public static final    int    ACTION_UPDATE                         = 3;
    public static final    int    ACTION_REFRESH_PULL                          = 7;
    public static final    int    ACTION_TASK                          = 8;
    public static final    String PUSH_YUNBA_CID_KEY                      = "PUSH_YUNBA_CID_KEY";
    public static final    String PUSH_YUNBA_USER_KEY                     = "PUSH_YUNBA_USER_KEY";
    public static final    String PUSH_YUNBA_P2                      = "PUSH_YUNBA_P2";
    public static final    String PUSH_YUNBA_P3                      = "PUSH_YUNBA_P3";
    public static final    String PUSH_USER_KEY                    = "PUSH_USER_KEY";
    public static final    String YUNBA_CID                           = "yunba_cid";
    public static final    String ACTION_YUNBA_GET_CID                   = "io.yunba.android.GETCID";
    public static final    String ACTION_PUSH_REMOVE                = "com.torbedor.iReader.push.remove";
    public static final    int    DEFAULT_RESULT_CODE                        = -1000;
    public static final    String PUSH_BU_REMOVE_PF                   = "PUSH_BU_REMOVE_PF";
    public static final    String PUSH_BU_NUM_PF                        = "PUSH_BU_NUM_PF";
    public static final    int    PF_BIND                            = 1;
    public static final    String APP_NAME                               = "iReader";

    /**
     * Created on first use by formatTime and reused by every later call.
     */
    private static         SimpleDateFormat         timeFormat;

    /**
     * 处理推送消息值
     *
     * @param pushValue
     * @param pushextraObj
     */
    public static void handlePushMessage(String pushValue, String pushextraObj) {
        // Payloads here always go through decoding and decryption. A null result covers empty
        // input, bad Base64, failed decryption and malformed JSON alike, so the method just
        // returns.
        PushMessage message   = parsePushMessage(pushValue, pushextraObj, true);
        Context     applicatn = APP.getAppContext();
        if (null == message) {
            return;
        }
        try {
            // actionType is never null because parsePushMessage fills it with optString defaulting
            // to an empty string; an empty or unknown code falls through to showPushNotification.
            if (message.actionType.equals(String.valueOf(ACTION_REFRESH_PULL))) {
                // Action 7 shows nothing. It only stores the message's data string, which
                // parsePushMessage sets only when the payload carried a data object.
                SPHelperTemp.getInstance().setString(PUSH_REFRESH_PULL, message.data);
            } else if (message.actionType.equals("2")) {
                PushManager.getInstance().handleCommandPush(applicatn, message);
            } else if (message.actionType.equals(String.valueOf(ACTION_TASK))) {
                PushManager.getInstance().dispatchPushAction(applicatn, message);
            } else if (message.actionType.equals("9")) {
                PushManager.getInstance().handleMonitorPush(applicatn, message);
            } else {
                PushManager.getInstance().showPushNotification(applicatn, message);
            }
        } catch (Exception e) {
            // Exceptions from any PushManager handler are logged and swallowed, so they do not
            // reach the caller.
            LOG.e(e);
        }
    }

    /**
     * 是否超过每天推送数量
     *
     * @return
     */
    public static boolean checkDailyLimit() {
        // Returns true when another push may be shown and counts that push in the same call, so
        // two calls use up two slots. The counter is stored as "date-count": on day D, "D-3"
        // becomes "D-4" and returns true, "D-8" returns false and stays unchanged, and any other
        // stored date resets to "today-1".
        try {
            String dailyNum = SPHelperTemp.getInstance().getString(PUSH_NUM_MAX_DAY, "");
            int    nowDate  = Util.getCurrDate();
            // No record yet, or one cleared by resetPushStatus: this push is the first of the day.
            if (TextUtils.isEmpty(dailyNum)) {
                String valueToSave = nowDate + "-" + "1";
                SPHelperTemp.getInstance().setString(PUSH_NUM_MAX_DAY, valueToSave);
                return true;
            } else {
                String[] array = dailyNum.split("-");
                int      date  = Integer.valueOf(array[0]);
                int      num   = Integer.valueOf(array[1]);
                if (nowDate == date) {
                    if (num < MAX_PUSH_NUM_PER_DAY) {
                        String valueToSave = nowDate + "-" + String.valueOf(++num);
                        SPHelperTemp.getInstance().setString(PUSH_NUM_MAX_DAY, valueToSave);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    String valueToSave = nowDate + "-" + "1";
                    SPHelperTemp.getInstance().setString(PUSH_NUM_MAX_DAY, valueToSave);
                    return true;
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        // A malformed stored value, such as one without a dash, throws above and ends here,
        // allowing the push without updating the counter.
        return true;
    }

    /**
     * 是否允许推送
     *
     * @return
     */
    public static boolean isPushEnabled() {
        // Reads only the push switch from the general config; no time or count condition is
        // checked here.
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
    }

    /**
     * 是否允许推送时间
     *
     * @return
     */
    public static boolean isPushTimeAllowed() {
        try {
            // Pushes are refused from 22:00 through 07:59 local time. For example, 21:59 allows,
            // 22:00 refuses, 07:59 refuses and 08:00 allows.
            int  hour       = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            boolean allowTime = true;
            if (hour >= 22 && hour <= 24) {
                allowTime = false;
            }

            if (hour >= 0 && hour < 8) {
                allowTime = false;
            }
            return allowTime;
        } catch (Exception e) {
            LOG.e(e);
        }
        return true;
    }

    /**
     * 创建带有订阅信息的值
     *
     * @return
     */
    public static SubscribeInfo createSubscribeInfo(String key) {
        SubscribeInfo subscribeInfo = null;
        // Keys t1 to t6 each map to one value. t1 and t2 get fixed strings, t3 and t4 get the
        // device channel and app update version, t5 gets the account user name and t6 gets
        // getYunbaAppkey. Any other key yields null, and t6 carries null when the manifest entry
        // is missing.
        if ("t1".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = "ireader";
        } else if ("t2".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = "android";
        } else if ("t3".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = Device.channel;
        } else if ("t4".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = Device.APP_UPDATE_VERSION;
        } else if ("t5".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = Account.getInstance().getUserName();
        } else if ("t6".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = getYunbaAppkey();
        }

        return subscribeInfo;
    }

    /**
     * 解析推送信息值
     *
     * @param pushValue     推送字符串
     * @param pushextraObj  来源
     * @param needBase64Des
     * @return
     */
    public static PushMessage parsePushMessage(String pushValue, String pushextraObj, boolean needBase64Des) {
        PushMessage message = null;
        // Null and empty input both return null before any decoding.
        if (TextUtils.isEmpty(pushValue)) {
            return null;
        }

        try {
            JSONObject jsonObject;
            if (needBase64Des) {
                // The string is Base64-decoded, then decrypted with Util.desDecrypt and the fixed
                // key string; the bytes become text in the platform default charset before JSON
                // parsing.
                byte[] pushValueDecrypt = Util.desDecrypt(BASE64.decode(pushValue), "PUSH_DES_KEY");

                String decryptPushValue = new String(pushValueDecrypt);

                LOG.E("pushTest", "解密后数据:"+decryptPushValue);
                jsonObject = new JSONObject(decryptPushValue);
            }else{
                LOG.E("pushTest", "原始的数据:"+pushValue);
                jsonObject = new JSONObject(pushValue);
            }

            PushMessage parsed = new PushMessage();
            // Missing fields become empty strings, so these text fields on the result are never
            // null.
            parsed.id = jsonObject.optString("id", "");
            parsed.title = jsonObject.optString("title", "");
            parsed.content = jsonObject.optString("msg", "");
            parsed.url = jsonObject.optString("url", "");
            parsed.actionType = jsonObject.optString("action", "");
            parsed.time = jsonObject.optString("time", "");
            String orderType = jsonObject.optString("show", "3");
            String style = jsonObject.optString("type", "");
            if (TextUtils.isEmpty(style)) {

            }
            // show defaults to "3". A non-numeric value makes Integer.valueOf throw, and the catch
            // below turns that into a null result.
            parsed.show = Integer.valueOf(orderType);
            JSONObject styleData = jsonObject.optJSONObject("style");
            JSONObject pushData = jsonObject.optJSONObject("data");

            // The style name comes from the type key and its settings from the style object; when
            // absent, the name is empty and the settings are null.
            parsed.applyStyle(style, styleData);

            // data is filled only when the payload's data field is a JSON object; optJSONObject
            // ignores a string or array there.
            if (pushData != null) {
                parsed.data = pushData.toString();
            }

            if (pushextraObj != null) {
                parsed.extra = pushextraObj;
            }
            // message is assigned only after every step succeeds, so any exception above makes the
            // method return null.
            message = parsed;
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return message;
    }

    /**
     * 取url
     *
     * @param stringValue
     * @return
     */
    public static String getUrlFromJsonQuiet(String stringValue) {
        // Same lookup as getUrlFromJson, except that only JSONException is logged here. Empty,
        // non-JSON or url-less input returns an empty string.
        if (TextUtils.isEmpty(stringValue)) {
            return "";
        }
        String url = "";
        try {
            JSONObject jsonObject = new JSONObject(stringValue);
            url = jsonObject.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * get url from json
     *
     * @param stringValue
     * @return
     */
    public static String getUrlFromJson(String stringValue) {
        // Returns the url field or an empty string and logs every exception. For example,
        // {"url":"x"} gives "x" and {"id":1} gives "".
        if (TextUtils.isEmpty(stringValue)) {
            return "";
        }
        String url = "";
        try {
            JSONObject jsonObject = new JSONObject(stringValue);
            url = jsonObject.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return url;
    }

    /**
     * 是否成功
     *
     * @param jsonString
     * @return
     */
    public static boolean isSuccessStatus(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }
        boolean success = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // optString converts numbers, so both "status":"0" and "status":0 count as success;
            // any other value, a missing key or unparseable input gives false.
            String     status     = jsonObject.optString("status", "");
            if (TextUtils.isEmpty(status)) {
                return false;
            }
            if (status.equalsIgnoreCase("0")) {
                success = true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return success;
    }


    public static ArrayList<SubscribeInfo> getDefaultYunbaSubscribeInfo() {
        // Returns the same six keys createSubscribeInfo knows, t1 to t6 in that order, each with
        // an empty value.
        ArrayList<SubscribeInfo> subscribeInfos = new ArrayList<>();

        SubscribeInfo subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t1";
        subscribeInfo.value = "";
        subscribeInfos.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t2";
        subscribeInfo.value = "";
        subscribeInfos.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t3";
        subscribeInfo.value = "";
        subscribeInfos.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t4";
        subscribeInfo.value = "";
        subscribeInfos.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t5";
        subscribeInfo.value = "";
        subscribeInfos.add(subscribeInfo);


        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t6";
        subscribeInfo.value = "";
        subscribeInfos.add(subscribeInfo);
        return subscribeInfos;
    }

    public static String getYunbaAppkey() {
        String appkey = null;
        String      packageName = APP.getAppContext().getPackageName();
        ApplicationInfo appInfo = null;
        Bundle      metaData    = null;
        try {
            // Reads the app's own manifest meta-data. null comes back when the named entry is
            // absent, when metaData is null or when the lookup throws.
            appInfo = APP.getAppContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo != null) {
                metaData = appInfo.metaData;
                if (metaData != null) {
                    appkey = metaData.getString("UMENG_APPKEY");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return appkey;
    }

    public static String getYunbaCid() {
        String cidValue = "";
        // The client id is kept both in this file and in SPHelper; the file is read first.
        String savePath = PATH.getBackupDir() + ".yunba_device_id";

        File  file                    = new File(savePath);
        FileReader fileReader         = null;
        BufferedReader bufferedReader = null;
        if(file.exists()){
            try {
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);
                String tempLine = null;
                // Lines are joined without separators, so a file holding "ab" then "cd" yields
                // "abcd".
                while ((tempLine = bufferedReader.readLine()) != null) {
                    cidValue += tempLine;
                }
            } catch (FileNotFoundException e) {
                LOG.e(e);
            }catch (Exception e) {
                LOG.e(e);
            }finally{
                // Both readers are closed through FILE.close whether or not reading failed.
                FILE.close(fileReader);
                FILE.close(bufferedReader);
            }
        }

        // A missing or empty file falls back to the preference copy and rewrites the file from it.
        // writeCidFile ignores an empty value, so nothing is written when both copies are empty.
        if (TextUtils.isEmpty(cidValue)) {
            //文件中没有cid时从SharedPreferences读取并写入文件
            cidValue = SPHelper.getInstance().getString(PushHelper.PUSH_YUNBA_CID_KEY, "");
            writeCidFile(cidValue);
        }
        return cidValue;
    }

    public static ArrayList<SubscribeInfo> getYunbaSubscribeInfo() {
        // saveSubscribeInfo stores {"data":[{"key":...,"yunvalue":...}]} here. An empty string, a
        // missing or empty data array, or malformed JSON gives an empty list, and non-object
        // entries are skipped.
        String jsonStringValue =SPHelper.getInstance().getString("yunba_Subinfo", "");
        ArrayList<SubscribeInfo> result = new ArrayList<>();
        if(TextUtils.isEmpty(jsonStringValue))
            return result;
        try{
            JSONObject jsonDataObject = new JSONObject(jsonStringValue);
            JSONArray  jsonArray      = jsonDataObject.optJSONArray("data");
            if(jsonArray == null || jsonArray.length() == 0)
                return result;

            for(int index=0;index<jsonArray.length();index++){
                JSONObject jsonObject = jsonArray.optJSONObject(index);
                if(jsonObject != null){
                    SubscribeInfo  subscribeInfo = new SubscribeInfo();
                    subscribeInfo.key = jsonObject.optString("key", "");
                    subscribeInfo.value = jsonObject.optString("yunvalue", "");
                    result.add(subscribeInfo);
                }
            }

        }catch (JSONException e){
            LOG.e(e);
        }
        return result;
    }

    public static ArrayList<String> getYunbaUnSubscribeInfo() {
        // saveUnSubscribeInfo stores {"data":[{"value":...}]} here; entries without a non-empty
        // value are dropped, so the list holds only non-empty names.
        String jsonStringValue =SPHelper.getInstance().getString("yunba_unSubinfo", "");
        ArrayList<String> result = new ArrayList<String>();
        if(TextUtils.isEmpty(jsonStringValue))
            return result;
        try{
            JSONObject jsonDataObject = new JSONObject(jsonStringValue);
            JSONArray  jsonArray      = jsonDataObject.optJSONArray("data");

            if(jsonArray == null || jsonArray.length() == 0)
                return result;

            for(int index=0;index<jsonArray.length();index++){
                JSONObject jsonObject = jsonArray.optJSONObject(index);
                if(jsonObject != null){
                    String value = jsonObject.optString("value", "");
                    if(!TextUtils.isEmpty(value)){
                        result.add(value);
                    }
                }
            }

        }catch (JSONException e){
            LOG.e(e);
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTime(long timeStamp) {
        try {
            // Formats with the 24-hour pattern in the default time zone; for example, a timestamp
            // at half past two in the afternoon gives "14:30". Any exception yields an empty
            // string.
            if (timeFormat == null) {// 24格式
                timeFormat = new SimpleDateFormat("HH:mm");
            }
            return timeFormat.format(timeStamp);
        } catch (Exception e) {
            LOG.e(e);
        }
        return "";
    }

    public static void saveYunbaCid(String yunbaCid) {
        // Empty ids are ignored, so a stored id is never overwritten with a blank one; both copies
        // are written, and getYunbaCid finds the id in the file first.
        if (!TextUtils.isEmpty(yunbaCid)) {
            SPHelper.getInstance().setString(PushHelper.PUSH_YUNBA_CID_KEY, yunbaCid);
            writeCidFile(yunbaCid);
        }
    }

    private static void writeCidFile(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        String         savePath       = PATH.getBackupDir() + ".yunba_device_id";
        File           file           = new File(savePath);
        BufferedWriter bufferedWriter = null;
        try {
            // FileWriter without append replaces earlier content, so the file holds only the
            // latest id.
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(cid);
            bufferedWriter.flush();
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
    }

    public static String buildBindUrl(String account, String pushID, int isAdd) {
        // Parameters are appended as they are, with no URL encoding. For example, account "a1",
        // pushID "c9" and isAdd 1 give PUSH_CID_BIND_URL followed by "?aid=a1&cid=c9&pf=1".
        return URL.PUSH_CID_BIND_URL + "?aid" + "=" +
                account + "&" +
                "cid" + "=" +
                pushID + "&" +
                "pf" + "=" +
                isAdd;
    }

   public static void saveSubscribeInfo(ArrayList<SubscribeInfo> params){
       // A null or empty list returns without touching storage, so the previously saved list
       // remains.
       if(params == null  || params.size() == 0)
           return;

       JSONObject jsonDataObject = new JSONObject();
       JSONArray jsonArray = new JSONArray();
       int index = 0 ;
       try {
           for(SubscribeInfo subscribeInfo : params){
               JSONObject jsonObject = new JSONObject();
               // A null key or value makes JSONObject.put drop that field, and
               // getYunbaSubscribeInfo then reads it back as an empty string.
               jsonObject.put("key",   subscribeInfo.key);
               jsonObject.put("yunvalue",   subscribeInfo.value);
               // index always equals the array's current length here, so put(index, ...) appends
               // entries in list order.
               jsonArray.put(index, jsonObject);
               index++;
           }

           jsonDataObject.put("data", jsonArray);
       }catch (JSONException e){
           // On any failure nothing is written, leaving the stored list unchanged.
           jsonDataObject = null;
           LOG.e(e);
       }catch (Exception e){
           jsonDataObject = null;
           LOG.e(e);
       }

       if(jsonDataObject != null&&!TextUtils.isEmpty(jsonDataObject.toString())){
           SPHelper.getInstance().setString("yunba_Subinfo", jsonDataObject.toString());
       }
    }

    public static void saveUnSubscribeInfo (ArrayList<String> params){
        // Unlike saveSubscribeInfo, a null or empty list clears the stored value, so
        // getYunbaUnSubscribeInfo then returns an empty list.
        if(params == null  || params.size() == 0){
            SPHelper.getInstance().setString("yunba_unSubinfo","");
            return;
        }

        JSONObject jsonDataObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        int index = 0 ;
        try {
            for(String name : params){
                JSONObject jsonObject = new JSONObject();
                // A null name is dropped from its entry by JSONObject.put and then skipped when
                // the list is read back.
                jsonObject.put("value",   name);
                jsonArray.put(index, jsonObject);
                index++;
            }

            jsonDataObject.put("data", jsonArray);
        }catch (JSONException e){
            jsonDataObject = null;
            LOG.e(e);
        }catch (Exception e){
            jsonDataObject = null;
            LOG.e(e);
        }

        if(jsonDataObject != null){
            LOG.E("pushTest","jsonDataObject.toString():"+jsonDataObject.toString());
            SPHelper.getInstance().setString("yunba_unSubinfo", jsonDataObject.toString());
        }

    }

    /** A new account starts without the last one's book-update notice and daily push count. */
    public static void resetPushStatus() {
        SPHelperTemp.getInstance().setString(PUSH_BU_REMOVE_PF, "");
        SPHelperTemp.getInstance().setInt(PUSH_BU_NUM_PF, 0);
        SPHelperTemp.getInstance().setString(PUSH_NUM_MAX_DAY, "");
    }

    public static void clearYunbaCid(){
        // Removes both copies of the client id, so a following getYunbaCid finds neither and
        // returns an empty string.
        String savePath = PATH.getBackupDir() + ".yunba_device_id";
        File           file           = new File(savePath);

        if(file.exists())
            FILE.delete(savePath);

        SPHelper.getInstance().setString(PushHelper.PUSH_YUNBA_CID_KEY, "");
    }
}

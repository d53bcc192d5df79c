/*
 * Receives remote configuration through two ConfigCallback entry points and routes each payload by
 * numeric type id to a parser that writes settings into shared preferences or hands them to other
 * managers. onConfigUpdate and onConfigEvent both handle ids 6, 9, 21 and 23, and the event path
 * also covers update, slide, book-update, auto-download and empty configs. Global config (id 9)
 * fans out into preference flags, third-party platform choices, SMS login channels and the push
 * socket service; master config (id 6) is a list of entries dispatched by typeCode to crash-log,
 * data-point and other handlers. parseDnsConfig is public and static, and returns a table only for
 * signed content.
 */
package app.core;

import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.crashcollect.CrashCollectConst;
import com.torbedor.iReader.crashcollect.CrashLogUploader;
import com.torbedor.iReader.fileDownload.apk.AutoDownloadHelper;
import com.torbedor.iReader.read.chap.BookUpdateChecker;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.monitor.MonitorUploadManager;
import com.torbedor.net.HttpDnsResolver;
import com.torbedor.nocket.service.NocketService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteConfigHandler
        implements ConfigCallback {
    /**
     * Preference keys that applyGlobalConfig writes; the bookstore upload delay is stored in
     * milliseconds.
     */
    public static final String uploadBookstoreDelayKey =
            "uploadBookstoreDelay";

    public static final String checkRealNameKey = "checkRealName";
    public static final String forceLoginKey =
            "MSG_TASK_ID_THRIDPLATFORM_forceLogin";
    public static final String enterBookStoreKey =
            "enterBookStore";
    public static final String reducePluginsH5Key =
            "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";
    public static final String dictionarySwitchKey = "dictionarySwitch";
    public static final String localDataSwitchKey = "localDataSwitch";
    public static final String httpErrorSwitchKey = "httpErrorSwitch";
    public static final String bkshHeadRecommendSwitchKey =
            "bksh_head_recommend_switch";

    /**
     * Configures channel-error uploads: uploadSwitch "Y" enables them and any other or missing
     * value disables them. uploadTime is taken as minutes and turned into milliseconds (5 gives
     * 300000), uploadMaxSize as kilobytes turned into bytes (64 gives 65536); missing numbers
     * become 0.
     */
    private void applyMonitorConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        LOG.E("LOG", "OnConnectErr:" + config.toString());
        int sendInterval =
                config.optInt("uploadTime");
        int logSize =
                config.optInt("uploadMaxSize");
        String enable =
                config.optString("uploadSwitch");
        String url =
                config.optString("uploadUrl");
        if (!TextUtils.isEmpty(enable) && "Y".equals(enable)) {
            MonitorUploadManager.setEnableMonitorChannelErrUpload(true);
        } else {
            MonitorUploadManager.setEnableMonitorChannelErrUpload(false);
        }
        MonitorUploadManager.setMonitorChannelErrWaitTime(sendInterval * 60 * 1000);
        MonitorUploadManager.setMonitorChannelErrUploadUrl(url);
        MonitorUploadManager.setMonitorChannelErrUploadMaxSize(logSize * 1024);
    }

    private void applyStaticDataConfig(JSONObject config) {
    }

    /**
     * Missing networkType defaults to "-1" and the numbers to 0. messageSize is multiplied by 6
     * before reaching BEvent, so 10 becomes 60. Any exception is logged, not thrown.
     */
    private void applyDataPointsConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        try {
            String networkSet = config.optString(
                    "networkType", "-1");
            int needSaveSize = config.optInt(
                    "messageSize", 0);
            int reserveDays = config.optInt(
                    "reserveDays", 0);
            int sendSize = config.optInt(
                    "uploadTime", 0);
            long logsSendInterval = config.optLong(
                    "uploadLogInterval", 0L);

            BEvent.updateConfig(needSaveSize * 6, reserveDays,
                    sendSize, networkSet, logsSendInterval);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void applyTxtDataConfig(JSONObject config) {
    }

    /**
     * Tells whether networkType appears, ignoring case, as one whole item of the comma-separated
     * typeString, so "1,3" matches "3" but not "13". When StringUtil.isEmptyNull accepts
     * typeString the answer is false. The length-zero branch covers a list made only of commas,
     * which split turns into an empty array; the whole string is then compared instead.
     */
    private boolean validateNetworkType(String typeString,
                                        String networkType) {
        if (StringUtil.isEmptyNull(typeString)) {
            return false;
        }
        String[] netArr = typeString.split(",");
        int length = netArr == null ? 0 : netArr.length;
        if (length == 0) {
            if (typeString.equalsIgnoreCase(networkType)) {
                return true;
            }
        }
        for (int i = 0; i < length; i++) {
            if (netArr[i].equalsIgnoreCase(networkType)) {
                return true;
            }
        }
        return false;
    }

    public void applyReservedConfig(String jsonString) {
    }

    public void applyEmptyConfig(String config) {
    }

    /**
     * Expects a JSON object whose "master" array holds entries tagged by typeCode, each passed to
     * its handler in array order; the crash-log code comes from CrashCollectConst. A missing
     * "master" array or a non-object element throws inside the try, and the catch silently drops
     * every remaining entry.
     */
    private void applyMasterConfig(String jsonString) {
        if (StringUtil.isEmpty(jsonString)) {
            return;
        }
        try {
            JSONArray arr = new JSONObject(jsonString)
                    .optJSONArray("master");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                String typeCode = obj.optString(
                        "typeCode");
                if (CrashCollectConst.TYPE_CODE_CRASH_LOG
                        .equals(typeCode)) {
                    applyCrashLogConfig(obj);
                } else if ("dataPoints".equals(
                        typeCode)) {
                    applyDataPointsConfig(obj);
                } else if ("staticData".equals(
                        typeCode)) {
                    applyStaticDataConfig(obj);
                } else if (TextUtils.equals("txtData", typeCode)) {
                    applyTxtDataConfig(obj);
                } else {
                    "logsData".equals(typeCode);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Installs the table in HttpDnsResolver and saves the raw content under "dns_config" only when
     * parsing and the signature check succeed; a null result leaves both as they were.
     */
    private void applyDnsConfig(String content) {
        ConcurrentHashMap<String, List<InetAddress>> map
                = parseDnsConfig(content);
        if (map != null) {
            HttpDnsResolver.setConfigDNS(map);
            SPHelper.getInstance().setString("dns_config", content);
        }
    }

    /**
     * Expects an object with "value", a string that itself holds a JSON array of objects with
     * "domain" and "ips", and "sign", a signature over that string. A missing field makes
     * getString throw, which the outer catch turns into null; empty fields or a failed signature
     * also give null. Otherwise the result maps each domain to the addresses built from its ips.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String content) {
        try {

            JSONObject jsonObj = new JSONObject(content);
            String contentStr = jsonObj.getString("value");
            String sign = jsonObj.getString("sign");

            ConcurrentHashMap<String, List<InetAddress>> map =
                    new ConcurrentHashMap<String, List<InetAddress>>();
            if (!TextUtils.isEmpty(contentStr) && !TextUtils.isEmpty(
                    sign)) {
                // only trust the domain list when its signature matches the embedded public key
                if (RsaUtil.verify(contentStr, sign,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB")) {
                    // The array is parsed only after verification, so only the signed text is ever
                    // read.
                    JSONArray jsonArray = new JSONArray(contentStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject domainObj = jsonArray.getJSONObject(i);
                        if (domainObj != null) {
                            String domain = domainObj.optString("domain");

                            JSONArray ips = domainObj.optJSONArray("ips");
                            // Entries without a domain or without an ips array are skipped; a
                            // domain whose addresses all fail still maps to an empty list.
                            if (!TextUtils.isEmpty(domain) && ips != null) {
                                List<InetAddress> addrs =
                                        new ArrayList<InetAddress>();

                                for (int j = 0; j < ips.length(); j++) {
                                    String addr = ips.optString(j);
                                    if (!TextUtils.isEmpty(addr)) {
                                        try {
                                            // An entry getByName rejects is dropped on its own,
                                            // and the rest of that domain's list is still kept.
                                            InetAddress host =
                                                    InetAddress.getByName(addr);
                                            addrs.add(host);
                                        } catch (Throwable e) {
                                        }
                                    }
                                }

                                // A domain listed twice keeps only its last entry.
                                map.put(domain, addrs);
                            }
                        }
                    }

                    // Reached only with a verified signature, so an empty array yields an empty,
                    // non-null map.
                    return map;
                }
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Reads up to four carrier blocks, "unknow", "mobile", "unicom" and "telecom", each with a
     * number "no" and a text "templet", and stores them under login_sms_channel_ and
     * login_sms_format_ keys; "mobile" is stored with the suffix cmcc. A block is saved only when
     * both fields are non-empty, so a half-filled block keeps the pair stored earlier. Empty
     * content or malformed JSON changes nothing.
     */
    private void applySmsChannelConfig(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);

                JSONObject unknow = json.optJSONObject("unknow");
                JSONObject mobile = json.optJSONObject("mobile");
                JSONObject unicom = json.optJSONObject("unicom");
                JSONObject telecom = json.optJSONObject("telecom");

                if (unknow != null) {
                    String no = unknow.optString("no");
                    String templet = unknow.optString("templet");
                    if (!TextUtils.isEmpty(no) && !TextUtils
                            .isEmpty(templet)) {
                        SPHelper.getInstance().setString("login_sms_channel_unknow",
                                no);
                        SPHelper.getInstance().setString("login_sms_format_unknow",
                                templet);
                    }
                }
                if (mobile != null) {
                    String no = mobile.optString("no");
                    String templet = mobile.optString("templet");
                    if (!TextUtils.isEmpty(no) && !TextUtils
                            .isEmpty(templet)) {
                        SPHelper.getInstance().setString("login_sms_channel_cmcc",
                                no);
                        SPHelper.getInstance().setString("login_sms_format_cmcc",
                                templet);
                    }
                }
                if (unicom != null) {
                    String no = unicom.optString("no");
                    String templet = unicom.optString("templet");
                    if (!TextUtils.isEmpty(no) && !TextUtils
                            .isEmpty(templet)) {
                        SPHelper.getInstance().setString(
                                "login_sms_channel_unicom",
                                no);
                        SPHelper.getInstance().setString(
                                "login_sms_format_unicom",
                                templet);
                    }
                }
                if (telecom != null) {
                    String no = telecom.optString("no");
                    String templet = telecom.optString("templet");
                    if (!TextUtils.isEmpty(no) && !TextUtils
                            .isEmpty(templet)) {
                        SPHelper.getInstance().setString(
                                "login_sms_channel_telecom",
                                no);
                        SPHelper.getInstance().setString(
                                "login_sms_format_telecom",
                                templet);
                    }
                }

            } catch (Exception ignored) {
            }

        }
    }


    /**
     * For ids 9 and 6, content is applied only when it differs from newContent; with empty
     * content, id 6 falls back to applying newContent while id 9 does nothing. Ids 21 and 23 act
     * on every call, and other ids are ignored.
     */
    @Override
    public void onConfigUpdate(int typeId, String type, String oldContent,
                               String newContent, String content) {
        switch (typeId) {
            case 9:
                if (!StringUtil.isEmptyNull(content) && !content.equals(newContent)) {
                    applyGlobalConfig(content);
                }
                break;
            case 6:

                if (!StringUtil.isEmptyNull(content)) {
                    if (!content.equals(newContent)) {
                        applyMasterConfig(content);
                    }
                } else {
                    applyMasterConfig(newContent);
                }
                break;
            case 21:
                SignManager.getInstance().setSignShown(true);
                break;
            case 23:
                AutoDownloadHelper.parsePluginAutoDownloadList(content);
                break;
            default:
                break;
        }
    }

    /**
     * Applies newContent every time, without the comparison onConfigUpdate makes. Events 1 and 22
     * both reach the soft-update parser with true as second argument; unlisted ids do nothing.
     */
    @Override
    public void onConfigEvent(int event, int oldVersion, String configType,
                              String oldContent, String newContent) {
        switch (event) {
            case 1:
            case 22:
                SoftUpdateManager
                        .parseUpdateResponse(newContent, true);
                break;
            case 8:
                SlideConfigManager.getInstance().refreshConfig(newContent);
                break;
            case 9:
                applyGlobalConfig(newContent);
                break;
            case 14:
                new BookUpdateChecker().applySettings(newContent);
                break;
            case 6:
                applyMasterConfig(newContent);
                break;
            case 13:
                AutoDownloadHelper.parseAutoDownloadList(
                        newContent);
                break;
            case 2:
                applyEmptyConfig(newContent);
                break;
            case 21:
                SignManager.getInstance().setSignShown(true);
                break;
            case 23:
                AutoDownloadHelper.parsePluginAutoDownloadList(newContent);
                break;
            default:
                break;
        }
    }

    /**
     * Builds and starts a crash-log upload from one master entry. Missing numbers default to 0,
     * and messageSize is tripled, so 5 becomes 15. Any exception is swallowed.
     */
    public void applyCrashLogConfig(JSONObject obj) {
        if (obj == null) {
            return;
        }
        try {
            String uploadUrl = obj.optString("uploadUrl",
                    "");
            String networkTypeSet = obj.optString(
                    "networkType", "-1");
            int messageSize = 3 * obj.optInt(
                    "messageSize", 0);
            int reserveDays = obj.optInt(
                    "reserveDays", 0);
            int uploadTime = obj.optInt(
                    "uploadTime", 0);

            // The whole entry is saved before the network check, so it is kept even when the
            // current network rules out an upload now.
            SPHelperTemp.getInstance()
                    .setString("key_upload_crashlog",
                            obj.toString());

            // The default "-1" skips the check; otherwise the current Device.getNetType() as a
            // decimal string must be one of the listed items, e.g. "1,2" allows type 2 and blocks
            // type 3.
            if (!networkTypeSet.equals("-1")) {
                boolean isNetworkSuit = validateNetworkType(networkTypeSet,
                        String.valueOf(Device.getNetType()));
                if (!isNetworkSuit) {
                    return;
                }
            }
            // The uploader gets the crash topic, URL, sizes, interval, a path in the log directory
            // and the retention days, and is then passed to a new CallbackThread.
            LogFileUploader callable = new CrashLogUploader();
            String needPhoneInfo = PATH.getLogDir() + ".cshiz";
            callable.init(TopicConfig.CRASH_TOPIC, uploadUrl,
                    messageSize, uploadTime, needPhoneInfo, reserveDays);
            new CallbackThread(callable);
        } catch (Exception e) {
        }
    }

    /**
     * Parses one JSON object and writes each setting in turn; malformed JSON is logged and changes
     * nothing. Text switches count as on only for "Y", compared without case, and each has its own
     * default.
     */
    public void applyGlobalConfig(String jsStr) {
        if (TextUtils.isEmpty(jsStr)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsStr);
            // push and lbs choose the third-party platforms; when absent, built-in default names
            // are passed to ThirdPartyConfig.
            String logicSelected = json.optString("push", "youmeng");
            String lbsSelected = json.optString("lbs", "baidu");
            json.optInt("autoExpTime", 0);

            // rate defaults to 1 and is raised to 1 when lower, so 0 or -3 store 1 while 4 stores
            // 4.
            int rate = json.optInt("rate", 1);
            // Stored as the raw string, defaulting to "Y", rather than as a boolean like the other
            // switches.
            String localDataSwitch = json.optString("localDataSwitch", "Y");
            SPHelper.getInstance().setString(localDataSwitchKey, localDataSwitch);
            ThirdPartyConfig.getInstance().setPlatformLBS(lbsSelected);
            ThirdPartyConfig.getInstance().setPlatformPush(logicSelected);
            SPHelper.getInstance().setInt("BookRecommendUpdateDelay", rate < 1 ? 1 : rate);
            // interval is multiplied by 1000 before storing, so 30 becomes 30000; a missing key
            // stores 0.
            SPHelper.getInstance().setLong(uploadBookstoreDelayKey,
                    1000L * json.optLong("interval"));
            // shelfMsgSwitch drives two settings, the shelf head recommend flag and SignManager's
            // switch, both on for "Y" or when absent.
            String shelfBubbleStatus = json.optString("shelfMsgSwitch", "Y");
            SPHelper.getInstance().setBoolean(bkshHeadRecommendSwitchKey,
                    "Y".equalsIgnoreCase(shelfBubbleStatus));
            // A missing autoSyncBookThreshold stores 0.
            SPHelper.getInstance().setInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM",
                    json.optInt("autoSyncBookThreshold"));
            // appLaunchInterval defaults to 1 when absent.
            SPHelperTemp.getInstance().setInt("APP_LAUNCH_INTERVAL",
                    json.optInt("appLaunchInterval",
                            1));
            //Switch SMS auth channel
            applySmsChannelConfig(json.optString("autoRegSms"));
            SignManager.getInstance().setIsSwitchOn(
                    "Y".equalsIgnoreCase(shelfBubbleStatus) ? true : false);
            //http error switch
            boolean isHttpSwitch = "Y".equalsIgnoreCase(
                    json.optString("httpErrorSwitch", "Y"));
            // httpErrorSwitch defaults to on, unlike the later switches, which default to off.
            SPHelper.getInstance().setBoolean(httpErrorSwitchKey, isHttpSwitch);
            //nocket switch
            boolean isNetSwitch = "Y".equalsIgnoreCase(
                    json.optString("nocket", "N"));
            // Acts only when the new value differs from the stored one, whose own default is true.
            // A first config without "nocket" therefore reads as off, stores off, broadcasts and
            // stops the service, while later identical configs do nothing.
            if (isNetSwitch != SPHelperTemp.getInstance().
                    getBoolean("nocket_switch", true)) {
                SPHelperTemp.getInstance().setBoolean(
                        "nocket_switch", isNetSwitch);
                Intent intent = new Intent(
                        "com.torbedor.nocket.action.changeswitch");
                intent.putExtra("nocket_switch", isNetSwitch);
                // Only receivers holding CONSTANT.PERMISSION_BROADCAST get the broadcast, which
                // carries the new value under "nocket_switch".
                APP.getAppContext()
                        .sendBroadcast(intent, CONSTANT.PERMISSION_BROADCAST);
                // Turning on starts NocketService with do_command 1, the current account user name
                // and the switch set; turning off stops it through NocketPushAgent.
                if (isNetSwitch) {
                    Intent nocketServiceIntent = new Intent(
                            APP.getAppContext(), NocketService.class);
                    nocketServiceIntent
                            .putExtra("do_command",
                                    1);
                    nocketServiceIntent.putExtra("username",
                            Account.getInstance()
                                    .getUserName());
                    nocketServiceIntent
                            .putExtra("nocket_switch", true);
                    APP.getAppContext().startService(nocketServiceIntent);
                } else {
                    NocketPushAgent.getInstance().stopService();
                }
            }

            //switch check real name
            boolean isCheckRealName = "Y".equalsIgnoreCase(
                    json.optString("checkRealName", "N"));
            SPHelper.getInstance().setBoolean(checkRealNameKey, isCheckRealName);
            //switch forceLogin
            boolean forceLogin = "Y".equalsIgnoreCase(
                    json.optString("forceLogin", "N"));
            // checkRealName, forceLogin and reducePluginsH5 are each off unless the config sends
            // "Y".
            SPHelper.getInstance().setBoolean(forceLoginKey, forceLogin);
            //switch reducePluginsH5
            boolean reducePluginsH5 = "Y".equalsIgnoreCase(
                    json.optString(
                            "reducePluginsH5", "N"));
            SPHelper.getInstance()
                    .setBoolean(reducePluginsH5Key, reducePluginsH5);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

}

/*
 * Receives remote task messages and routes each payload, by task id, to a handler that applies it
 * locally. Most handlers parse a JSON payload and write settings to SPHelper or SPHelperTemp, or
 * push them into other components such as the crash log uploader, event reporting, the DNS cache
 * and the push service switch. Parse failures are caught inside each handler, so a bad payload
 * leaves earlier settings as they were. onTaskChanged re-applies the master and remote-settings
 * payloads only when their content actually changed.
 */
package app.settings;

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
import com.torbedor.iReader.tools.LOG;
import com.torbedor.nocket.service.NocketService;

import app.logupload.LogTopics;
import app.logupload.LogUploader;
import app.logupload.UploadThread;
import app.sign.SignController;
import app.support.RsaUtil;
import app.core.StringUtil;
import crash.CrashLogUploader;
import crash.CrashReporter;
import dns.DnsCache;
import hotfix.HotfixManager;
import netlog.NetErrorLog;
import nocket.NocketManager;
import sdkconfig.ThirdPartyConfig;
import slide.SlideManager;
import startup.StartupTasks;
import stat.StatConfig;
import task.TaskMessageListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteConfigHandler implements TaskMessageListener {
    private static final String KEY_AUTO_REG_SMS = "autoRegSms";
    private static final String KEY_CHANNEL_CMCC = "login_sms_channel_cmcc";
    private static final String KEY_CHANNEL_TELECOM = "login_sms_channel_telecom";
    private static final String KEY_CHANNEL_UNICOM = "login_sms_channel_unicom";
    private static final String KEY_CHANNEL_UNKNOW = "login_sms_channel_unknow";
    public static final String KEY_CHECK_REAL_NAME = "checkRealName";
    private static final String KEY_DNS_CONFIG = "dns_config";
    private static final String KEY_FORMAT_CMCC = "login_sms_format_cmcc";
    private static final String KEY_FORMAT_TELECOM = "login_sms_format_telecom";
    private static final String KEY_FORMAT_UNICOM = "login_sms_format_unicom";
    private static final String KEY_FORMAT_UNKNOW = "login_sms_format_unknow";
    public static final String KEY_FORCE_LOGIN = "MSG_TASK_ID_THRIDPLATFORM_forceLogin";
    public static final String KEY_REDUCE_PLUGINS_H5 = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";
    public static final String KEY_HTTP_ERROR_ENABLED = "httpErrorSwitch";
    private static final String KEY_LBS = "lbs";
    public static final String SHELF_STYLE_KEY = "bksh_head_recommend_switch";
    public static final String KEY_ENTER_BOOK_STORE = "enterBookStore";
    public static final String KEY_DICTIONARY_SWITCH = "dictionarySwitch";
    public static final String KEY_LOCAL_DATA_ENABLED = "localDataSwitch";
    public static final String KEY_UPLOAD_BOOKSTORE_DELAY = "uploadBookstoreDelay";

    /**
     * Ids with no case are ignored; ids 1 and 22 both go to the hotfix patch handler.
     */
    @Override
    public void onTaskMessage(int taskId, int processCode, String str, String str2, String data) {
        switch (taskId) {
            case 1:
            case 22:
                HotfixManager.applyPatch(data, true);
                break;
            case 2:
                onPushAck(data);
                break;
            case 9:
                applyRemoteSettings(data);
                break;
            case 8:
                SlideManager.getInstance().updateConfig(data);
                break;
            case 13:
                StartupTasks.handleEshop(data);
                break;
            case 6:
                handleMasterConfig(data);
                break;
            case 14:
                new StatConfig().apply(data);
                break;
            case 23:
                StartupTasks.handleNewIcon(data);
                break;

            case 21:
                SignController.getInstance().setSignEnabled(true);
                break;
        }
    }

    @Override
    public void onTaskChanged(int taskId, String groupId, String usrId, String str, String newData) {
        // Going by the comparisons below, str is the previous payload and newData the new one.
        switch (taskId) {
            case 6:
                // Task 6 applies newData when it differs from str, re-applies str when newData is
                // empty, and does nothing when the two are equal.
                if (!StringUtil.isEmpty(newData)) {
                    if (!newData.equals(str)) {
                        handleMasterConfig(newData);
                    }
                } else {
                    handleMasterConfig(str);
                }
                break;
            case 9:
                // Task 9 applies only a non-empty newData that differs from str, so an unchanged
                // payload is not applied again.
                if (!StringUtil.isEmpty(newData) && !newData.equals(str)) {
                    applyRemoteSettings(newData);
                }
                break;
            case 21:
                SignController.getInstance().setSignEnabled(true);
                break;

            case 23:
                StartupTasks.handleNewIcon(newData);
                break;
        }
    }

    /**
     * Does a case-insensitive match against a comma-separated list: "1,3" with needle "3" gives
     * true, and "1,3" with "2" gives false.
     */
    private boolean containsItem(String providers, String needle) {
        if (StringUtil.isEmpty(providers)) return false;
        String[] parts = providers.split(",");
        int count = parts == null ? 0 : parts.length;
        // split returns an empty array only when the text is made entirely of commas, such as
        // ",,"; the whole string is then compared with the needle.
        if (count == 0) {
            return providers.equalsIgnoreCase(needle);
        }
        for (int i = 0; i < count; i++) {
            if (parts[i].equalsIgnoreCase(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the "master" array and sends each child to a handler by its typeCode. A missing array
     * throws inside the try, so nothing is applied.
     */
    private void handleMasterConfig(String json) {
        if (StringUtil.isBlank(json)) return;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray items = root.optJSONArray("master");
            for (int i = 0; i < items.length(); i++) {
                JSONObject child = items.optJSONObject(i);
                String type = child.optString("typeCode");
                if (CrashReporter.CRASH_TYPE_CODE.equals(type)) {
                    applyCrashLogConfig(child);
                } else if ("dataPoints".equals(type)) {
                    applyEventConfig(child);
                } else if ("staticData".equals(type)) {
                    handleStaticData(child);
                } else if (TextUtils.equals("txtData", type)) {
                    handleTxtData(child);
                } else if ("logsData".equals(type)) {
                    // logsData needs no handling
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void handleStaticData(JSONObject node) {
    }

    private void handleTxtData(JSONObject node) {
    }

    /**
     * The DNS cache is updated and the raw text persisted only when parsing and signature checking
     * succeed, so a rejected payload keeps the previous configuration.
     */
    private void saveDnsConfig(String raw) {
        ConcurrentHashMap<String, List<InetAddress>> parsed = parseDnsConfig(raw);
        if (parsed != null) {
            DnsCache.update(parsed);
            SPHelper.getInstance().setString(KEY_DNS_CONFIG, raw);
        }
    }

    /**
     * Expects an object whose "value" holds a JSON array of {domain, ips} entries and whose "sign"
     * holds a signature over that text. It returns null on a missing field, a failed check or any
     * parse error.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String raw) {
        try {
            JSONObject root = new JSONObject(raw);
            String payload = root.getString("value");
            String signature = root.getString("sign");
            ConcurrentHashMap<String, List<InetAddress>> result = new ConcurrentHashMap<>();
            // The payload is parsed only after RsaUtil verifies the signature against the embedded
            // public key.
            if (TextUtils.isEmpty(payload)
                    || TextUtils.isEmpty(signature)
                    || !RsaUtil.verify(payload, signature,
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB")) {
                return null;
            }
            JSONArray entries = new JSONArray(payload);
            for (int idx = 0; idx < entries.length(); idx++) {
                JSONObject entry = entries.getJSONObject(idx);
                if (entry == null) continue;
                String host = entry.optString("domain");
                JSONArray rawIps = entry.optJSONArray("ips");
                // Entries with no domain or no ips array are skipped.
                if (!TextUtils.isEmpty(host) && rawIps != null) {
                    ArrayList<InetAddress> addresses = new ArrayList<>();
                    for (int j = 0; j < rawIps.length(); j++) {
                        String ip = rawIps.optString(j);
                        if (!TextUtils.isEmpty(ip)) {
                            try {
                                // An address that InetAddress cannot parse or resolve is dropped;
                                // the rest of the list is kept.
                                addresses.add(InetAddress.getByName(ip));
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // A domain whose addresses were all dropped is still stored, mapped to an
                    // empty list.
                    result.put(host, addresses);
                }
            }
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads four optional sections, each with a "no" channel and a "templet" format, and stores
     * them under their own keys; a missing section leaves its stored values unchanged.
     */
    private void saveLoginSmsConfig(String json) {
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject unknown = root.optJSONObject("unknow");
            JSONObject cmcc = root.optJSONObject("mobile");
            JSONObject unicom = root.optJSONObject("unicom");
            JSONObject telecom = root.optJSONObject("telecom");
            if (unknown != null) {
                String channel = unknown.optString("no");
                String format = unknown.optString("templet");
                // Both values are written only when both are non-empty, so a stored channel never
                // goes without its format.
                if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(format)) {
                    SPHelper.getInstance().setString(KEY_CHANNEL_UNKNOW, channel);
                    SPHelper.getInstance().setString(KEY_FORMAT_UNKNOW, format);
                }
            }
            if (cmcc != null) {
                String channel = cmcc.optString("no");
                String format = cmcc.optString("templet");
                if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(format)) {
                    SPHelper.getInstance().setString(KEY_CHANNEL_CMCC, channel);
                    SPHelper.getInstance().setString(KEY_FORMAT_CMCC, format);
                }
            }
            if (unicom != null) {
                String channel = unicom.optString("no");
                String format = unicom.optString("templet");
                if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(format)) {
                    SPHelper.getInstance().setString(KEY_CHANNEL_UNICOM, channel);
                    SPHelper.getInstance().setString(KEY_FORMAT_UNICOM, format);
                }
            }
            if (telecom != null) {
                String channel = telecom.optString("no");
                String format = telecom.optString("templet");
                if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(format)) {
                    SPHelper.getInstance().setString(KEY_CHANNEL_TELECOM, channel);
                    SPHelper.getInstance().setString(KEY_FORMAT_TELECOM, format);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the raw config, then starts crash log uploading only when the current network type
     * passes the filter.
     */
    public void applyCrashLogConfig(JSONObject config) {
        if (config == null) return;
        try {
            String url = config.optString("uploadUrl", "");
            String types = config.optString("networkType", "-1");
            // The upload budget is three times messageSize; for example, 100 becomes 300.
            int totalSize = config.optInt("messageSize", 0) * 3;
            int validDay = config.optInt("reserveDays", 0);
            int uploadTime = config.optInt("uploadTime", 0);
            // This is saved before the network check, so the config is kept even when uploading is
            // skipped on this network.
            SPHelperTemp.getInstance().setString("key_upload_crashlog", config.toString());
            // "-1" means any network. With "1,3", uploading goes ahead only when
            // Device.getNetType() is 1 or 3.
            if (!types.equals("-1") && !this.containsItem(types, String.valueOf(Device.getNetType()))) {
                return;
            }
            LogUploader cshizsCfg = new CrashLogUploader();
            String cshizsPath = PATH.getLogDir() + ".cshiz";
            cshizsCfg.init(LogTopics.exceptionTopic, url, totalSize, uploadTime, cshizsPath, validDay);
            new UploadThread(cshizsCfg);
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the general remote settings object field by field, using a default for every absent
     * key. Each value is written as soon as it is read, so an exception partway keeps the writes
     * made before it.
     */
    public void applyRemoteSettings(String json) {
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject root = new JSONObject(json);
            String pushSource = root.optString("push", "youmeng");
            String lbsSource = root.optString(KEY_LBS, "baidu");
            root.optInt("autoExpTime", 0);
            int rate = root.optInt("rate", 1);
            SPHelper.getInstance().setString(KEY_LOCAL_DATA_ENABLED,
                    root.optString(KEY_LOCAL_DATA_ENABLED, "Y"));
            ThirdPartyConfig.getInstance().setLbsProvider(lbsSource);
            ThirdPartyConfig.getInstance().setPushProvider(pushSource);
            // The delay is kept at 1 or more; a rate of 0 or less is stored as 1.
            SPHelper.getInstance().setInt("BookRecommendUpdateDelay", rate < 1 ? 1 : rate);
            // The interval is multiplied by 1000 before it is stored; for example, 30 becomes
            // 30000, and a missing value stores 0.
            SPHelper.getInstance().setLong(KEY_UPLOAD_BOOKSTORE_DELAY, root.optLong("interval") * 1000);
            String shelfStyle = root.optString("shelfMsgSwitch", "Y");
            // The same shelfMsgSwitch flag also controls the sign-in entry's visibility a few
            // lines below.
            SPHelper.getInstance().setBoolean(SHELF_STYLE_KEY, "Y".equalsIgnoreCase(shelfStyle));
            SPHelper.getInstance().setInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", root.optInt("autoSyncBookThreshold"));
            SPHelperTemp.getInstance().setInt("APP_LAUNCH_INTERVAL", root.optInt("appLaunchInterval", 1));
            saveLoginSmsConfig(root.optString(KEY_AUTO_REG_SMS));
            SignController.getInstance().setVisible("Y".equalsIgnoreCase(shelfStyle));
            boolean httpError = "Y".equalsIgnoreCase(root.optString(KEY_HTTP_ERROR_ENABLED, "Y"));
            SPHelper.getInstance().setBoolean(KEY_HTTP_ERROR_ENABLED, httpError);

            boolean nocketSwitch = "Y".equalsIgnoreCase(root.optString("nocket", "N"));
            // The stored switch defaults to true. On a first run with "nocket" absent, false
            // differs from true, so the new state is stored, broadcast, and the manager stopped.
            boolean prev = SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
            if (nocketSwitch != prev) {
                SPHelperTemp.getInstance().setBoolean("nocket_switch", nocketSwitch);
                Intent intent = new Intent("com.torbedor.nocket.action.changeswitch");
                intent.putExtra("nocket_switch", nocketSwitch);
                // Only receivers that hold CONSTANT.PERMISSION_BROADCAST get this switch
                // broadcast.
                APP.getAppContext().sendBroadcast(intent, CONSTANT.PERMISSION_BROADCAST);
                // Turning the switch on starts NocketService with the current user name; turning
                // it off stops the manager instead.
                if (nocketSwitch) {
                    Intent startIntent = new Intent(APP.getAppContext(), NocketService.class);
                    startIntent.putExtra("do_command", 1);
                    startIntent.putExtra("username", Account.getInstance().getUserName());
                    startIntent.putExtra("nocket_switch", true);
                    APP.getAppContext().startService(startIntent);
                } else {
                    NocketManager.getInstance().stop();
                }
            }

            // Unlike most flags above, which default to "Y", this one and the next two default to
            // "N", so they stay off unless the server sends "Y".
            boolean checkRealName = "Y".equalsIgnoreCase(root.optString(KEY_CHECK_REAL_NAME, "N"));
            SPHelper.getInstance().setBoolean(KEY_CHECK_REAL_NAME, checkRealName);

            boolean forceLogin = "Y".equalsIgnoreCase(root.optString("forceLogin", "N"));
            SPHelper.getInstance().setBoolean(KEY_FORCE_LOGIN, forceLogin);

            boolean reducePluginsH5 = "Y".equalsIgnoreCase(root.optString("reducePluginsH5", "N"));
            SPHelper.getInstance().setBoolean(KEY_REDUCE_PLUGINS_H5, reducePluginsH5);

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Configures network error logging from a node holding the upload interval, maximum size,
     * switch and URL.
     */
    private void applyUploadConfig(JSONObject config) {
        if (config == null) return;
        LOG.E("LOG", "OnConnectErr:" + config.toString());
        int interval = config.optInt("uploadTime");
        int maxSize = config.optInt("uploadMaxSize");
        String immediateSwitch = config.optString("uploadSwitch");
        String uploadUrl = config.optString("uploadUrl");
        // Only an exact uppercase "Y" enables logging; any other value, or none, disables it.
        if (!TextUtils.isEmpty(immediateSwitch) && "Y".equals(immediateSwitch)) {
            NetErrorLog.setEnabled(true);
        } else {
            NetErrorLog.setEnabled(false);
        }
        // uploadTime is treated as minutes and turned into milliseconds; for example, 5 becomes
        // 300000.
        NetErrorLog.setUploadInterval(60 * (interval * 1000));
        NetErrorLog.setUploadUrl(uploadUrl);
        // uploadMaxSize is multiplied by 1024; for example, 50 becomes 51200.
        NetErrorLog.setMaxSize(1024 * maxSize);
    }

    private void applyEventConfig(JSONObject node) {
        if (node == null) return;
        try {
            String networkFilter = node.optString("networkType", "-1");
            // The event buffer size is six times messageSize. Missing numeric fields default to 0
            // and the network filter to "-1".
            BEvent.updateConfig(node.optInt("messageSize", 0) * 6,
                    node.optInt("reserveDays", 0),
                    node.optInt("uploadTime", 0),
                    networkFilter,
                    node.optLong("uploadLogInterval", 0));
        } catch (Exception exception) {
            LOG.e(exception);
        }
    }

    public void onPushAck(String payload) {
    }

    public void onPushFail(String payload) {
    }
}

/*
 * Gathers app and device facts (package, versions, screen size, SIM operator, device ids) and
 * packs them into the clientData parameter map. It also offers helpers to serialise and sign
 * parameter maps and to check whether the current network type allows uploading. getClientDataMap
 * pulls the other getters together through the BEvent application context, and records in
 * temporary preferences whether an IMEI was available. The UTDID is cached in a static field, and
 * each generated session id is written to temporary preferences.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.collection.ArrayMap;

import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Device information utilities
 */
public final class DeviceInfoUtil {
    
    public static final int NET_TYPE_NONE = 0; // 无网络
    public static final int NET_TYPE_WIFI = 1; // wifi
    public static final int NET_TYPE_MOBILE = 2; // 移动网络
    /**
     * Holds the URL-encoded UTDID once fetched; an empty value counts as not cached, so a failed
     * fetch is retried on the next call.
     */
    public static String cachedUtdid = null;
    public static final int MAX_RETRY_COUNT = 3;
    
    /**
     * Throws so that even a reflective instantiation fails; the class is used only through its
     * static methods.
     */
    private DeviceInfoUtil()  {
        throw new AssertionError();
    }
    
    /**
     * 获取应用名称
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return (String) packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e("Could not get app name");
            return "";
        }
    }
    
    /**
     * 获取签名值
     */
    public static String getClientDataSign(Context context) {
        // Hashes app update version + channel + version code + user name with MD5; a failed
        // version lookup contributes -1, and any exception yields "".
        try {
            String apkVersion = Device.APP_UPDATE_VERSION;
            String chanelId = Device.channel;
            int codevVersion = getVersionCode(context);
            String userid = Account.getInstance().getUserName();
            // Falls back to the user name saved in preferences when the account has none.
            if (TextUtils.isEmpty(userid)) {
                userid = SPHelper.getInstance().getString("UserName", "");
            }
            String sign = apkVersion + chanelId + codevVersion
                    + userid;
            return MD5.getMD5(sign);
        } catch (Exception e) {
            LOG.e("Could not get clientdata sign");
            return "";
        }
    }
    
    /**
     * 获取utdid 可设备唯一标识符
     */
    public static String getUtdid(Context context) {
        // Without the phone-state permission, or with the network-warning check off, a fixed
        // constant is returned and the device id is not queried.
        if (!PermissionUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
                || !WelcomeDialogHelper.isNetWarnEnabled()) {
            return "ffffffffffffffffffffffff";
        }
        
        // The id is queried while the cache is empty and is URL-encoded before being stored; an
        // exception stores "", so the next call tries again.
        if (TextUtils.isEmpty(cachedUtdid)) {
            try {
                cachedUtdid = Util.urlEncode(UTDevice.getUtdid(context));
            } catch (Exception e) {
                cachedUtdid = "";
                LOG.e("Could not get device id");
            }
        }
        return cachedUtdid;
    }
    
    @SuppressLint("DefaultLocale")
    public static String generateSessionId(Context context) {
        String session_id = "";
        try {
            
            // Builds an 18-digit stamp: two-digit year, month, day, hour, minute and second, each
            // zero-padded, followed by six random digits.
            Calendar cal = Calendar.getInstance();
            
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // Random is seeded with the current time, and the modulo limits the value to at most
            // six digits for the %06d field.
            int rand = java.lang.Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 1000000;
            
            session_id = String.format(
                    "%02d%02d%02d%02d%02d%02d%06d", year % 100, month, day, hour, minute, second, rand);
            
            // The stamp is hashed together with the user name, so the id returned is an MD5 string
            // rather than the readable stamp.
            session_id = MD5.getMD5(Account.getInstance().getUserName() + "_" + session_id);
            
            LOG.d("sessionId::" + session_id);
        } catch (Exception e) {
            session_id = "unknown";
            LOG.e("generateSession::" + e);
        } finally {
            // Runs on success and failure alike, so preferences hold the latest id, including
            // "unknown".
            SPHelperTemp.getInstance().setString("session_id", session_id);
        }
        return session_id;
    }
    
    /**
     * 获取imei
     */
    public static String getImei(Context context) {
        return DeviceInfor.getDeviceId();
    }
    
    /**
     * 获取应用包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
    
    /**
     * 获取分辨率, 格式为 "长边x短边"
     */
    public static String getResolution(Context context) {
        // Puts the long side first whatever the orientation: a 1080x2340 portrait screen gives
        // "2340x1080".
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            DisplayMetrics mRealSizeMetrics = new DisplayMetrics();
            // getRealMetrics is called by reflection and covers the full display, including system
            // bars. If that call fails, the catch uses the values getMetrics filled just above, or
            // 0x0 if the display could not be read.
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, mRealSizeMetrics);
            int landscapeMax = Math.max(mRealSizeMetrics.widthPixels, mRealSizeMetrics.heightPixels);
            int portraitMax = Math.min(mRealSizeMetrics.widthPixels, mRealSizeMetrics.heightPixels);
            return String.format(Locale.US, "%dx%d", landscapeMax, portraitMax);
        } catch (Exception e) {
            int landscapeMax = Math.max(metrics.widthPixels, metrics.heightPixels);
            int portraitMax = Math.min(metrics.widthPixels, metrics.heightPixels);
            return String.format(Locale.US, "%dx%d", landscapeMax, portraitMax);
        }
    }
    
    /**
     * 获取iccid
     */
    public static String getIccid(Context context) {
        return DeviceInfor.getICCID();
    }
    
    /**
     * 获取clientdata 数据
     */
    public static ArrayMap<String, String> getClientDataMap() {
        // Every value is read through the BEvent application context, so that context must be
        // available before this is called.
        String packageName = getPackageName(BEvent.getAppContext());
        int versionCode = getVersionCode(BEvent.getAppContext());
        String versionName = getVersionName(BEvent.getAppContext());
        String resolution = getResolution(BEvent.getAppContext());
        String imei = getImei(BEvent.getAppContext());
        
        // Counts in temporary preferences how often no IMEI was available, and flags whether the
        // latest attempt found one.
        if (TextUtils.isEmpty(imei)) {
            int imei_count = SPHelperTemp.getInstance().getInt("imei_count_key", 0);
            SPHelperTemp.getInstance().setInt("imei_count_key", imei_count + 1);
            SPHelperTemp.getInstance().setBoolean("imei_key", false);
        } else {
            SPHelperTemp.getInstance().setBoolean("imei_key", true);
        }
        // When the permission or network-warning check fails, this is the fixed constant from
        // getUtdid, and that value is sent as device_id.
        String device_id = getUtdid(BEvent.getAppContext());
        String phone_apn = getSimNetCode(BEvent.getAppContext());
        String sim_num = getIccid(BEvent.getAppContext());
        int net_apn_type = DeviceInfor.getNetAndApnType(BEvent.getAppContext());
        
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("type", "clientData"); // 日志类型,填写"clientData",表示客户端数据
        
        map.put("package_name", packageName); // 包名
        
        map.put("app_version", Device.APP_UPDATE_VERSION); // 主客版本号
        
        map.put("device_id", device_id); // 设备号,非IMEI号码, 借用UTDID的值
        
        map.put("user_id", Account.getInstance().getUserName()); // 用户ID
        map.put("rgt", "7");
        map.put("channel_id", Device.channel); // 渠道号
        map.put("channel_id2", ""); // 二级渠道号
        map.put("channel_inner", ""); // 内部渠道号
        map.put("os_version", Build.VERSION.RELEASE); // Android系统版本号
        map.put("app_platform", "501603"); // 终端平台
        map.put("resolution", resolution); // 分辨率
        map.put("network", net_apn_type + ""); // 网络
        map.put("version_code", versionCode + ""); // 版本编码
        map.put("version_name", versionName); // 版本名称
        map.put("device_manufacturer", Build.MANUFACTURER);// 设备制造商
        map.put("device_brand", Build.BRAND);// 设备品牌
        map.put("device_model", Build.MODEL);// 设备型号
        map.put("imei", imei);// 移动设备国际识别码
        map.put("phone_apn", phone_apn);// SIM卡运营商code
        // A null ICCID is sent as an empty string.
        map.put("sim_num", sim_num != null ? sim_num : "");// ICCID
        map.put("phone_num", "");// 手机号码
        map.put("topic", TopicConfig.apiKey);
        return map;
    }

    /**
     * 获取SIM卡运营商code
     */
    public static String getSimNetCode(Context context) {
        // Code "2" is returned when there is no telephony service, no ready SIM or an empty
        // operator string, or when an exception occurs.
        String NetCode = "2";
        try {
            TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telManager != null
                    && telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String sim_Operator = telManager.getSimOperator();
                if (sim_Operator.length() > 0) {
                    // Listed operator codes collapse into the groups "0", "1" and "3"; any other
                    // operator code is returned unchanged.
                    if (sim_Operator.equals("46000") ||
                            sim_Operator.equals("46002") ||
                            sim_Operator.equals("46007")) {
                        NetCode = "0";
                    } else if (sim_Operator.equals("46001")) {
                        NetCode = "1";
                    } else if (sim_Operator.equals("46003")
                            ||
                            sim_Operator.equals("46005")
                            ||
                            sim_Operator.equals("46011")) {
                        NetCode = "3";
                    } else {
                        NetCode = sim_Operator;
                    }
                }
            }
        } catch (Exception e) {
            LOG.e("Could not get Sim netCode:", e);
        }
        return NetCode;
    }
    
    /**
     * Returns the date as an eight-digit yyyyMMdd number in the default time zone; -1 selects the
     * current time.
     */
    public static int formatDateToInt(long time) {
        Date date;
        if (time == -1) {
            date = new Date();
        } else {
            date = new Date(time);
        }
        String day = DateFormat.format("yyyyMMdd", date).toString();
        return Integer.parseInt(day);
    }
    
    /**
     * Joins entries as key=value with &, URL-encoding only the values, skipping empty keys and
     * null values and cutting the trailing &. For {a="x y", b=null} the result is "a=x+y"; a map
     * with nothing usable gives "".
     */
    public static String buildQueryString(Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder(10);
        stringBuilder.setLength(0);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || value == null) {
                continue;
            } else {
                stringBuilder.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }
        }
        String data = stringBuilder.toString();
        if (data.length() < 1) {
            return "";
        } else {
            return data.substring(0, data.length() - 1);
        }
    }
    
    /**
     * Hashes the entries in sorted key order as name=value pairs joined by &, skipping empty names
     * and null values, with the value whose name equals key reversed. For {b="2", a="xy"} and key
     * "a", the MD5 input is "a=yx&b=2"; values are not URL-encoded.
     */
    public static String signParams(Map<String, String> params, String key) {
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String name : keys) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            String value = params.get(name);
            if (value == null)
                continue;
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(name);
            sb.append("=");
            if (name.equals(key)) {
                sb.append(new StringBuffer(value).reverse());
            } else {
                sb.append(value);
            }
        }
        return MD5.getMD5(sb.toString());
    }
    
    /**
     * 获取清单文件versionCode
     */
    public static Integer getVersionCode(Context context) {
        // Returns -1 when the package info cannot be read; callers turn it into a string or
        // concatenate it unchanged.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (Exception e) {
            LOG.e("Could not get versionCode:", e);
            return -1;
        }
    }
    
    /**
     * 获取应用的versionName
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (Exception e) {
            LOG.e("Could not get versionName:", e);
            return "";
        }
    }
    
    public static boolean isUploadAllowed() {
        // The setting "-1" allows every network. Otherwise each comma-separated item is compared,
        // ignoring case, with the current network type as text: "1,2" with a net type of 2 returns
        // true.
        if (AnalysisConfig.allowNetworkType.equals("-1")) {
            return true;
        }
        
        String tmp = String.valueOf(Device.getNetType());
        
        String[] net_type_array = AnalysisConfig.allowNetworkType.split(",");
        int length = net_type_array == null ? 0 : net_type_array.length;
        // Zero elements occur only for a setting made of nothing but commas; the whole setting is
        // then compared as one value.
        if (length == 0) {
            return AnalysisConfig.allowNetworkType.equalsIgnoreCase(tmp);
        }
        for (int i = 0; i < length; i++) {
            if (net_type_array[i].equalsIgnoreCase(tmp)) {
                return true;
            }
        }
        return false;
    }
    
}

/*
 * Supports daily sign-in. It keeps an estimate of server time, parses the sign-in response into
 * SignData and builds default SignData and DigestData from a string resource. It also composes the
 * local backup file path from device and user identities. Server time is shared static state: once
 * set from a value, it advances with the local clock.
 */
package app.core;

import app.sign.SignData;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.read.edu.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignManager {
    /**
     * Local clock reading taken when serverTime was last set.
     */
    private static long localTimeBase;
    private static long serverTime;

    public static void setServerTime(long time) {
        serverTime = time;
        localTimeBase = System.currentTimeMillis();
    }

    /**
     * Example: setServerTime(1000) at local time 5000, then a call at local time 5300, gives 1300.
     * Before any set, serverTime is 0 and the local clock is returned.
     */
    public static long getServerTime() {
        return (serverTime != 0) ? (serverTime + (System.currentTimeMillis() - localTimeBase)) : (System.currentTimeMillis());
    }

    public static void noOpWithArgs(String p1, String p2) {
    }

    public static void noOpWithArg(String p1) {
    }

    public static String formatDate(long timeMs) {
        // Formats in the device's default time zone, so one instant can map to different days on
        // devices in different zones.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        return formatter.format(new Date(timeMs));
    }

    /**
     * Returns null for a nonzero code or missing data. A later exception is logged and null is
     * returned; for example, a missing "text" gives null.
     */
    public static SignData parseSignData(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) return null;
        SignData signData = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            // getInt throws when "code" is absent or not a number, and the catch turns that into
            // null.
            int code = json.getInt("code");
            JSONObject data = json.optJSONObject("data");
            if (code != 0 || data == null) return null;
            signData = new SignData();
            signData.url = data.optString("url");
            signData.accumulateTimes = data.optInt("accumulate_times");
            signData.consecTimes = data.optInt("consec_times");
            signData.signed = data.optBoolean("is_signed");
            signData.resignableTimes = data.optInt("resignable_times");
            signData.currentTs = data.optLong("current_ts");
            signData.expired = data.optInt("expired");
            signData.todayGift = data.optInt("today_gift");
            // current_ts is read as seconds and scaled to milliseconds for formatDate.
            signData.formatDate = formatDate((signData.currentTs * 1000));
            signData.userId = getUserID();
            JSONArray textJson = data.optJSONArray("text");
            signData.text = new String[textJson.length()];
            signData.textJson = data.optString("text");
            for (int i = 0; i < textJson.length(); ++i) {
                // The cast fails for a non-string element, and the whole result becomes null.
                signData.text[i] = (String) textJson.get(i);
            }
        } catch (Exception e) {
            LOG.e(e);
            signData = null;
        }
        return signData;
    }

    public static String getUserID() {
        return Account.getInstance().getUserName();
    }

    public static SignData getDefaultSignData() {
        SignData signData = new SignData();
        signData.text = new String[]{APP.getString(R.string.sign_default_text1)};
        signData.isDefault = true;
        signData.url = URL.URL_SIGN_JUMP_DEFAULT;
        return signData;
    }

    public static DigestData getDefaultBookDigest() {
        DigestData info = new DigestData();
        info.mDigest = APP.getString(R.string.sign_default_text1);
        info.mName = "";
        info.isDefault = true;
        info.mPic = "";
        return info;
    }

    /**
     * The path is the backup dir, then the MD5 of the device identity, the user name, "&", the
     * device id and ".sign", so each device and account pair gets its own file.
     */
    public static String getPath() {
        return PATH.getBackupDir() + getSufix() + getUserPath() + ".sign";
    }

    private static final String getSufix() {
        return MD5.getMD5(DeviceIdentity.getIdentity(APP.getAppContext()));
    }

    private static final String getUserPath() {
        String userId = Account.getInstance().getUserName();
        // An invalid user name becomes "", leaving "&" followed by the device id.
        if (StringUtil.isInvalid(userId))
            userId = "";
        return userId + "&" + Device.DEVICE_ID;
    }

    public static String getFormatToday() {
        return formatDate(System.currentTimeMillis());
    }
}

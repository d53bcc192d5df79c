/*
 * Helpers for sign-in: placeholder digest and sign data, yyyyMMdd date formatting, and a backup
 * path built from the hashed device id, the user name and the channel. It also parses the sign
 * response into SignData. A server clock is estimated as the last server timestamp plus the local
 * time elapsed since it was recorded.
 */
package app.sign;

import android.text.TextUtils;

import app.core.DeviceIds;
import app.core.StringUtil;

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

public class SignUtil {

    public static long lastServerTime;
    /**
     * Local millis captured when lastServerTime was set; it serves as the base for the offset in
     * getServerTime.
     */
    public static long localTimeBase;


    public static DigestData createDefaultDigest() {
        DigestData digest = new DigestData();
        digest.mDigest = APP.getString(R.string.sign_default_text1);
        digest.mName = "";
        digest.isDefault = true;
        digest.mPic = "";
        return digest;
    }

    public static SignData createDefaultSignData() {
        SignData data = new SignData();
        data.text = new String[]{APP.getString(R.string.sign_default_text1)};
        data.isDefault = true;
        data.url = URL.URL_SIGN_JUMP_DEFAULT;
        return data;
    }

    public static String formatDate(long mills) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe, and it
        // uses the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(new Date(mills));
    }

    public static String today() {
        return formatDate(System.currentTimeMillis());
    }

    public static String getBackupPath() {
        // For example, a device hash "h", user "u" and channel "c" give the backup dir plus
        // "hu&c.sign".
        return PATH.getBackupDir() + getDeviceMd5() + getUserSuffix() + ".sign";
    }

    public static final String getDeviceMd5() {
        return MD5.getMD5(DeviceIds.getDeviceId(APP.getAppContext()));
    }

    public static String getUserName3() {
        return Account.getInstance().getUserName();
    }

    public static final String getUserSuffix() {
        String userName = Account.getInstance().getUserName();
        // An empty or null user name still yields "&" followed by the channel.
        return (StringUtil.isEmpty(userName) ? "" : userName) + "&" + Device.channel;
    }

    public static SignData parseSignData(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        SignData data = null;
        try {
            JSONObject ret = new JSONObject(json);
            // getInt throws when "code" is missing. The catch returns null.
            int code = ret.getInt("code");
            JSONObject jData = ret.optJSONObject("data");
            if (code == 0 && jData != null) {
                data = new SignData();
                data.url = jData.optString("url");
                data.accumulateTimes = jData.optInt("accumulate_times");
                data.consecTimes = jData.optInt("consec_times");
                data.signed = jData.optBoolean("is_signed");
                data.resignableTimes = jData.optInt("resignable_times");
                data.currentTs = jData.optLong("current_ts");
                data.expired = jData.optInt("expired");
                data.todayGift = jData.optInt("today_gift");
                // current_ts is in seconds, so it is multiplied by 1000 before formatting.
                data.formatDate = SignUtil.formatDate(data.currentTs * 1000);
                data.userId = SignUtil.getUserName3();

                JSONArray text = jData.optJSONArray("text");
                // A missing text array makes text null, the length call then throws, and the catch
                // turns the whole parse into null.
                data.text = new String[text.length()];
                // Also keeps the array's raw JSON text.
                data.textJson = jData.optString("text");
                for (int i = 0; i < text.length(); i++) {
                    // A non-string element throws ClassCastException, which also ends the parse
                    // with null.
                    data.text[i] = (String) text.get(i);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            data = null;
        }
        return data;
    }

    public static void clearSignData(String json) {
    }

    public static void setServerTime(long ts) {
        lastServerTime = ts;
        // Records the local clock at the same moment so that elapsed local time can be added
        // later.
        localTimeBase = System.currentTimeMillis();
    }

    public static long getServerTime() {
        if (lastServerTime != 0) {
            // For example, with a server time of 1000 set when the local time was 5000, a local
            // time of 5600 returns 1600.
            return lastServerTime + (System.currentTimeMillis() - localTimeBase);
        }
        // Until setServerTime is called, lastServerTime is 0 and local time is returned; a server
        // time of 0 is handled the same way.
        return System.currentTimeMillis();
    }

    public static void logEvent(String key, String msg) {

    }

}

/*
 * Holds string keys for log upload settings and builds log identifiers. generateKey combines the
 * current local time with a random suffix, while buildKey and buildFullKey join their arguments.
 */
package app.core;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.Random;

/**
 * 保存部分Key信息
 */
@Deprecated
public class LogKeys {

    public static final String KEY_UPLOAD_TIME = "uploadTime";

    public static final String KEY_NETWORK_TYPE = "networkType";

    public static final String KEY_RESERVE_DAYS = "reserveDays";

    public static final String KEY_MASTER = "master";

    public static final String KEY_SLAVE = "slave";

    public static final String KEY_DATA_POINTS = "dataPoints";

    public static final String KEY_STATIC_DATA = "staticData";

    public static final String KEY_LOGS_DATA = "logsData";

    public static final String KEY_MESSAGE_SIZE = "messageSize";

    // 上传地址
    public static final String KEY_UPLOAD_URL = "uploadUrl";

    /**
     * @return 返回形如 070116235959369812
     */
    @SuppressLint("DefaultLocale")
    public static String generateKey() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // The Random is seeded with the current time, and its value is reduced to at most six
        // digits, which the format zero-pads.
        int millis = Math.abs(new Random(System.currentTimeMillis()).nextInt())%1000000;
        // Each time field takes two digits, with the year taken modulo 100 and the month shifted
        // from 0-based Calendar.MONTH to 1..12, followed by six random digits, 18 characters in
        // all.
        return String.format("%02d%02d%02d%02d%02d%02d%06d",
                year % 100, month, day, hour, minute, second, millis);
    }

    /**
     * No separator goes between version and biz: "v2", "log", "100" give "v2log_100"; buildFullKey
     * puts old first and gives "ov2_log_100" for old "o".
     */
    public static String buildKey(String version, String biz, String postTime) {
        return version + biz + "_" + postTime;
    }

    public static String buildFullKey(String old, String version, String biz, String postTime) {
        return old + version + "_" + biz + "_" + postTime;
    }

}

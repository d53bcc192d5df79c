package com.torbedor.iReader.tools;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings and day comparisons in local time.
 */
public class DATE {

    private static final String FORMAT_YMD = "yyyy-MM-dd";
    private static final String[] DATE_LONG_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", FORMAT_YMD};

    /** The time now, from the server clock when known, else the phone's. */
    public static long getFixedTimeStamp() {
        return Util.getServerTimeOrPhoneTime();
    }

    /** Today as yyyy-MM-dd. */
    public static String getDateYMD() {
        return new SimpleDateFormat(FORMAT_YMD, Locale.US).format(new Date());
    }

    /** The time now as HH:mm. */
    public static String getDateHM() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    /** Today as the number yyyyMMdd. */
    public static int currDate() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /** Compares two yyyy-MM-dd dates: negative, 0 or positive; an unreadable date counts as earliest. */
    public static int compareYMD(String date1, String date2) {
        long t1 = parse(date1, FORMAT_YMD);
        long t2 = parse(date2, FORMAT_YMD);
        return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
    }

    /** Milliseconds of a "yyyy-MM-dd[ HH:mm[:ss]]" time, or 0 when it cannot be read. */
    public static long getDateLong(String date) {
        for (String format : DATE_LONG_FORMATS) {
            long t = parse(date, format);
            if (t != 0) {
                return t;
            }
        }
        return 0;
    }

    public static boolean isSameDayOfMillis(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static long parse(String date, String format) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setLenient(false);
            Date d = sdf.parse(date.trim());
            return d == null ? 0 : d.getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}

package com.torbedor.iReader.voice.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time helpers of the audio part. */
public class TimeUtils {
    private static final long HOUR_MILLIS = 60L * 60 * 1000;

    public static long hour2Millisecond(int hours) {
        return hours * HOUR_MILLIS;
    }

    /** A date as yyyy-MM-dd; times below 10^11 are taken as seconds, larger ones as milliseconds. */
    public static String getDateStr(long time) {
        long millis = time < 100000000000L ? time * 1000 : time;
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }
}

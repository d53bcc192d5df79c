/*
 * Serializable snapshot of a user's sign-in status as parsed from the server. It also carries the
 * owning user and the yyyyMMdd date derived from the server timestamp.
 */
package app.sign;

import java.io.Serializable;
import java.util.Arrays;

public class SignData implements Serializable {

    public String url;
    public int accumulateTimes;
    public int consecTimes;
    public boolean signed;
    public int resignableTimes;
    public long currentTs;
    public int expired;
    public String[] text;
    public String textJson;
    public int todayGift;

    public String userId;
    public String formatDate;

    public boolean isDefault;

    public boolean isToday() {
        // Compares against today's local date string, so a null formatDate gives false instead of
        // throwing.
        return SignUtil.today().equals(formatDate);
    }

    @Override
    public String toString() {
        return "SignData [url=" + url + ", accumulate_times=" + accumulateTimes + ", consec_times=" + consecTimes + ", is_signed=" + signed + ", resignable_times=" + resignableTimes
                + ", current_ts=" + currentTs + ", expired=" + expired + ", text=" + Arrays.toString(text) + ", textJson=" + textJson + ", today_gift=" + todayGift + ", userId=" + userId
                + ", formatDate=" + formatDate + ", isDefault=" + isDefault + "]";
    }
}

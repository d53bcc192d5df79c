package app.core;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

/**
 * Codes from getNetworkType index into R.array.diagnose_net_type by way of getNetworkTypeName.
 */
public class NetworkUtils {

    public static final String TAG = "ft";

    public static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    public static final int NET_TYPE_0 = 0;
    public static final int NET_TYPE_1 = 1;
    public static final int NET_TYPE_2 = 2;
    public static final int NET_TYPE_3 = 3;
    public static final int NET_TYPE_4 = 4;
    public static final int NET_TYPE_5 = 5;
    public static final int NET_TYPE_6 = 6;
    public static final int NET_TYPE_7 = 7;
    public static final int NET_TYPE_8 = 8;
    public static final int NET_TYPE_9 = 9;
    public static final int NET_TYPE_10 = 10;
    public static final int NET_TYPE_11 = 11;
    public static final int NET_TYPE_12 = 12;
    public static final int NET_TYPE_13 = 13;
    public static final int NET_TYPE_14 = 14;
    public static final int NET_TYPE_15 = 15;
    public static final int NET_TYPE_16 = 16;
    public static final int NET_TYPE_17 = 17;
    public static final int NET_TYPE_18 = 18;
    public static final int NET_TYPE_19 = 19;
    public static final int NET_TYPE_20 = 20;
    public static final int NET_TYPE_21 = 21;
    public static final int NET_TYPE_22 = 22;
    public static final int NET_TYPE_23 = 23;

    /**
     * 中国移动
     */
    public static final String APN_CMWAP = "cmwap";
    public static final String APN_CMNET = "cmnet";
    /**
     * 中国联通
     */
    public static final String APN_3GNET = "3gnet";
    public static final String APN_UNINET = "uninet";
    public static final String APN_3GWAP = "3gwap";
    public static final String APN_UNIWAP = "uniwap";
    /**
     * 中国电信
     */
    public static final String APN_CTWAP = "ctwap";
    public static final String APN_CTNET = "ctnet";

    public static boolean is3GOrAbove(Context context) {
        if (context == null) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }

        int networkType = NET_TYPE_0;
        try {
            // A SecurityException leaves NET_TYPE_0, which is reported as false.
            networkType = telephonyManager.getNetworkType();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case 17:
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the app context and reports true if any network is CONNECTED, not only the active one.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager wm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wm == null)
            return false;

        NetworkInfo netInfoArr[] = wm.getAllNetworkInfo();
        if (netInfoArr != null && netInfoArr.length > 0) {
            for (int i = 0; i < netInfoArr.length; i++)
                if (netInfoArr[i].getState() == NetworkInfo.State.CONNECTED)
                    return true;
        }
        return false;
    }

    /**
     * 当前网络类型是否为WIFI
     */
    public static boolean isWifi(Context context) {
        // True only for an active, available WIFI network.
        return getNetworkType(context) == NET_TYPE_4;
    }

    public static boolean isLte(Context context) {
        if (context == null) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        // A SecurityException is printed and reported as false.
        try {
            int networkType = telephonyManager.getNetworkType();
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                return true;
            } else {
                return false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getNetworkTypeName(Context context) {
        if (context == null) {
            return null;
        }
        // The array needs at least 20 entries, since index 19 is read.
        String[] arrNetworkType = APP.getResources().getStringArray(R.array.diagnose_net_type);
        int netType = getNetworkType(context);
        // Codes 0 to 3, 23 and any unknown value all share entry 19.
        switch (netType) {
            case NET_TYPE_0:
            case NET_TYPE_1:
            case NET_TYPE_2:
            case NET_TYPE_3:
            default:
                return arrNetworkType[19];
            case NET_TYPE_4:
                return arrNetworkType[0];
            case NET_TYPE_5:
                return arrNetworkType[12];
            case NET_TYPE_6:
                return arrNetworkType[9];
            case NET_TYPE_7:
                return arrNetworkType[11];
            case NET_TYPE_8:
                return arrNetworkType[8];
            case NET_TYPE_9:
                return arrNetworkType[10];
            case NET_TYPE_10:
                return arrNetworkType[7];
            case NET_TYPE_11:
                return arrNetworkType[6];
            case NET_TYPE_12:
                return arrNetworkType[3];
            case NET_TYPE_13:
                return arrNetworkType[5];
            case NET_TYPE_14:
                return arrNetworkType[2];
            case NET_TYPE_15:
                return arrNetworkType[4];
            case NET_TYPE_16:
                return arrNetworkType[1];
            case NET_TYPE_17:
                return arrNetworkType[18];
            case NET_TYPE_18:
                return arrNetworkType[15];
            case NET_TYPE_19:
                return arrNetworkType[17];
            case NET_TYPE_20:
                return arrNetworkType[14];
            case NET_TYPE_21:
                return arrNetworkType[16];
            case NET_TYPE_22:
                return arrNetworkType[13];
        }
    }

    /**
     * Returns 23 for a null context or missing manager, 0 when no network is active and available,
     * 4 for WIFI, and 5 to 22 for the mobile APN cases.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return NET_TYPE_23;
        }
        ConnectivityManager mConnMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnMan == null) {
            return NET_TYPE_23;
        }
        NetworkInfo netInfo = mConnMan.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable()) {
            int type = netInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return NET_TYPE_4;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // Each APN family has three codes: 3G with LTE, 3G without LTE, then below 3G. For
                // ctwap these are 5, 7 and 9.
                boolean is3G = is3GOrAbove(context);
                Cursor c = null;
                try {
                    // The preferred APN's "user" column is checked first. A prefix match here
                    // returns before extra info is looked at.
                    c = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
                    if (null != c) {
                        //获取当前在用的APN接入点
                        c.moveToFirst();
                        String user = c.getString(c.getColumnIndex("user"));
                        if (!TextUtils.isEmpty(user)) {
                            if (user.startsWith(APN_CTWAP)) {
                                return is3G ? (isLte(context) ? NET_TYPE_5 : NET_TYPE_7) : NET_TYPE_9;
                            } else if (user.startsWith(APN_CTNET)) {
                                return is3G ? (isLte(context) ? NET_TYPE_6 : NET_TYPE_8) : NET_TYPE_10;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed query is only logged; the extra-info check still runs.
                    LOG.e("query CT fail" + e);
                } finally {
                    if (c != null) {
                        // Runs on the early returns too, so the cursor is always closed.
                        c.close();
                    }

                }
                String typeName = netInfo.getExtraInfo();
                if (typeName != null) {
                    // Extra info needs an exact match after lower-casing, unlike the prefix match
                    // on "user".
                    typeName = typeName.toLowerCase();
                    if (typeName.equals(APN_CMWAP)) {
                        return is3G ? (isLte(context) ? NET_TYPE_11 : NET_TYPE_13) : NET_TYPE_15;
                    } else if (typeName.equals(APN_CMNET)) {
                        return is3G ? (isLte(context) ? NET_TYPE_12 : NET_TYPE_14) : NET_TYPE_16;
                    } else if (typeName.equals(APN_3GNET) || typeName.equals(APN_UNINET)) {
                        return is3G ? (isLte(context) ? NET_TYPE_18 : NET_TYPE_20) : NET_TYPE_22;
                    } else if (typeName.equals(APN_3GWAP) || typeName.equals(APN_UNIWAP)) {
                        return is3G ? (isLte(context) ? NET_TYPE_17 : NET_TYPE_19) : NET_TYPE_21;
                    }
                }
            }
            // Mobile networks with no recognized APN, and other network types, end here.
            return NET_TYPE_23;
        }
        return NET_TYPE_0;
    }

}

/*
 * Reads phone type, SIM details, network type and identifiers through Android's TelephonyManager.
 * When the manager is missing or a call is refused, the methods fall back to 0, an empty string or
 * SIM_STATE_UNKNOWN instead of failing. The manager is fetched from the first context that reaches
 * getTelephonyManager and then cached in a static field for every later call. The phone number and
 * the subscriber ID are also gated on WelcomeDialogHelper.isNetWarnEnabled(). The phone number
 * additionally requires the READ_PHONE_STATE permission.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;

public class TelephonyUtil {

    /**
     * Stays null only while getSystemService returns null, so lookups are retried until one
     * succeeds.
     */
    private static TelephonyManager telephonyManager;

    public static final int getPhoneType(Context context) {
        TelephonyManager localTelephonyManager = getTelephonyManager(context);
        int result = 0;
        if (localTelephonyManager != null)
            try {
                result = localTelephonyManager.getPhoneType();
            } catch (SecurityException e) {
                e.printStackTrace();
                return 0;
            }
        return result;
    }

    public static final String getSimOperator(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return (manager == null) ? "" : manager.getSimOperator();
    }

    public static final String getSimOperatorName(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return (manager == null) ? "" : manager.getSimOperatorName();
    }

    /**
     * Returns an empty string unless the gate and the permission both pass, a manager exists, and
     * the number is non-empty and does not start with 0. Any Throwable also yields an empty
     * string.
     */
    public static final String getLine1Number(Context context) {
        if (!WelcomeDialogHelper.isNetWarnEnabled()) {
            return "";
        }
        if (!PermissionUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        TelephonyManager localTelephonyManager = getTelephonyManager(context);
        String result = "";
        try {
            if (localTelephonyManager != null && !TextUtils.isEmpty(localTelephonyManager.getLine1Number())) {
                result = localTelephonyManager.getLine1Number();
                // For example, a value beginning with '0' is dropped, while one beginning with '+'
                // is kept.
                if (result.startsWith("0"))
                    result = "";
            }
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Gives an empty string when there is no manager or when the call throws SecurityException.
     * Otherwise it passes through whatever the manager returns.
     */
    public static final String getSimSerialNumber(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        String result = "";
        if (manager != null) {
            try {
                result = manager.getSimSerialNumber();
            } catch (SecurityException e) {
                e.printStackTrace();
                return "";
            }
        }
        return result;
    }

    public static final int getSimState(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return (manager == null) ? TelephonyManager.SIM_STATE_UNKNOWN : manager.getSimState();
    }

    /**
     * With the SIM state READY this returns the operator code. In every other state, including
     * when no manager exists, it returns an empty string.
     */
    public static final String getSimOperatorIfReady(Context context) {
        return isSimReady(context) ? getSimOperator(context) : "";
    }

    public static final String getSubscriberId(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        String result = "";

        // Unlike getLine1Number, no permission is checked first; a SecurityException is instead
        // caught and turned into an empty string.
        if (manager != null && WelcomeDialogHelper.isNetWarnEnabled()) {
            try {
                result = manager.getSubscriberId();
            } catch (SecurityException e) {
                e.printStackTrace();
                return "";
            }
        }

        return result;
    }

    /**
     * Returns false when no manager exists, as isSimReady does, so false from either method does
     * not imply the opposite SIM state.
     */
    public static final boolean isSimAbsent(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Once the field is set, the context passed to later calls is ignored.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (telephonyManager == null) {
            synchronized (TelephonyUtil.class) {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
        }
        return telephonyManager;
    }

    private TelephonyUtil() {

    }

    public static final boolean isSimReady(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * 获取当前移动网络类型
     *
     * @param context
     * @return int
     */
    public static final int getNetworkType(Context context) {
        // Falls back to 0 when there is no manager or a SecurityException is thrown, and logs the
        // resulting type in either case.
        TelephonyManager manager = getTelephonyManager(context);
        int result = 0;
        if (manager != null) {
            try {
                result = manager.getNetworkType();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        LOG.I("LOG", "type:" + result);
        return result;
    }

    /**
     * Delegates to DeviceInfor.getDeviceId() without consulting the telephony manager.
     */
    public static final String getDeviceId(Context context) {
        return DeviceInfor.getDeviceId();
    }
}

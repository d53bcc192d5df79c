/*
 * Gathers device, display, SIM and network facts into static fields and turns them into request
 * parameters. init records build info and measures the display; initPrivacySensitiveInfo runs only
 * when WelcomeDialogHelper.isNetWarnEnabled() is true, reads the Android ID, SIM operator, ROM
 * channel and OAID, and then builds the cached query string through setURL. getBaseParams and
 * setURL read the same static state, so fields not yet filled appear there as null or defaults.
 * Network status is packed into one integer by getNetAndApnType and unpacked by parserNetType. The
 * display helpers derive screen size classes, the diagonal in inches and the navigation bar size.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.ta.utdid2.device.UTDevice;
import com.umeng.commonsdk.UMConfigure;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Random;

import app.core.DigitMapper;

/**
 * Every member is static, so all callers in the process share this state. Only init and getURL are
 * synchronized; the lazy getters can run before or alongside the init methods.
 */
public class DeviceInfor {

    // 网络类型
    public static final int         NET_UNKNOW              = -1;
    /**
     * These are the categories parserNetType returns. getLastNetType returns whatever setNetType
     * stored, which matches this scale only if the caller used these constants.
     */
    public static final int         NET_WIFI                = 1;      // wifi
    public static final int         NET_2G                  = 2;      // 2G
    public static final int         NET_3G                  = 3;      // 3G
    public static final int         NET_4G                  = 4;      // 4G

    /**
     * The SIM codes are kept as strings in simType. initDeviceIdentifiers writes "0", "1" or "3"
     * for known operator groups, and the "2" of SIM_INVALID is the default.
     */
    public static final int         SIM_UNICOM              = 1;      // 联通卡
    public static final int         SIM_TELECOM             = 3;      // 电信卡
    public static final int         SIM_MOBILE              = 0;
    public static final int         SIM_INVALID             = 2;

    /**
     * Zero is both the result of getNetworkTypeCode when no telephony data is available and the
     * telephony type value at which it stops early.
     */
    private static final int        simNoneNetType          = 0;
    /**
     * 99 fills the two-digit APN slot when the APN part is unknown, so parserNetType sees apnType
     * 99 and reports NET_UNKNOW.
     */
    private static final int        netTypeError            = 99;

    /**
     * Each field of the packed network code takes two decimal digits, so a field must stay below
     * 100 or it spills into the next field.
     */
    private static final int        netTypeCodeMultiplier   = 100;

    /**
     * Holds -1 until setNetType stores a value.
     */
    private static int              lastNetType             = -1;

    private static String           buildDisplay;
    /**
     * Both inch fields are zero until initDisplayMetrics runs, so getScreenInch reports THREE
     * before then.
     */
    private static int              screenInchRounded;
    private static float            screenInchValue;
    /**
     * Holds ydpi when it is close to densityDpi, and densityDpi otherwise. It is the divisor for
     * the diagonal in inches.
     */
    private static float            densityDpiY;
    public static String            mAndroidVersion;
    /**
     * screenWidth always holds the shorter side and screenHeight the longer, whatever the
     * orientation. Zero means not yet measured and triggers lazy measurement.
     */
    private static int              screenWidth;
    private static int              screenHeight;
    public static int               mSDKVersion;
    /**
     * The cached query string built by setURL. It stays empty until the first setURL or getURL
     * call.
     */
    private static String           url;
    public static boolean           mIsReportImei;
    // 当前司卡信息，域名后拼接
    private static String           simType;
    // ICCID
    private static String           iccid;
    // 中心手机型号，如vivo Y20T
    public static String            mModelNumber;
    // Rom渠道号
    private static String           romId                   = "";
    // 中心手机品牌，如vivo
    public static String            mBrand;

    // 屏幕尺寸
    private static String           lcdType;
    /**
     * Null until read, and only read while the net-warn gate is enabled.
     */
    private static String  androidId;
    /**
     * Null until initDisplayMetrics classifies the diagonal.
     */
    public static ScreenType        mScreenType;

    /**
     * Reads the metrics again on every call, so the result follows the current orientation.
     * DisplayHeight() instead returns the cached longer side.
     */
    public static int DisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    /**
     * Returns the cached longer side of the real display and measures it on first use.
     */
    public static int DisplayHeight() {
        if (screenHeight == 0) {
            initDisplayMetrics();
        }
        return screenHeight;
    }

    /**
     * Reads the metrics on every call, so the value depends on orientation.
     */
    public static int DisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    /**
     * Returns the cached shorter side of the real display and measures it on first use.
     */
    public static int DisplayWidth() {
        if (screenWidth == 0) {
            initDisplayMetrics();
        }
        return screenWidth;
    }

    public enum ScreenType {
        PHONE,
        PAD,
        TV;

        /**
         * A rounded diagonal of 1 to 6 gives PHONE and 7 to 14 gives PAD. Anything else is TV,
         * including 0 (not measured yet) and 15 or more. For example, 6 gives PHONE and 10 gives
         * PAD.
         */
        public static ScreenType fromInch(int inch) {
            ScreenType screenType = TV;
            if (inch > 0 && inch <= 6) {
                screenType = PHONE;
            } else if (inch > 6 && inch < 15) {
                screenType = PAD;
            }
            return screenType;
        }
    }

    public static boolean isDictUnsupportedDevice() {
        return false;
    }

    /**
     * The buckets returned by getScreenInch.
     */
    public enum ScreenInch {
        THREE,
        FOUR,
        FIVE,
        SIX,
        SEVEN,
        TEN;
    }

    /**
     * Packs the telephony type and its class as type + 100 × class. For example, type 13 with
     * class 3 gives 313. It returns 0 for a null context, a missing service or an unknown (0)
     * type.
     */
    private static int getNetworkTypeCode(Context context) {
        if (context == null) {
            return simNoneNetType;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return simNoneNetType;
        }

        int type = tm.getNetworkType();

        if (type == simNoneNetType) {
            return simNoneNetType;
        }

        Class<?> clazz = tm.getClass();
        int networkClass = simNoneNetType;
        try {
            // getNetworkClass is a hidden TelephonyManager method reached by reflection. If it is
            // missing or throws, the class stays 0 and only the type remains in the code.
            Method method = clazz.getDeclaredMethod("getNetworkClass", int.class);
            networkClass = (Integer) method.invoke(tm, type);
        } catch (Exception e) {
        }

        return type + netTypeCodeMultiplier * networkClass;
    }

    /**
     * Used by init: it measures the display and presets simType to "2" until initDeviceIdentifiers
     * finds an operator. With a null context both steps are skipped, so the screen fields stay
     * zero and the next init call retries.
     */
    private static void setDefaultSimType(Context context) {
        if (context == null) {
            return;
        }
        
        initDisplayMetrics();
        simType = String.valueOf(SIM_INVALID);
    }

    private static void initBuildInfo() {
        mBrand = android.os.Build.BRAND;
        mModelNumber = android.os.Build.MODEL;
        mAndroidVersion = android.os.Build.VERSION.RELEASE;

        // Build.DISPLAY is cut to its first 32 characters.
        buildDisplay = android.os.Build.DISPLAY;
        if (buildDisplay != null && buildDisplay.length() > 32) {
            buildDisplay = buildDisplay.substring(0, 32);
        }

        mSDKVersion = android.os.Build.VERSION.SDK_INT;
    }

    private static final String NAVIGATION_BAR_HEIGHT_KEY = "navigation_bar_height";

    /**
     * Resolves a framework dimension by name and returns 0 when the platform does not define it.
     */
    private static int getDimenByName(Resources resources, String name) {
        final int id = resources.getIdentifier(name, "dimen",
                "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        } else {
            return 0;
        }
    }

    /**
     * On API 17 and later, getRealMetrics replaces the values with the full physical display size.
     * Older releases keep the application resources' metrics.
     */
    private static void initDisplayMetrics() {
        DisplayMetrics metrics = IreaderApplication.getInstance().getResources().getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = ((WindowManager) APP.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getRealMetrics(metrics);
        }


        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Normalizing to shorter and longer sides makes the cached values and the LCD bucket the
        // same in portrait and landscape.
        screenWidth = width < height ? width : height;
        screenHeight = width <= height ? height : width;

        float ydpi = metrics.ydpi;
        int dpi = metrics.densityDpi;
        // ydpi is accepted only inside (dpi×4/5, dpi×6/5), computed with integer division. For
        // example, dpi 440 gives the range 352 to 528, and a ydpi outside it falls back to
        // densityDpi.
        if (ydpi > dpi * 4 / 5 && ydpi < dpi * 6 / 5) {
            densityDpiY = ydpi;
        } else {
            densityDpiY = dpi;
        }

        // Example: 1080×2340 at 440 dpi gives sqrt(1,166,400 + 5,475,600) ≈ 2577.2 pixels, about
        // 5.86 inches, which rounds to 6 and classifies as PHONE.
        double screenInchTarget = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2)) / densityDpiY;
        screenInchValue = (float) screenInchTarget;
        screenInchRounded = Math.round(screenInchValue);
        LOG.E("LOG", "initDisplayMetrics ScreenInch:" + screenInchRounded + "," + screenInchValue + " mScreenWidth:" + screenWidth + " mScreenHeight:" + screenHeight);
        mScreenType = ScreenType.fromInch(screenInchRounded);
        // getLCDType recomputes only while lcdType is null, so once this runs the LCD bucket stays
        // fixed.
        lcdType = getLCDType();
    }


    /**
     * Returns 0 for a null context.
     */
    public static final float displayDensity(Context context) {
        float ret = 0.0f;
        if (null == context) {
            return ret;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ret = dm.density;
        return ret;
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties.get. Any failure
     * leaves romId as "".
     */
    private static void initRomChannel() {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class);
            romId = (String) method.invoke(clazz, "ro.ireader.channel");
        } catch (Throwable th) {
            romId = "";
        }
    }

    /**
     * Remeasures the display and resets simType to "2" before probing identifiers. The Android ID
     * and operator lookup each re-check the net-warn gate.
     */
    private static void initDeviceIdentifiers(Context context) {
        if (context == null) {
            return;
        }

        initDisplayMetrics();
        simType = String.valueOf(SIM_INVALID);

        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable th) {
            }
        }

        // Loads the OAID last persisted by saveOaid, so a known value is available before the OAID
        // callback arrives.
        oaid = SPHelperTemp.getInstance().getString(OAID_PREF_KEY, "");

        if (PermissionUtils.isPermissionGranted("android.permission.READ_PHONE_STATE")
                && WelcomeDialogHelper.isNetWarnEnabled()) {
            TelephonyManager tm;
            try {
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // If there is no telephony service, the method returns early and simType keeps the
                // default "2".
                if (tm == null) {
                    return;
                }
            } catch (Throwable th) {
                return;
            }

            int iSimState = tm.getSimState();
            // The operator is read only when the SIM state is READY. Other states leave simType at
            // "2".
            if (iSimState == TelephonyManager.SIM_STATE_READY) {
                String simCode = tm.getSimOperator();
                if (simCode.length() > 0) {
                    // Three fixed groups of operator codes map to "0", "1" and "3".
                    if (simCode.equals("46000") || simCode.equals("46002") || simCode.equals("46007")) {
                        simType = "0";
                    } else if (simCode.equals("46001")) {
                        simType = "1";
                    } else if (simCode.equals("46003") || simCode.equals("46005") || simCode.equals("46011")) {
                        simType = "3";
                    } else {
                        // An operator outside those groups is stored as its raw operator code
                        // string.
                        simType = simCode;
                    }
                }
            }
        }
    }

    private static String oaid;
    private static final String OAID_PREF_KEY = "sp_key_miithelper_oaid";

    /**
     * Builds the URL once, on first demand. Later state changes show up only after setURL runs
     * again, which saveOaid and initPrivacySensitiveInfo do.
     */
    private static String ensureUrl(Context context) {
        if (TextUtils.isEmpty(url)) {
            setURL(context);
        }
        return url;
    }

    @Nullable
    public static String getAndroidId() {
        // Retries on each call while the ID is empty and the gate is open. A thrown exception
        // leaves the field unchanged, so the result can be null.
        if (TextUtils.isEmpty(androidId) && WelcomeDialogHelper.isNetWarnEnabled()) {
            try {
                androidId = Settings.Secure.getString(APP.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable th) {
            }
        }
        return androidId;
    }

    /**
     * Carries the same keys as setURL, without pc and p7. Only p16 and p22 are URL-encoded. p21
     * and p31 are computed on each call, and the other values come from the static fields as they
     * stand.
     */
    public static ArrayMap<String, String> getBaseParams(Context context) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("p2", Device.getP2());
        params.put("p3", Device.APP_UPDATE_VERSION);
        params.put("p4", "501603");
        params.put("p5", TextUtils.isEmpty(lcdType) ? getLCDType() : lcdType);// 屏幕尺寸
        params.put("p6", shiftDigits(iccid));
        params.put("p9", simType);
        params.put("p12", romId); // ROM 渠道号
        params.put("p16", urlEncode(mModelNumber));
        params.put("p21", String.valueOf(getNetAndApnType(context)));
        params.put("p22", urlEncode(mAndroidVersion));
        params.put("p25", String.valueOf(getAppVersionCode(context)));
        params.put("p26", String.valueOf(mSDKVersion));
        params.put("p28", oaid);
        params.put("p31", DigitMapper.encode(getAndroidId()));
        params.put("p33", getApkPackageName());
        params.put("p34", Build.BRAND);
        return params;
    }

    public static float getDensityDpiY() {
        return densityDpiY;
    }

    /**
     * 获得机器唯一标识，依次为缓存值、Android ID、OAID 或 UTDID。<br/>
     * 警告！！！
     * 此接口会影响IMEI的返回的结果情况，若上报后台服务，请注意。
     */
    public static String getDeviceId() {
        // Tried in order: the cached ID, androidId, oaid, then a UTDID when permission and gate
        // allow it.
        if (!TextUtils.isEmpty(DeviceInfor.cachedDeviceId))
            return DeviceInfor.cachedDeviceId;

        if (!TextUtils.isEmpty(androidId))
            return androidId;

        if (!TextUtils.isEmpty(oaid))
            return oaid;

        if (PermissionUtils.isPermissionGranted("android.permission.READ_PHONE_STATE")
                && WelcomeDialogHelper.isNetWarnEnabled()) {
            try {
                // The UTDID is URL-encoded before it is returned.
                String IMEI = UTDevice.getUtdid(APP.getAppContext());
                IMEI = Util.urlEncode(IMEI);
                return IMEI;
            } catch (Throwable th) {
                // If the UTDID lookup throws, the result is a fresh random 8-digit number from
                // 10000000 to 99999998, so it differs on every call.
                return String.valueOf(new Random().nextInt(89999999) + 10000000);
            }
        }

        // Without READ_PHONE_STATE or the gate, a fixed string of 24 'f' characters is returned.
        return "ffffffffffffffffffffffff";
    }

    private static String cachedDeviceId;

    /**
     * Maps Build.BRAND, ignoring case, to the settings key that navigationGestureEnabled reads. An
     * empty or unlisted brand uses NAVIGATIONBAR_IS_MIN.
     */
    public static String getDeviceInfo() {
        String deviceInfor;
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            deviceInfor = NAVIGATIONBAR_IS_MIN;
        } else if (brand.equalsIgnoreCase("HUAWEI")) {
            deviceInfor = NAVIGATIONBAR_IS_MIN;
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            deviceInfor = "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("Meitu")) {
            deviceInfor = "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            deviceInfor = "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            deviceInfor = "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("GIONEE")) {
            deviceInfor = "gesture_replace_navigation_bar";
        } else if (brand.equalsIgnoreCase("OnePlus")) {
            deviceInfor = "oneplus_fullscreen_gesture_type";
        } else {
            deviceInfor = NAVIGATIONBAR_IS_MIN;
        }
        return deviceInfor;
    }

    public static String getICCID() {
        return iccid;
    }

    public static String getIMEI() {
        // Returns the device ID with its digits turned into letters. For example, "a12" becomes
        // "aBC".
        return shiftDigits(getDeviceId());
    }

    /**
     * @return 终端设备的LCD类型
     */
    public static String getLCDType() {

        // Lazy measurement here fills only the screen dimensions, not the inch fields or
        // mScreenType.
        if (lcdType == null) {

            if (screenWidth == 0 || screenHeight == 0) {
                DisplayMetrics metrics = IreaderApplication.getInstance().getResources().getDisplayMetrics();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Display display = ((WindowManager) APP.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    display.getRealMetrics(metrics);
                }


                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                screenWidth = width < height ? width : height;
                screenHeight = width <= height ? height : width;
            }

            // The buckets go by pixel count. For example, 720×1280 = 921,600 falls in the
            // ≤1,024,000 bucket ("16"), and 1080×2340 = 2,527,200 gives "19".
            int pixls = screenWidth * screenHeight;
            if (pixls <= 640 * 480) {
                lcdType = "10";
            } else if (pixls <= 960 * 540) {
                lcdType = "12";
            } else if (pixls <= 1280 * 800) {
                lcdType = "16";
            } else {
                lcdType = "19";
            }
        }
        return lcdType;
    }

    /**
     * Returns the value last stored by setNetType; the context is checked only for null.
     */
    public static int getLastNetType(Context context) {
        if (context == null) {
            return NET_UNKNOW;
        }
        return lastNetType;
    }

    public static int getNavigationBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // In multi-window mode the size comes straight from the platform dimension for the current
        // orientation.
        if (APP.isInMultiWindowMode) {
            return getNavigationBarHeightNew(activity);
        } else if ((Util.isEMUI() || DiffShapeScreenUtil.isDiffScreenHuaWei()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources res = activity.getResources();
            if (hasHWNavigationBar(activity)) {
                return getDimenByName(res, NAVIGATION_BAR_HEIGHT_KEY);
            } else {
                return 0;
            }
        } else {
            // 全面屏机型，手势开启后，navigationbar height 默认为 0
            if (navigationGestureEnabled(activity)) {
                return 0;
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (display == null) {
                // 异常机型
                return 0;
            }
            int contentBottom = 0;
            try {
                contentBottom = activity.getWindow().getDecorView().findViewById(android.R.id.content).getBottom();
            } catch (Exception e) {
            }

            // In portrait, the larger of the metrics height and the content view's bottom is used,
            // so content that already reaches lower is not counted as bar.
            int screenH = activity.getResources().getDisplayMetrics().heightPixels;
            int screenW = activity.getResources().getDisplayMetrics().widthPixels;
            if (screenH > screenW) {
                // 竖屏
                screenH = Math.max(contentBottom, screenH);
            }

            DisplayMetrics dm = new DisplayMetrics();
            try {
                @SuppressWarnings("rawtypes")
                Class c = Class.forName("android.view.Display");
                @SuppressWarnings("unchecked")
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
                // The bar size is the real size minus the app size. For example, a real height of
                // 2340 with an app height of 2210 gives 130; landscape uses widths instead.
                if (screenH > screenW) {
                    screenH = dm.heightPixels - screenH;
                    return screenH;
                }

                screenW = dm.widthPixels - screenW;
                return screenW;
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
        return 0;
    }

    /**
     * 竖屏时返回导航栏高度，横屏时返回导航栏宽度
     */
    public static int getNavigationBarHeightNew(Activity activity) {
        // Picks navigation_bar_height or navigation_bar_width by comparing the display's current
        // height and width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display.getHeight() > display.getWidth()) {
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            int navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            return navigationBarHeight;
        } else {
            int resourceId = activity.getResources().getIdentifier("navigation_bar_width", "dimen", "android");
            int navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            return navigationBarHeight;
        }
    }

    /**
     * 返回当前用户网络状况
     * 结果为 网络类别 * 10000 + 网络类型 * 100 + APN 类型
     */
    public static int getNetAndApnType(Context context) {
        // When the gate is closed the result is 99, which parserNetType decodes as NET_UNKNOW.
        if (!WelcomeDialogHelper.isNetWarnEnabled()) {
            return netTypeError;
        }
        int netType = netTypeError;

        int netWorkId = netTypeError;
        try {
            // The result is class×10000 + type×100 + APN code. For example, class 3, type 13 and
            // APN code 1 give 31301. If anything throws, the value stays 99.
            netWorkId = getNetworkTypeCode(context) * netTypeCodeMultiplier + getNetTypeOrError(context);
        } catch (Throwable th) {
        }
        netType = netWorkId;

        return netType;
    }

    private static int getNetTypeOrError(Context context) {
        if (context == null) {
            return netTypeError;
        }
        // NET_UNKNOW (-1) is replaced with 99 so that it fits the two-digit APN slot.
        int netType = getNetTypeImmediately(context);
        if (netType == -1) {
            netType = netTypeError;
        }
        return netType;
    }

    /**
     * Reads the brand-specific key from Settings.Global, then Settings.System if that gives 0.
     * Below API 17 the result is always false.
     */
    public static boolean navigationGestureEnabled(Context context) {
        int val = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val = Settings.Global.getInt(context.getContentResolver(), DeviceInfor.getDeviceInfo(), 0);
            if (val == 0) {
                val = Settings.System.getInt(context.getContentResolver(), DeviceInfor.getDeviceInfo(), 0);
            }
        }
        return val != 0;
    }

    /**
     * 将 getNetAndApnType 的结果解析为 NET_* 类型
     */
    public static int parserNetType() {
        // Example: 31301 splits into apnType 1, networkType 13 and networkClass 3. It returns
        // NET_4G because the class is checked before the type.
        int netAndApnType = getNetAndApnType(APP.getAppContext());
        int apnType = netAndApnType % 100;
        int networkType = netAndApnType / 100 % 100;
        int networkClass = netAndApnType / 10000 % 100;
        if (apnType == netTypeError) {
            return NET_UNKNOW;
        }
        // APN 类型 3 表示 wifi
        if (apnType == 3) {
            return NET_WIFI;
        }
        if (networkClass == 3) {
            return NET_4G;
        }
        if (networkClass == 2) {
            return NET_3G;
        }
        if (networkClass == 1) {
            return NET_2G;
        }
        // Reached when the class is 0, for example when the reflective getNetworkClass call
        // failed. The telephony type then decides.
        switch (networkType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return NET_2G;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return NET_3G;
            case 13:
                return NET_4G;
            default:
                // With neither a known class nor a known type, the APN code decides. For example,
                // code 9 gives NET_2G and code 5 gives NET_3G.
                if (apnType == 0 || apnType == 1 || apnType == 2) {
                    return NET_2G;
                }
                if (apnType == 4 || apnType == 5) {
                    return NET_3G;
                }
                if (apnType == 8 || apnType == 9 || apnType == 10) {
                    return NET_2G;
                }
                // Any other combination with a nonzero class and type counts as 3G; otherwise the
                // result is unknown.
                if (networkClass != 0 && networkType != 0) {
                    return NET_3G;
                }
                return NET_UNKNOW;
        }
    }

    /**
     * Returns getNetTypeImmediately's code, which can be an APN-style value rather than a NET_*
     * constant.
     */
    public static int getNetType(Context context) {
        if (context == null) {
            return NET_UNKNOW;
        }
        return getNetTypeImmediately(context);
    }

    public static String getApkPackageName() {
        return "com.torbedor.read.edu";
    }

    public static int getAppVersionCode(Context context) {
        return 14091953;
    }

    /**
     * A null context or API below 17 counts as having a bar. Otherwise the bar is present unless
     * the navigationbar_is_min global setting is nonzero.
     */
    public static boolean hasHWNavigationBar(Context context) {
        if (context == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int navigationBarIsMin =
                    Settings.Global.getInt(context.getContentResolver(), NAVIGATIONBAR_IS_MIN, 0);
            return navigationBarIsMin == 0;
        } else {
            return true;
        }
    }

    /**
     * 判断当前设备是否有虚拟导航栏
     */
    public static boolean hasNavigationBar(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            return false;
        }
        // As named here, widthPixels holds the display height and heightPixels holds the width.
        int widthPixels = display.getHeight();
        int heightPixels = display.getWidth();
        boolean hasNavigationBar = true;
        try {
            Method mGetRawH = Display.class.getMethod("getRealSize", Point.class);
            Point point = new Point();
            mGetRawH.setAccessible(true);
            mGetRawH.invoke(display, point);
            int realHeight = point.y;
            int realWidth = point.x;
            // When the display height exceeds the width, a bar is reported if the real height
            // differs. Otherwise either dimension differing counts as a bar.
            if(widthPixels > heightPixels)
                hasNavigationBar = realHeight != widthPixels;
            else
                hasNavigationBar = (realWidth != heightPixels || realHeight != widthPixels);
        } catch (Exception e) {
            LOG.e(e);
        }
        return hasNavigationBar;
    }

    public static boolean isCanImmersive(Context context) {
        boolean isCanFullScreen = true;
        // Below API 19 the result is false; a null display gives true.
        if (Build.VERSION.SDK_INT < 19) {
            return false;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            return isCanFullScreen;
        }
        // As in hasNavigationBar, widthPixels holds the height and heightPixels holds the width.
        int widthPixels = display.getHeight();
        int heightPixels = display.getWidth();
        int realHeight = 0;
        try {
            Method mGetRawH = Display.class.getMethod("getRealSize", Point.class);
            Point point = new Point();
            mGetRawH.setAccessible(true);
            mGetRawH.invoke(display, point);
            realHeight = point.y;
            isCanFullScreen = true;
            if (widthPixels > heightPixels) {
                boolean hasNavigationBar = false;
                try {
                    // A true flag under "HAS_NAVIGATIONBAR" is kept in preferences. Once the
                    // current activity shows a navigationBarBackground view, later calls skip the
                    // view lookup.
                    hasNavigationBar = SPHelperTemp.getInstance().getBoolean("HAS_NAVIGATIONBAR", false);
                    if (!hasNavigationBar) {
                        if (APP.getCurrActivity().getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground) != null) {
                            hasNavigationBar = true;
                        } else {
                            hasNavigationBar = false;
                        }
                        if (hasNavigationBar)
                            SPHelperTemp.getInstance().setBoolean("HAS_NAVIGATIONBAR", true);
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
                // When height exceeds width, immersive mode is allowed if the real height differs
                // or a bar was detected; otherwise the result is false.
                if (realHeight != widthPixels || hasNavigationBar)
                    isCanFullScreen = true;
                else
                    isCanFullScreen = false;
            } else {
                isCanFullScreen = false;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return isCanFullScreen;
    }

    public static boolean isLowMemory(Context context) {
        boolean lowMemory;
        long maxMemory = Runtime.getRuntime().maxMemory();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The estimate is width × height × 7 × 4 bytes against half the maximum heap. For example,
        // 1080×2340 gives 70,761,600, so memory counts as low when maxMemory is below 141,523,200.
        long i = wm.getDefaultDisplay().getWidth() * wm.getDefaultDisplay().getHeight();
        i = i * 7 * 4;
        lowMemory = i > maxMemory / 2;
        return lowMemory;
    }

    public static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }

        int iSimState = tm.getSimState();
        if (iSimState == TelephonyManager.SIM_STATE_READY) {
            return true;
        }

        return false;
    }

    /**
     * True for the LARGE and XLARGE screen-size buckets.
     */
    public static boolean isTabletDevice() {
        return (APP.getResources()
                .getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getNetTypeImmediately(Context context) {
        // A null NetworkInfo makes the method query the active network.
        return getNetTypeImmediately(context, null);
    }

    /**
     * The result is -1 when there is no network, 3 for Wi-Fi, an APN-style code for mobile, and 1
     * for other types or when the lookup throws.
     */
    public static int getNetTypeImmediately(Context context, NetworkInfo info) {
        if (context == null) {
            return NET_UNKNOW;
        }

        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo;
        if (info != null) {
            networkInfo = info;
        } else {
            try {
                // If the connectivity lookup throws, the exception is logged and 1 (NET_WIFI) is
                // returned.
                networkInfo = connectivity.getActiveNetworkInfo();
            } catch (Throwable e) {
                LOG.e(e);
                return NET_WIFI;
            }
        }

        if (networkInfo == null) {
            return NET_UNKNOW;
        }

        // A network counts if it is connected or merely reported as available.
        if ((networkInfo.getState() == NetworkInfo.State.CONNECTED)
                || networkInfo.isAvailable()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // wifi
                return NET_3G;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The mobile extra info is lowercased and matched against a fixed table of APN
                // names. An empty or unmatched value gives 1.
                String extra = networkInfo.getExtraInfo();
                if (TextUtils.isEmpty(extra)) {
                    return 1;
                }
                String extraInfo = extra.toLowerCase();

                if (extraInfo.equals("cmwap")) {
                    return 0;
                }

                if (extraInfo.equals("cmnet")) {
                    return 1;
                }

                if (extraInfo.equals("3gwap")) {
                    return 4;
                }

                if (extraInfo.equals("3gnet")) {
                    return 5;
                }

                if (extraInfo.equals("uniwap")) {
                    return 2;
                }

                if (extraInfo.equals("uninet")) {
                    return 8;
                }

                if (extraInfo.equals("ctwap")) {
                    return 9;
                }

                if (extraInfo.equals("ctnet")) {
                    return 10;
                }

                if (extraInfo.equals("ctlte")) {
                    return 11;
                }

                if (extraInfo.equals("#777")) {
                    return 10;
                }

                return 1;
            }
            // Connected networks that are neither Wi-Fi nor mobile give 1.
            return 1;
        } else {
            // When the active network is down, the method looks through all networks for the first
            // connected mobile one and maps it with a similar table.
            NetworkInfo[] networkInfos = connectivity.getAllNetworkInfo();
            if (networkInfos == null) {
                return NET_UNKNOW;
            }
            for (NetworkInfo i : networkInfos) {
                if (i.getState() == NetworkInfo.State.CONNECTED
                        && i.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String extra = i.getExtraInfo();
                    if (TextUtils.isEmpty(extra)) {
                        return 1;
                    }
                    String extraInfo = extra.toLowerCase();

                    if (extraInfo.equals("cmwap")) {
                        return 0;
                    }

                    if (extraInfo.equals("cmnet")) {
                        return 1;
                    }

                    if (extraInfo.equals("3gwap")) {
                        return 4;
                    }

                    if (extraInfo.equals("3gnet")) {
                        return 5;
                    }

                    if (extraInfo.equals("uniwap")) {
                        return 2;
                    }

                    if (extraInfo.equals("uninet")) {
                        return 8;
                    }

                    if (extraInfo.equals("ctwap")) {
                        return 9;
                    }

                    if (extraInfo.equals("ctnet")) {
                        return 10;
                    }

                    if (extraInfo.equals("#777")) {
                        return 10;
                    }

                    return 1;
                }
            }
        }

        // Reached when no connected mobile network is found.
        return NET_UNKNOW;
    }

    /**
     * Returns the unshifted ID, unlike getIMEI, which passes it through shiftDigits.
     */
    public static String getOriginIMEI() {
        return getDeviceId();
    }

    /**
     * The first two bounds use the rounded diagonal and the rest use the raw value. For example,
     * 4.6 rounds to 5 and gives FIVE, 7.9 gives SEVEN and 8.0 or more gives TEN.
     */
    public static ScreenInch getScreenInch() {
        ScreenInch screeninch = ScreenInch.TEN;
        if (screenInchRounded < 4) {
            screeninch = ScreenInch.THREE;
        } else if (screenInchRounded < 5) {
            screeninch = ScreenInch.FOUR;
        } else if (screenInchValue < 6) {
            screeninch = ScreenInch.FIVE;
        } else if (screenInchValue < 7) {
            screeninch = ScreenInch.SIX;
        } else if (screenInchValue < 8) {
            screeninch = ScreenInch.SEVEN;
        } 
        return screeninch;
    }

    public static float getScreenInchF() {
        return screenInchValue;
    }

    public static String getSimType() {
        return simType;
    }

    /**
     * Synchronized against other getURL callers; the string is built lazily on the first call.
     */
    public static synchronized String getURL(Context context) {
        return ensureUrl(context);
    }

    public static String getRomId() {
        return romId;
    }

    public static void setNetType(int etNetType) {
        lastNetType = etNetType;
    }

    /**
     * Empty or unchanged values are ignored. A new value is persisted under OAID_PREF_KEY and the
     * URL is rebuilt so that p28 carries it.
     */
    private static void saveOaid(Context context, String value) {
        if (TextUtils.isEmpty(value) || TextUtils.equals(value, oaid)) {
            return;
        }

        oaid = value;
        SPHelperTemp.getInstance().setString(OAID_PREF_KEY, value);
        setURL(context);
    }

    /**
     * Takes a snapshot of the current static fields. p21 and p31 are computed now, p7 is a fixed
     * string of 'f' characters, and only p16 and p22 are URL-encoded.
     */
    public static void setURL(Context context) {
        StringBuilder sbUrl = new StringBuilder(150);
        sbUrl.append("pc=10");
        sbUrl.append("&p2=" + Device.getP2());
        sbUrl.append("&p3=" + Device.APP_UPDATE_VERSION);
        sbUrl.append("&p4=501603");
        sbUrl.append("&p5=" + (TextUtils.isEmpty(lcdType) ? getLCDType() : lcdType)); // 屏幕尺寸宽度
        sbUrl.append("&p6=" + shiftDigits(iccid));// ICCID
        sbUrl.append("&p7=" + "ffffffffffffffffffffffff");

        sbUrl.append("&p9=" + simType);
        sbUrl.append("&p12=" + romId);
        sbUrl.append("&p16=" + urlEncode(mModelNumber));
        sbUrl.append("&p21=" + getNetAndApnType(context));
        sbUrl.append("&p22=" + urlEncode(mAndroidVersion));
        sbUrl.append("&p25=" + getAppVersionCode(context));
        sbUrl.append("&p26=" + mSDKVersion);
        sbUrl.append("&p28=" + oaid);
        sbUrl.append("&p31=" + DigitMapper.encode(getAndroidId()));
        sbUrl.append("&p33=" + getApkPackageName());
        sbUrl.append("&p34=" + Build.BRAND);

        url = sbUrl.toString();
    }

    /**
     * If the encoder throws either caught exception, the input is returned unchanged, so null
     * stays null.
     */
    public static String urlEncode(String input) {
        String encoded;
        try {
            encoded = URLEncoder.encode(input, "utf-8");
        } catch (UnsupportedEncodingException | NullPointerException e) {
            return input;
        }
        return encoded;
    }

    // 将数字 0-9 映射为字母 A-J
    private static String shiftDigits(String s) {
        // Returns "" for null. For example, "460" becomes "EGA", because each digit is shifted by
        // 17 ('0' + 17 = 'A').
        if (s == null)
            return "";

        int len = s.length();
        StringBuilder res = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9')
                c += 17;

            res.append(c);
        }
        return res.toString();
    }

    /**
     * Used both as a Settings.Global key by hasHWNavigationBar and as getDeviceInfo's default key.
     */
    public static final String NAVIGATIONBAR_IS_MIN = "navigationbar_is_min";

    /**
     * Set after the first init even if that call threw.
     */
    private static boolean sInited;

    public static synchronized void init(Context ctx) {
        try {
            // Later calls return early only when the display was measured; otherwise build info
            // and display are read again.
            if (sInited) {
                if (screenWidth != 0 && screenHeight != 0) {
                    return;
                }
            }

            initBuildInfo();
            setDefaultSimType(ctx);
        } catch (Throwable th) {
            LOG.e(th);
        }

        sInited = true;
    }

    public static void initPrivacySensitiveInfo(Context ctx) {
        // Nothing privacy-sensitive runs until the net-warn gate is enabled.
        if (!WelcomeDialogHelper.isNetWarnEnabled()) {
            return;
        }

        try {
            // Identifiers, ROM channel and OAID are read before setURL so that the URL includes
            // them. If the OAID arrives through the callback after this, saveOaid rebuilds the
            // URL.
            initDeviceIdentifiers(ctx);
            initRomChannel();
            initOaid(ctx);
            setURL(ctx);
        } catch (Throwable th) {
            LOG.e(th);
        }
    }

    public static void initOaid(final Context ctx) {
        try {
            // The callback hands each OAID to saveOaid; a failure to register it is logged.
            UMConfigure.getOaid(ctx, value -> saveOaid(ctx, value));
        } catch (Throwable th) {
            LOG.e(th);
        }
    }
}

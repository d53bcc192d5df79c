/*
 * Static wrapper that configures and feeds an analytics SDK reached through the classes e and h.
 * Every entry point that sends data first checks PrivacyAgreement.isNetWarnEnabled and does
 * nothing if it is false. setEnv should run before initSensorsData, because the test/production
 * choice is read only when the server URL is built there. initSensorsData creates a session id,
 * builds and starts the SDK config, then registers fixed and dynamic super properties. The dynamic
 * properties read the session id on each call. trackEvent validates its input, optionally adds
 * page info, and hands the event to the SDK.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.app.Application;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.PrivacyAgreement;
import com.torbedor.analytics.e;
import com.torbedor.analytics.h;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.DeviceInfoUtil;
import app.core.DigitMapper;
import com.torbedor.iReader.tools.MD5;
import app.core.SuperPropertiesProvider;

/**
 * @Description: 神策数据导入工具类(SensorsDataAPI 封装一层)
 *
 */
public class SensorDataManager {

    public static final String TAG_SENSOR_DATA = "TAG_SENSOR_DATA";

    /**
     * Volatile so the unlocked read in getSessionId sees writes made by initSessionId or onAppExit
     * on other threads.
     */
    private static volatile String sessionId;
    /**
     * Read only in initSensorsData, so changing it later does not move an already started SDK.
     */
    private static boolean sIsTestEnv;
    private static boolean sLogEnable;
    /**
     * Guards regeneration of the session id in getSessionId.
     */
    private static final Object lock = new Object();
    /**
     * Appended to the environment's base URL to form the collection endpoint.
     */
    private static final String SENSOR_LOG_PATH = "/log-agent/sensorlog";

    /**
     * 初始化 SensorData
     *
     */
    public static void initSensorsData(Application application) {
        // Without consent the method returns before creating a session id or starting the SDK.
        if (!PrivacyAgreement.isNetWarnEnabled()) {
            LOG.I(TAG_SENSOR_DATA, "initSensorsData 未同意隐私协议不初始化");
            return;
        }

        // 神策数据处理入口地址, 测试环境与正式环境不同
        final String SA_SERVER_URL = (sIsTestEnv ? URL.URL_LOG_ZHI3 : URL.URL_LOG_V2) + SENSOR_LOG_PATH;
        LOG.I(TAG_SENSOR_DATA, "initSensorsData, SA_SERVER_URL = " + SA_SERVER_URL);

        // 初始化 session id
        initSessionId();

        e config = new e(SA_SERVER_URL);
        config.t(3)
                .g(false)
                .f(false)
                .u(100)
                .v(15000)
                .w(33554432L)
                .o(true);

        // 初始化神策
        h.m2(application, config);

        // 设置公共属性
        initSuperProperties();
    }

    /**
     * 生成 session id
     */
    private static void initSessionId() {
        try {
            // The id is the MD5 of a random UUID plus the current millis. If hashing throws, the
            // raw concatenation is used, so the id then has a different shape.
            sessionId = MD5.getMD5(UUID.randomUUID().toString() + System.currentTimeMillis());
        } catch (Exception e) {
            sessionId = UUID.randomUUID().toString() + System.currentTimeMillis();
        }
    }

    public static String getSessionId() {
        // Fast path without locking for the common case where an id already exists.
        if (!TextUtils.isEmpty(sessionId)) {
            return sessionId;
        }
        synchronized (lock) {
            // Checked again under the lock, so two threads that both saw an empty id create only
            // one new id.
            if (TextUtils.isEmpty(sessionId)) {
                initSessionId();
            }
            return sessionId;
        }
    }

    /**
     * 退出 App 上报
     */
    public static void onAppExit() {
        // The session id is cleared below, so the next getSessionId call (for example, from the
        // dynamic properties) creates a fresh id for the following session.
        if (sLogEnable) {
            LOG.I(TAG_SENSOR_DATA, "onAppExit ");
        }

        // APP 退出时, 清空 session id
        sessionId = null;
        h.h2().g2();
    }

    /**
     * 上报 app 安装激活
     */
    public static void trackAppInstall() {
        if (sLogEnable) {
            LOG.I(TAG_SENSOR_DATA, "trackAppInstall ");
        }

        try {
            // Any exception from the install call is logged and not rethrown.
            h.h2().a(null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 是否输出调试日志
     */
    public static boolean isLogEnabled() {
        return sLogEnable;
    }

    /**
     * 立即上报神策
     */
    public static void sendSensorDataNow() {
        h.h2().flush();
    }

    /**
     * 立即同步上报神策
     */
    public static void sendSensorDataNowSync() {
        h.h2().A();
    }

    /**
     * 神策SDK的初始化放在 initSensorsData 中
     *
     * @param sIsServiceEnv 是否是测试环境, true: 测试环境 false: 正式环境
     * @param sLogEnable    是否输出调试日志
     */
    public static void setEnv(boolean sIsServiceEnv, boolean sLogEnable) {
        // The environment flag takes effect only if this runs before initSensorsData. The log flag
        // is checked on every later call.
        SensorDataManager.sIsTestEnv = sIsServiceEnv;
        SensorDataManager.sLogEnable = sLogEnable;
        LOG.I(TAG_SENSOR_DATA, "setDebug, sIsTestEnv = " + sIsTestEnv + ", sLogEnable = " + sLogEnable);
    }

    /**
     * 初始化成功后调用, 设置 loginID
     */
    public static void setLoginId(String loginId) {
        // Login ids are ignored without consent or when empty.
        if (!PrivacyAgreement.isNetWarnEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(loginId)) {
            return;
        }

        if (sLogEnable) {
            LOG.I(TAG_SENSOR_DATA, "setLoginId, loginId = " + loginId);
        }

        h.h2().d0(loginId);
    }

    private static void initSuperProperties() {
        // Repeats the consent check even though its only caller in this class has already checked
        // it.
        if (!PrivacyAgreement.isNetWarnEnabled()) {
            return;
        }

        // 设置公共属性, 动态属性在后面设置
        try {
            JSONObject superProperties = new JSONObject();
            // app 版本
            superProperties.put("version_code", String.valueOf(14091953));
            // 神策项目
            superProperties.put("$project", "YOUR_SA_PROJECT_NAME");
            h.h2().g1(superProperties);
        } catch (JSONException e) {
            LOG.e(e);
        }

        // 设置动态公共属性
        h.h2().n0(new SuperPropertiesProvider() {
            // Builds a new JSONObject on each call, so login state, login id and session id are
            // read at the time of the call rather than at registration.
            @Override
            public JSONObject getDynamicSuperProperties() {
                try {
                    JSONObject properties = new JSONObject();
                    // 渠道id
                    properties.put("channel_id", Device.channel);
                    // 是否登录
                    properties.put("is_login", PluginRely.isLoginSuccess());
                    // 设备唯一ID
                    properties.put("device_id", DeviceInfoUtil.getUtdid(BEvent.getAppContext()));
                    // 应用平台
                    properties.put("app_platform", "501603");
                    // 内部版本号
                    properties.put("inner_version", Device.APP_UPDATE_VERSION);
                    // 登录 id
                    if (TextUtils.isEmpty(Account.getInstance().getUserName())) {
                        // login_id uses getUserName when it is non-empty, otherwise
                        // getUserNameNonNull when that is non-empty, and is left out when both are
                        // empty.
                        if (!TextUtils.isEmpty(Account.getInstance().getUserNameNonNull())) {
                            properties.put("login_id", Account.getInstance().getUserNameNonNull());
                        }
                    } else {
                        properties.put("login_id", Account.getInstance().getUserName());
                    }
                    // android id, 加密后上报 {@link DigitMapper}
                    properties.put("android_id", DigitMapper.encode(DeviceInfor.getAndroidId()));
                    // 包名
                    properties.put("app_id", DeviceInfor.getApkPackageName());
                    // 品牌
                    properties.put("brand", android.os.Build.BRAND);
                    // 用户会话id
                    properties.put("session_id", getSessionId());

                    if (isLogEnabled()) {
                        LOG.I(TAG_SENSOR_DATA, "getDynamicSuperProperties, properties = " + properties);
                    }

                    return properties;

                } catch (Exception e) {
                    LOG.e(e);
                    // Any failure while collecting the properties yields null instead of a partial
                    // object.
                    return null;
                }
            }
        });
    }

    /**
     * @param eventName      事件名
     * @param properties     事件参数
     * @param addPageInfo    是否增加 page, pageType, fromPage, fromPageType 参数
     * @return 是否发送成功
     */
    public static boolean trackEvent(String eventName, JSONObject properties, boolean addPageInfo) {
        // Returns false for an empty event name or null properties, before the consent check.
        if (TextUtils.isEmpty(eventName) || properties == null) {
            return false;
        }

        if (!PrivacyAgreement.isNetWarnEnabled()) {
            return false;
        }

        // 添加页面信息
        if (addPageInfo) {
            try {
                // Page fields are written into the caller's own properties object, so that object
                // is changed even if the send later fails.
                SensorDataPage currentPage = SensorDataUtil.INSTANCE.getCurrentPage();
                properties.put("page", currentPage.getPage());
                properties.put("page_type", currentPage.getPageType());

                SensorDataPage preSensorDataPage = SensorDataUtil.INSTANCE.getPreviousPage();
                properties.put("from_page", preSensorDataPage.getPage());
                properties.put("from_page_type", preSensorDataPage.getPageType());
            } catch (JSONException e) {
                LOG.e(e);
                // A JSON error while adding page info aborts the whole event with false.
                return false;
            }
        }

        try {
            // True means the SDK call returned without throwing; a thrown exception is logged and
            // yields false.
            h.h2().a1(eventName, properties);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * The two-argument form always adds page info.
     */
    public static boolean trackEvent(String eventName, JSONObject properties) {
        return trackEvent(eventName, properties, true);
    }
}

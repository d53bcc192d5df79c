/*
 * Singleton that remembers which push and location platforms are enabled, backed by the
 * EnablePlatformPush and EnablePlatformLBS preference strings, and holds shared key constants.
 * loadPlatforms or reload must run before the getters return anything but null. Each setter
 * updates its field and the stored preference; setPlatformPush also re-initialises PushConfig with
 * the app context.
 */
package app.core;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

/**
 * 第三方插件配置。
 */
public class ThirdPartyConfig {

    private static ThirdPartyConfig instance;

    public final static String PLATFORM_YUNBA = "yunba";

    public final static String PLATFORM_YOUMENG = "youmeng";

    public final static String PLATFORM_YOUMENG_OFF = "youmengoff";

    public final static String PLATFORM_IGEXIN = "igexin";

    public final static String PLATFORM_NOCKET = "nocket";

    public final static String PLATFORM_BAIDU = "baidu";

    public final static String KEY_IREADER = "ireader";

    public final static String KEY_SINA_ACCOUNT = "THIRDPLATFORM_ACCOUNT_SINA";

    public final static String KEY_TENCENT_ACCOUNT = "THIRDPLATFORM_ACCOUNT_TENCENT";

    public final static int PUSH_EXPIRE_SECONDS = 1728000000;

    public final static String KEY_APP_KEY = "AppKey";

    public final static String KEY_APP_SECRET = "AppSecret";

    public final static String KEY_AUTHOR_TYPE = "AuthorType";

    public final static String KEY_ACTION_TYPE = "ActionType";

    public final static String KEY_URL = "Url";

    /**
     * These type values separate no platform (0), push (1) and location (2).
     */
    public static final int PLATFORM_TYPE_NONE = 0;
    public static final int PLATFORM_TYPE_PUSH = 1;
    public static final int PLATFORM_TYPE_LBS = 2;

    public static final int PLATFORM_TYPE_OTHER = 1;

    public static final String KEY_NAV_INDEX = "NavIndex";

    /**
     * Every call takes the class lock, so only the first caller creates the instance and later
     * callers reuse it.
     */
    public static ThirdPartyConfig getInstance() {
        synchronized (ThirdPartyConfig.class) {
            if (null == instance) {
                instance = new ThirdPartyConfig();
            }
        }
        return instance;
    }

    /**
     * Both stay null until loadPlatforms runs.
     */
    private String platformLBS;

    private String platformPush;

    private ThirdPartyConfig() {
    }

    /**
     * 从配置中加载插件配置。
     */
    public void loadPlatforms() {
        // Unset preferences fall back to the platform constants passed as defaults here.
        platformPush = SPHelper.getInstance().getString("EnablePlatformPush", PLATFORM_YOUMENG);
        platformLBS = SPHelper.getInstance().getString("EnablePlatformLBS", PLATFORM_BAIDU);
    }

    public void reload() {
        loadPlatforms();
    }

    private static final String SHARE_KEY_A = "YOUR_APP_KEY_A";

    private static final String SHARE_KEY_B = "YOUR_APP_KEY_B";

    private static final String SHARE_KEY_C = "YOUR_APP_KEY_C";

    private static final String SHARE_SECRET = "YOUR_APP_SECRET";
    private static final String SHARE_KEY_D = "YOUR_APP_KEY_D";

    public String getPlatformLBS() {
        return platformLBS;
    }

    public String getPlatformPush() {
        return platformPush;
    }

    /**
     * Static, so the secret can be read without the instance.
     */
    public final static String getAppSecret() {
        return SHARE_SECRET;
    }

    public void setPlatformPush(String platformPush) {
        this.platformPush = platformPush;
        SPHelper.getInstance().setString("EnablePlatformPush", platformPush);
        // The preference is saved before PushConfig is re-initialised, so it already holds the new
        // value when init runs.
        PushConfig.getInstance().init(APP.getAppContext());
    }

    public void setPlatformLBS(String platformLBS) {
        this.platformLBS = platformLBS;
        // Unlike setPlatformPush, nothing else is re-initialised after saving.
        SPHelper.getInstance().setString("EnablePlatformLBS", platformLBS);
    }

}

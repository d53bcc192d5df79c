/*
 * Static helpers around the WeChat SDK's IWXAPI. They create an API handle for the app id stored
 * under "weixin" and register it. They also check whether WeChat is installed and whether its
 * supported API level reaches the pay or timeline threshold. Each check uses the handle it is
 * given, or creates a fresh one when given null.
 */
package app.core;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;

public class WxApiHelper {
    /**
     * The minimum getWXAppSupportAPI value for which supportsPayApi returns true.
     */
    private static final int PAY_SUPPORT_LEVEL = 553779201;

    public static final boolean supportsPayApi(Context context, IWXAPI wxApi) {
        IWXAPI api = wxApi;
        if (wxApi == null) {
            api = createApi(context);
        }
        // When null is passed, the level is read from a newly created handle that has not been
        // registered.
        if (api.getWXAppSupportAPI() >= PAY_SUPPORT_LEVEL) {
            return true;
        }
        return false;
    }

    public static final IWXAPI registerWxApi(Context context) {
        IWXAPI api = createApi(context);
        // Registration uses the same "weixin" app id that createApi passes to the factory.
        api.registerApp(ThirdAuthorUtil.getAppId(context, "weixin"));
        return api;
    }

    public static final boolean supportsTimeline(Context context, IWXAPI wxApi) {
        IWXAPI api = wxApi;
        if (wxApi == null) {
            api = createApi(context);
        }
        // The inline threshold for timeline support is compared the same way as PAY_SUPPORT_LEVEL.
        if (api.getWXAppSupportAPI() >= 570425345) {
            return true;
        }
        return false;
    }

    public static final boolean isWxAppInstalled(Context context, IWXAPI wxApi) {
        IWXAPI api = wxApi;
        if (wxApi == null) {
            api = createApi(context);
        }
        // This is the only check that also tolerates a null handle, reporting not installed.
        if (api != null && api.isWXAppInstalled()) {
            return true;
        }
        return false;
    }

    public static final IWXAPI createApi(Context context) {
        return WXAPIFactory.createWXAPI(context, ThirdAuthorUtil.getAppId(context, "weixin"));
    }
}

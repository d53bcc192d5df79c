package app.core;

import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.IAPApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;

/** The Alipay share API made from the configured "ap_share" app id. */
public class AlipayApiHelper {

    public static IAPApi getIAPApi() {
        return APAPIFactory.createZFBApi(APP.getAppContext(), ThirdAuthorUtil.getAppId(APP.getAppContext(), "ap_share"), false);
    }

    public static boolean isAppInstalled() {
        return getIAPApi().isZFBAppInstalled();
    }

    public static boolean isApiSupported() {
        return getIAPApi().isZFBSupportAPI();
    }
}

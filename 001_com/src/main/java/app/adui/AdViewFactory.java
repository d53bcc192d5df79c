/*
 * Builds an ad view for a type string. Only type "6" yields a WebAdView; a missing config or any
 * other type returns null.
 */
package app.adui;

import android.app.Activity;
import android.view.View;

import app.ad.AdManager;
import app.adview.WebAdView;

public class AdViewFactory {

    /**
     * The config is looked up through the AdManager singleton, using the same string that selects
     * the view type.
     */
    public static AdReporter createAdView(Activity context, String str, View view) {
        return createAdViewWithConfig(context, str, view, AdManager.getInstance().findAd(str));
    }

    public static AdReporter createAdViewWithConfig(Activity context, String str, View view, app.admodel.AdConfig config) {

        WebAdView adView = null;
        if (config == null)
            return null;

        if (str.equals("6")) {
            adView = new WebAdView(context, str, view, config);
        }

        return adView;
    }


}

package app.core;

import android.app.Activity;
import android.view.ViewGroup;

import com.torbedor.ad.ui.splash.SplashAd;

/** Makes the ad view object of a placement type ("6": the splash ad) for an ad item. */
public class AdFactory {

    public static Object createAd(Activity activity, String type, ViewGroup container, AdItem adItem) {
        if (adItem == null) {
            return null;
        }
        if ("6".equals(type)) {
            return new SplashAd(activity, container, adItem);
        }
        return null;
    }
}

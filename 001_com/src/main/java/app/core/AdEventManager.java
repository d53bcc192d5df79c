package app.core;

import android.content.Context;

import app.ad.AdManager;

import java.util.Map;

/** Passes an ad's show (0) and click (1) events with their parameters to the ad manager. */
public class AdEventManager {

    private static final AdEventManager instance = new AdEventManager();

    public static AdEventManager getInstance() {
        return instance;
    }

    public void onAdEvent(Context context, int event, Map<String, String> params) {
        AdManager.getInstance().onEvent(context, event, params);
    }
}

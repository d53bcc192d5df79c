/*
 * Abstract base for ad views. Subclasses supply the Context and the dispatch step, and may
 * override the start, error, click and close hooks, which do nothing here. It holds the ad config
 * and a DialogListener. It can send a report by appending device and time parameters to a URL and
 * passing the result to AdService through a started Intent.
 */
package app.adui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.ad.AdService;

import app.util.HashUtil;
import app.util.UrlUtil;
import app.util.DeviceUtil;

import java.util.Map;

/**
 * 广告行为基类
 */
public abstract class AdReporter {
    public abstract Context getContext();

    public app.admodel.AdConfig adConfig;
    public DialogListener listener;
    public String getTag() {
        return "";
    }

    public AdReporter(app.admodel.AdConfig config) {
        adConfig = config;
    }

    public void onStart() {
    }

    public void onAdError(app.admodel.AdError adError, String s) {
    }

    public void onClick() {
    }

    public void onClose() {
    }

    public abstract void dispatch(final int method, final Map<String, String> params);

    /**
     * Each device identifier is hashed before use and is added upper-cased only when its hash is
     * non-empty. The map therefore always holds OS, TS, UA and an empty IP, plus up to three
     * identifier keys.
     */
    private ArrayMap<String, String> buildReportParams() {
        final Context context = this.getContext();
        ArrayMap<String, String> properties = new ArrayMap<String, String>();
        String deviceId = HashUtil.hash(DeviceUtil.getImei(context));
        String mac = HashUtil.hash(DeviceUtil.getMac(context));
        String androidId = HashUtil.hash(DeviceUtil.getAndroidId(context));
        String userAgent = DeviceUtil.normalize((DeviceUtil.getUserAgent(context)));

        properties.put("OS", "Android");
        // The timestamp is wall-clock milliseconds at build time, so each report URL built here
        // carries a fresh value.
        properties.put("TS", String.valueOf(System.currentTimeMillis()));
        properties.put("UA", userAgent);
        properties.put("IP", "");

        // Non-empty values
        if (!TextUtils.isEmpty(deviceId))
            properties.put("IMEI", deviceId.toUpperCase());
        if (!TextUtils.isEmpty(mac))
            properties.put("MAC", mac.toUpperCase());
        if (!TextUtils.isEmpty(androidId))
            properties.put("ANDROIDID", androidId.toUpperCase());

        return properties;
    }

    /**
     * The finished URL goes to AdService with a max_retry of 1; this method does no network work
     * itself.
     */
    private void sendReport(String url) {
        String reportUrl = UrlUtil.appendParams(url, buildReportParams());

        final Context context = this.getContext();
        Intent intent = new Intent(context, AdService.class);
        intent.setAction("com.torbedor.read.educom.torbedor.ad.report.log");
        intent.putExtra("max_retry", 1);
        intent.putExtra("url", reportUrl);
        context.startService(intent);
    }

    /**
     * Returns null when there is no config or the config has no slot id.
     */
    public String getSlotId() {
        if (adConfig != null && adConfig.getSlotId() != null) {
            return adConfig.getSlotId();
        }
        return null;
    }

    public void setListener(DialogListener dialogListener) {
        listener = dialogListener;
    }

}

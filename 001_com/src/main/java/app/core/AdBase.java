/*
 * Defines the base for an ad object that holds an AdItem and an optional AdTaskCallback, with
 * empty hooks for exposure, click, load and close that subclasses may override. Subclasses supply
 * the Context through getViewContext, which the report path uses both to gather device values and
 * to start AdService. A report URL has its placeholders filled from a map of device parameters and
 * is then sent to AdService as an Intent.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.ad.AdService;

import java.util.Map;

public abstract class AdBase {
    public AdTaskCallback callback;
    public AdItem adItem;

    public abstract Context getViewContext();

    public abstract void onEvent(int i, Map<String, String> map);

    public void onAdExposed() {
    }

    public void onAdClicked() {

    }

    public void onAdLoaded(AdItem adItem, String s) {

    }

    public void onAdClosed() {
    }

    public AdBase(AdItem adItem) {
        this.adItem = adItem;
    }

    /**
     * Returns null when there is no AdItem or when its id is null; otherwise returns the item's
     * id.
     */
    public String getAdId() {
        if (this.adItem != null) {
            if (this.adItem.getAdId() != null) {
                return this.adItem.getAdId();
            }
        }
        return null;
    }

    public void setAdlistener(AdTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds the placeholder map for reports. OS and a millisecond timestamp are always present,
     * along with the URL-encoded user agent and an empty IP. The MD5 hex of the device id, MAC and
     * Android id are each uppercased and added only when the hash is non-empty.
     */
    private ArrayMap<String, String> getBaseParams() {
        Context context = getViewContext();
        ArrayMap<String, String> builder = new ArrayMap<>();
        String imei = Md5Util.md5HexOfString(com.torbedor.ad.util.AdUtil.getDeviceId(context));
        String mac = Md5Util.md5HexOfString(com.torbedor.ad.util.AdUtil.getMacAddress(context));
        String android_id = Md5Util.md5HexOfString(com.torbedor.ad.util.AdUtil.getAndroidId(context));
        String userAgent = com.torbedor.ad.util.AdUtil.urlEncode(com.torbedor.ad.util.AdUtil.getUserAgent(context));

        builder.put("OS", "Android");
        builder.put("TS", String.valueOf(System.currentTimeMillis()));
        builder.put("UA", userAgent);
        builder.put("IP", "");

        if (!TextUtils.isEmpty(imei)) {
            builder.put("IMEI", imei.toUpperCase());
        }
        if (!TextUtils.isEmpty(mac)) {
            builder.put("MAC", mac.toUpperCase());
        }
        if (!TextUtils.isEmpty(android_id)) {
            builder.put("ANDROIDID", android_id.toUpperCase());
        }
        return builder;
    }

    // Fills the url with the device parameters and hands it to AdService for reporting
    private void sendReport(String url) {
        String str = PlaceholderUtils.replacePlaceholders(url, getBaseParams());
        Context context = getViewContext();
        Intent intent = new Intent(context, AdService.class);
        intent.setAction("com.torbedor.read.educom.torbedor.ad.report.log");
        // The filled URL and a retry limit of one travel to AdService as extras on the Intent.
        intent.putExtra("max_retry", 1);
        intent.putExtra("url", str);
        context.startService(intent);
    }

    public String getPlacementPosition() {
        return "";
    }
}

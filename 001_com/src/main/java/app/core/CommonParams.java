/*
 * Builds the query parameters shared by outgoing report requests and attaches them to URLs.
 * fillCommonParams gathers device, screen and locale values, then typed values from the header
 * JSON, then app-context and AB values; a later put replaces an earlier one with the same name.
 * appendCommonParams adds that map to a URL without replacing keys it already has. buildUrls runs
 * it over the configured upload URLs and then cuts each result down to the names in
 * LogUploader.COMMON_PARAM_NAMES. optValue is the typed lookup behind every header read.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CommonParams {
    /**
     * Header-to-query mapping used by fillCommonParams: each row reads sourceKey from the header,
     * requires valueType, and writes toString() under paramName, so install_id goes out as iid and
     * app_version as version_name.
     */
    public static final ParamSpec[] PARAM_SPECS = {
            new ParamSpec("aid", "aid", String.class),
            new ParamSpec("google_aid", "google_aid", String.class),
            new ParamSpec("carrier", "carrier", String.class),
            new ParamSpec("mcc_mnc", "mcc_mnc", String.class),
            new ParamSpec("sim_region", "sim_region", String.class),
            new ParamSpec("device_id", "device_id", String.class),
            new ParamSpec("bd_did", "bd_did", String.class),
            new ParamSpec("install_id", "iid", String.class),
            new ParamSpec("clientudid", "clientudid", String.class),
            new ParamSpec("app_name", "app_name", String.class),
            new ParamSpec("app_version", "version_name", String.class),
            new ParamSpec("version_code", "version_code", Integer.class),
            new ParamSpec("manifest_version_code", "manifest_version_code", Integer.class),
            new ParamSpec("update_version_code", "update_version_code", Integer.class),
            new ParamSpec("sdk_version_code", "sdk_version_code", Integer.class),
    };
    public static volatile Marker marker;

    /**
     * Returns one URL per entry of the chosen list, in the same order: real URIs when biz is true,
     * send URIs otherwise. An empty list gives an empty array.
     */
    public static String[] buildUrls(RequestConfig requestConfig, JSONObject header, boolean biz) {
        UriConfig uriConfig = requestConfig.getUriConfig();
        String[] src = biz ? uriConfig.getRealUris() : uriConfig.getSendUris();
        String[] urls = new String[src.length];
        boolean compress = ApmReporter.getEncryptAndCompress();

        for (int i = 0; i < urls.length; i++) {
            urls[i] = src[i];
            if (compress) {
                urls[i] = CacheDirs.concat(new StringBuilder(), urls[i], "?tt_data=a");
            }
            // This path always passes biz as true and load mode L1, so the L0-only fields
            // (mac_address, uuid, aliyun_uuid, openudid) are never added here.
            urls[i] = appendCommonParams(requestConfig.context, header, urls[i], true, LoadMode.L1);
            String urlString = urls[i];
            // The query is rebuilt from scratch. Only names in COMMON_PARAM_NAMES with a non-empty
            // value survive, and a repeated name keeps its first value. Every other parameter is
            // dropped, whether it came from the source URL, the compression step or
            // appendCommonParams. Kept values pass through a HashMap, so their order in the result
            // is not the original order.
            String[] paramNames = LogUploader.COMMON_PARAM_NAMES;
            if (!TextUtils.isEmpty(urlString)) {
                Uri originUri = Uri.parse(urlString);
                Map<String, String> backupCommonParams = new HashMap<>(paramNames.length);
                for (String param : paramNames) {
                    String value = originUri.getQueryParameter(param);
                    if (!TextUtils.isEmpty(value)) {
                        backupCommonParams.put(param, value);
                    }
                }
                Uri.Builder builder = originUri.buildUpon();
                builder.clearQuery();
                for (String key : backupCommonParams.keySet()) {
                    builder.appendQueryParameter(key, backupCommonParams.get(key));
                }
                urlString = builder.build().toString();
            }
            urls[i] = urlString;
        }
        return urls;
    }

    /**
     * Fills params in place. A null context, map or load mode leaves the map untouched. header
     * must be non-null, because optValue calls opt() on it directly.
     */
    public static void fillCommonParams(Context context, JSONObject header, boolean biz,
                                        Map<String, String> params, LoadMode loadMode) {
        if (context == null || params == null || loadMode == null) {
            return;
        }
        params.put("_rticket", String.valueOf(System.currentTimeMillis()));
        params.put("device_platform", "android");
        if (biz) {
            params.put("ssmix", "a");
        }
        if (ApmReporter.shouldAddResolution()) {
            String resolution = ScreenUtils.getResolution(context);
            if (!TextUtils.isEmpty(resolution)) {
                params.put("resolution", resolution);
            }
            int dpi = ScreenUtils.getDpi(context);
            if (dpi > 0) {
                params.put("dpi", String.valueOf(dpi));
            }
        }
        if (ApmReporter.shouldAddDeviceType()) {
            params.put("device_type", Build.MODEL);
        }
        params.put("device_brand", Build.BRAND);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        params.put("language", configuration.locale.getLanguage());
        if (ApmReporter.shouldAddOsInfo()) {
            params.put("os_api", String.valueOf(Build.VERSION.SDK_INT));
            params.put("os_version", DeviceUtils.getOsVersion());
        }
        String connection =
                com.bytedance.apm.common.utility.b.d(com.bytedance.apm.common.utility.b.f(context));
        if (!TextUtils.isEmpty(connection)) {
            params.put("ac", connection);
        }
        // A header value of the wrong type, such as a Long where Integer is expected, fails the
        // cast in optValue and is logged, and that parameter is skipped rather than sent.
        for (int i = 0; i < PARAM_SPECS.length; i++) {
            ParamSpec paramSpec = PARAM_SPECS[i];
            final Object value = optValue(header, paramSpec.sourceKey, null, paramSpec.valueType);
            if (value != null) {
                params.put(paramSpec.paramName, value.toString());
            }
        }
        // tweaked_channel wins over channel. channel is written only when one of the two is
        // non-empty.
        String channel = optValue(header, "tweaked_channel", "", String.class);
        if (TextUtils.isEmpty(channel)) {
            channel = optValue(header, "channel", "", String.class);
        }
        if (!TextUtils.isEmpty(channel)) {
            params.put("channel", channel);
        }
        String cdId = optValue(header, "cdid", null, String.class);
        if (!TextUtils.isEmpty(cdId)) {
            params.put("cdid", cdId);
        }
        // Within L0, the device-ID check gates only mac_address and uuid. aliyun_uuid is added in
        // L0 whatever it returns, and build_serial below is added in every mode.
        boolean legal = InstallSettings.canCollectDeviceIds(context);

        if (loadMode == LoadMode.L0) {
            if (legal) {
                String mcAddress = optValue(header, "mc", null, String.class);
                String uuid = optValue(header, "udid", null, String.class);
                if (!TextUtils.isEmpty(mcAddress)) {
                    params.put("mac_address", mcAddress);
                }
                if (DeviceUtils.isValidUdid(uuid)) {
                    params.put("uuid", uuid);
                }
            }
            String aliYunUuid = optValue(header, "aliyun_uuid", null, String.class);
            if (!TextUtils.isEmpty(aliYunUuid)) {
                params.put("aliyun_uuid", aliYunUuid);
            }
        }

        String buildSerial = optValue(header, "build_serial", null, String.class);
        if (!TextUtils.isEmpty(buildSerial)) {
            params.put("build_serial", buildSerial);
        }
        if (loadMode == LoadMode.L0) {
            String openUdId = optValue(header, "openudid", null, String.class);
            if (!TextUtils.isEmpty(openUdId)) {
                params.put("openudid", openUdId);
            }
        }
        // These values are put after the header ones, so aid, channel, app_name, version_code,
        // version_name, manifest_version_code and update_version_code from the context replace
        // header-derived values. The integer codes are always written, even when zero; the strings
        // are written only when non-empty.
        BookMetaInfo appContext = ApmReporter.getAppContext();
        if (appContext != null) {
            params.put("aid", String.valueOf(appContext.getAid()));
            String appChannel = appContext.getTweakedChannel();
            if (TextUtils.isEmpty(appChannel)) {
                appChannel = appContext.getChannel();
            }
            if (!TextUtils.isEmpty(appChannel)) {
                params.put("channel", appChannel);
            }
            String app_name = appContext.getAppName();
            if (!TextUtils.isEmpty(app_name)) {
                params.put("app_name", app_name);
            }
            params.put("version_code", String.valueOf(appContext.getVersionCode()));
            String versionName = appContext.getVersionName();
            if (!TextUtils.isEmpty(versionName)) {
                params.put("version_name", versionName);
            }
            params.put("manifest_version_code", String.valueOf(appContext.getManifestVersionCode()));
            params.put("update_version_code", String.valueOf(appContext.getUpdateVersionCode()));
            String abVersion = appContext.getAbVersion();
            if (!TextUtils.isEmpty(abVersion)) {
                params.put("ab_version", abVersion);
            }
            String abClient = appContext.getAbClient();
            if (!TextUtils.isEmpty(abClient)) {
                params.put("ab_client", abClient);
            }
            String abGroup = appContext.getAbGroup();
            if (!TextUtils.isEmpty(abGroup)) {
                params.put("ab_group", abGroup);
            }
            String abFeature = appContext.getAbFeature();
            if (!TextUtils.isEmpty(abFeature)) {
                params.put("ab_feature", abFeature);
            }
            long abFlag = appContext.getAbFlag();
            if (abFlag > 0) {
                params.put("abflag", String.valueOf(abFlag));
            }
        }
        // AB test params are merged last with putAll, so any key they share with the values above
        // takes the AB test value.
        if (ApmReporter.shouldAddAbParams(context)) {
            AbTestManager abTestManager = AbTestManager.getInstance(context);
            params.putAll(abTestManager.params);
        }
    }

    /**
     * Returns urlString unchanged when context is null or the URL is empty. Keys already in the
     * query are kept: for ...?aid=1 with a computed aid of 13, the result still has aid=1 and
     * gains no second aid. Empty computed values are skipped.
     */
    public static String appendCommonParams(Context context, JSONObject header, String urlString,
                                            boolean biz, LoadMode loadMode) {
        if (context == null || TextUtils.isEmpty(urlString)) {
            return urlString;
        }
        Uri originUri = Uri.parse(urlString);
        Set<String> existedKeys = originUri.getQueryParameterNames();
        Uri.Builder builder = originUri.buildUpon();
        Map<String, String> commonParams = new HashMap<>();
        fillCommonParams(context, header, biz, commonParams, loadMode);
        for (Map.Entry<String, String> entry : commonParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!existedKeys.contains(key) && !TextUtils.isEmpty(value)) {
                builder.appendQueryParameter(key, entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Returns fallback when the key is absent, when of is null, or when the stored value is not an
     * instance of of. JSONObject.NULL, for example, fails a String cast, is logged, and yields the
     * fallback.
     */
    public static <T> T optValue(JSONObject jsonObject, String key, T fallback, Class<T> of) {
        Object val = jsonObject.opt(key);

        T target = null;

        if (val != null && of != null) {
            try {
                target = of.cast(val);
            } catch (Throwable throwable) {
                ErrorListenerLog.logThrowable(throwable);
            }
        }

        return target != null ? target : fallback;
    }

    /**
     * One mapping row: the header key to read, the query name to write, and the class the header
     * value must have.
     */
    public static class ParamSpec {
        public final String sourceKey;
        public final String paramName;
        public final Class valueType;

        public ParamSpec(String sourceKey, String paramName, Class valueType) {
            this.sourceKey = sourceKey;
            this.paramName = paramName;
            this.valueType = valueType;
        }
    }
}

/*
 * Decides whether a web page request should open in the native book store, and if so builds the
 * description array returned for it. match checks the key, ca, sectionId and isNative query
 * parameters against a static table of channel keys. getPlugin pairs the plugin name and version
 * with a JSON style argument from buildStyleJson. On app version codes below 700, that method
 * reads the loaded plugin's version into a static cache, which it reloads only while the cache is
 * still 0, and then picks a style number from the key.
 */
package app.plugin.webdiff;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.plugin.Plugin;
import android.text.TextUtils;

import app.version.AppVersion;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class BookStoreHandler extends Plugin {
    /**
     * Returned by getName as the first element of getPlugin's array; buildStyleJson looks up the
     * loaded plugin under this same literal.
     */
    public static final String PLUGIN_ID = "pluginwebdiff_k12bookstore";
    /**
     * Loaded plugin version shared by all calls. It stays 0 until buildStyleJson parses a value,
     * and while it is 0 every call below version code 700 tries again. A value below 25 gives the
     * feature keys style 0.
     */
    public static Double cachedVersion = Double.valueOf(0);
    /**
     * Maps a channel key to whether match opens it natively; a key absent from the map counts as
     * false.
     */
    public static final HashMap<String, Boolean> featureFlags = new HashMap<>();

    static {
        // Always true, so every entry below except ch_readClub is enabled.
        boolean k12Free = !false;
        // channel keys whose pages open in the native book store
        featureFlags.put("ch_feature_feed", k12Free);
        featureFlags.put("ch_feature", k12Free);
        featureFlags.put("ch_male", k12Free);
        featureFlags.put("ch_female", k12Free);
        featureFlags.put("ch_publish", k12Free);
        featureFlags.put("ch_cartoon", k12Free);
        featureFlags.put("ch_femaleAncRoman", k12Free);
        featureFlags.put("ch_femaleModRoman", k12Free);
        featureFlags.put("ch_maleFant", k12Free);
        featureFlags.put("ch_maleCity", k12Free);

        featureFlags.put("ch_pubForLiter", k12Free);
        // Enabled only when the app version code is at least 640, checked once when the class
        // loads.
        featureFlags.put("ch_readClub", 640 <= AppVersion.getVersionCode());
        featureFlags.put("PR1300", k12Free);
        featureFlags.put("PR1567", k12Free);
        featureFlags.put("PR1568", k12Free);
        featureFlags.put("PR1569", k12Free);
        featureFlags.put("PR1570", k12Free);
        featureFlags.put("TC9", k12Free);
        featureFlags.put("TC8", k12Free);
        featureFlags.put("TC5", k12Free);
        featureFlags.put("TC6", k12Free);
        featureFlags.put("TC11", k12Free);
        featureFlags.put("ch_net", k12Free);
        featureFlags.put("ceshi-hk", k12Free);
        featureFlags.put("csbd-xys", k12Free);
        featureFlags.put("cs_recser", k12Free);
        featureFlags.put("ch_male_v2", k12Free);
        featureFlags.put("ch_female_v2", k12Free);
        featureFlags.put("ch_publish_v2", k12Free);
        featureFlags.put("ch_cartoon_v2", k12Free);

        featureFlags.put("ch_magezine", k12Free);
        featureFlags.put("ch_free", k12Free);
        featureFlags.put("PR109", k12Free);
        featureFlags.put("ch_pub_xiaoshuo", k12Free);
        featureFlags.put("PR504", k12Free);
        featureFlags.put("ch_pub_duxinshu", k12Free);
        featureFlags.put("ch_pub_yingxiao", k12Free);
        featureFlags.put("ch_pub_zhuanqian", k12Free);
        featureFlags.put("ch_pub_yuer", k12Free);
        featureFlags.put("ch_pub_liangxing", k12Free);
        featureFlags.put("ch_pub_junshi", k12Free);
        featureFlags.put("ch_pubJingguan", k12Free);
        featureFlags.put("ch_pubLizhi", k12Free);
        featureFlags.put("PR105", k12Free);
        featureFlags.put("ch_pub_lishi", k12Free);
        // PR504 is put a second time here, as PR109 and PR148 are later; the second put only
        // overwrites the entry with the same true value.
        featureFlags.put("PR504", k12Free);
        featureFlags.put("ch_pub_zhichang", k12Free);
        featureFlags.put("ch_pubKeji", k12Free);
        featureFlags.put("ch_pubShenghuo", k12Free);
        featureFlags.put("ch_pubWenxue", k12Free);
        featureFlags.put("4B140", k12Free);
        featureFlags.put("PR1500", k12Free);
        featureFlags.put("PR983", k12Free);
        featureFlags.put("0B211", k12Free);
        featureFlags.put("0B111", k12Free);
        featureFlags.put("ch_pubSale", k12Free);
        featureFlags.put("4B143", k12Free);
        featureFlags.put("ch_7.0qiwen", k12Free);
        featureFlags.put("PR087", k12Free);
        featureFlags.put("PR088", k12Free);
        featureFlags.put("4B142", k12Free);
        featureFlags.put("PR109", k12Free);
        featureFlags.put("PR148", k12Free);
        featureFlags.put("PR147", k12Free);
        featureFlags.put("PR961", k12Free);
        featureFlags.put("PR909", k12Free);
        featureFlags.put("0B213", k12Free);
        featureFlags.put("PR323", k12Free);
        featureFlags.put("4B160", k12Free);
        featureFlags.put("PR1443", k12Free);
        featureFlags.put("PR265", k12Free);
        featureFlags.put("PR183", k12Free);
        featureFlags.put("PR148", k12Free);
        featureFlags.put("PR1432", k12Free);
        featureFlags.put("PR795", k12Free);
        featureFlags.put("ch_femaleFree", k12Free);
        featureFlags.put("PR121", k12Free);

        featureFlags.put("PR1378", k12Free);

        featureFlags.put("4B800", k12Free);

        featureFlags.put("4B141", k12Free);
        featureFlags.put("PR237", k12Free);
        featureFlags.put("4B364", k12Free);

        featureFlags.put("PR1275", k12Free);
        featureFlags.put("PR1539", k12Free);


        featureFlags.put("PR477", k12Free);
        featureFlags.put("PR1527", k12Free);
        featureFlags.put("PR1528", k12Free);
        featureFlags.put("PR1529", k12Free);
        featureFlags.put("PR1530", k12Free);
        featureFlags.put("PR1535", k12Free);
        featureFlags.put("PR1533", k12Free);
        featureFlags.put("PR1537", k12Free);
        featureFlags.put("ch_earclub",k12Free);

    }

    // builds the page style argument for the given channel key
    public static JSONObject buildStyleJson(String style) {
        JSONObject jsonObj = new JSONObject();
        try {
            // Comparing the boxed Double with 0 unboxes it. From version code 700 up the lookup is
            // skipped, so cachedVersion stays 0 unless it was set earlier, and the feature keys
            // then get style 0.
            if(cachedVersion == 0 && AppVersion.getVersionCode() < 700){
                Object loaded = PluginManager.getLoadedDiffPlugin().get("pluginwebdiff_k12bookstore");
                if(loaded != null){
                    // The loaded entry is either the version number itself or an object whose text
                    // is JSON with a version field.
                    if(loaded instanceof Double){
                        cachedVersion = (Double)loaded;
                    }else{
                        try{
                            String str = loaded.toString();
                            JSONObject json = new JSONObject(str);
                            // optString gives an empty string when the field is missing, so
                            // Double.valueOf then throws. The empty catch leaves cachedVersion at
                            // 0, and the next call tries again. For {"version":"26"} the cache
                            // becomes 26.0.
                            String version = json.optString("version");
                            if(version != null){
                                cachedVersion = Double.valueOf(version);
                            }
                        }catch (Throwable th){
                        }

                    }
                }
            }
            // Default style for every key not named below, including a null key.
            int styletype = 1;
            if ("ch_feature".equals(style) || "ch_feature_feed".equals(style) || "PR1300".equals(style)) {
                // Example: a cached version of 24.5 gives style 0, and 25.0 or more gives style 1.
                if(cachedVersion < 25){
                    styletype = 0;
                }else{
                    styletype = 1;
                }
            } else if ("ch_readClub".equals(style)) {
                styletype = 3;
            } else if("ch_readClub_detail".equals(style)){
                styletype = 4;
            }
            // For key ch_readClub the result is {"style":3,"key":"ch_readClub"}. With a null key,
            // org.json's put removes the key field, so only style remains.
            jsonObj.put("style", styletype);
            jsonObj.put("key", style);
        } catch (Exception e) {
            LOG.e(e);
        }
        return jsonObj;
    }

    @Override
    public String getName() {
        return PLUGIN_ID;
    }

    @Override
    public String getVersion() {
        // Below 700 this is "25", otherwise "2147483647". Both parse as a double in
        // getHolder.
        return AppVersion.getVersionCode() < 700 ? String.valueOf(25) : String.valueOf(Integer.MAX_VALUE);
    }


    @Override
    public int match(String url, Uri uri, Bundle extra) {
        // Each parameter is null when absent from the URI. The equals calls, HashMap.get and
        // TextUtils.isEmpty all accept null, so contains is reached only with a non-empty
        // sectionId.
        String style = uri.getQueryParameter("key");
        String ca = uri.getQueryParameter("ca");
        String sectionId = uri.getQueryParameter("sectionId");
        String isNative = uri.getQueryParameter("isNative");
        // An explicit isNative=false wins over every other rule, even a flagged key.
        if ("false".equals(isNative)) {
            return 0;
        } else if ("true".equals(isNative) || (featureFlags.get(style) != null && featureFlags.get(style)) || ("Book.GetList".equals(ca) && !TextUtils.isEmpty(sectionId) && !sectionId.contains("bl-"))) {
            return 1;
        }
        return 0;
    }

    @Override
    public String[] getPlugin(String url, Uri uri, int code) {
        String style = uri.getQueryParameter("key");
        // The key is read again from the URI rather than taken from match, and code is unused. The
        // third element is an empty string.
        return new String[]{getName(), getVersion(), "", buildStyleJson(style).toString()};
    }


}

/*
 * Holds the ad schedule for one user and hands network work to the background AdService. setAdUser
 * reads the user's stored schedule into the shared schedule field. refreshAdUser sends a signed
 * update request, and initAdConfig asks for downloads of resources that ads still lack. findAd
 * picks an ad for a position from that schedule. initAdConfig and findAd do nothing while schedule
 * is null, so a schedule must be loaded first; release clears it. Without a signer from
 * setISignHandler, the signed bodies are null.
 */
package app.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.ad.AdService;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import com.torbedor.ad.util.AdUtil;
import com.torbedor.iReader.tools.FILE;

import app.core.AdItem;
import app.core.AdList;
import app.core.AdStorage;
import app.core.RequestSigner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 广告管理器
 */
public class AdManager {

    /**
     * Lazily created in getInstance with double-checked locking; volatile lets threads that skip
     * the lock see a fully built instance. The constructor is public, so other instances can still
     * be made.
     */
    public static volatile AdManager instance = null;

    public AdList schedule;
    public RequestSigner signer;
    private int[] supportPlatforms;
    private int[] supportAdTypes;
    private String[] supportPositions;

    /**
     * 支持平台 key
     */
    public static final String SUPPORT_PLATFORM = "support_platform";
    public static final String SUPPORT_AD_TYPE = "support_ad_type";
    public static final String SUPPORT_POSITION = "support_position";
    public static final String APP_ID = "app_id";

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * AdStorage.initDirs runs first because ensureCacheDir reads its path from AdStorage.
     */
    public AdManager() {
        AdStorage.initDirs();
        ensureCacheDir();
    }

    private void ensureCacheDir() {
        // 检查缓存目录
        String cacheDir = AdStorage.getAdResFileString();
        if (!TextUtils.isEmpty(cacheDir)) {
            File dir = new File(cacheDir);
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Returns true only when the schedule file exists, has content and parses to a non-null
     * AdList. An empty file leaves the earlier schedule in place, while content that fails to
     * parse replaces it with null. A null file from AdUtil returns false before anything is read.
     */
    public boolean loadSchedule(Context context, String adSchedule) {
        boolean result = false;
        File file = AdUtil.getScheduleFile(context, adSchedule);
        if (file == null) {
            return false;
        }

        String data = FILE.read(file.getAbsolutePath());
        if (!TextUtils.isEmpty(data)) {
            LOG.I("AD", "AdSchedule:" + data);
            schedule = AdList.fromJson(data);
            LOG.I("AD", "load AdSchedule:" + String.valueOf(schedule != null));
            result = schedule != null;
        }
        return result;
    }

    public void reset() {

    }

    public void setISignHandler(RequestSigner signer) {
        this.signer = signer;
    }

    /**
     * The ad user owns the schedule file: loads the stored schedule of usr.
     */
    public void setAdUser(Context context, String usr) {
        loadSchedule(context, usr);
    }

    public void refreshAdUser(Context context, String usr) {
        requestScheduleUpdate(context, usr);
    }

    public void initAdConfig(Context context) {
        startDownloads(context);
    }

    public void release() {
        schedule = null;
    }

    public void onEvent(Context context, int platform, Map<String, String> params) {

    }

    public void onParamsReceived(Map<String, String> params) {

    }

    /**
     * A null array is ignored and the earlier value is kept.
     */
    public void setSupportPlatforms(int[] platforms) {
        if (platforms != null) {
            supportPlatforms = platforms;
        }
    }

    public void setSupportAdTypes(int[] adTypes) {
        if (adTypes != null) {
            supportAdTypes = adTypes;
        }
    }

    public void setSupportPositions(String[] positions) {
        if (positions != null) {
            supportPositions = positions;
        }
    }

    /**
     * The request itself runs in AdService; the signed body comes from buildUpdateBody and is null
     * when no signer is set. A null context returns at once, and a failure while starting the
     * service is only logged.
     */
    public void requestScheduleUpdate(Context context, String usr) {
        if (context == null) {
            return;
        }

        byte[] data = buildUpdateBody(usr);

        try {
            Intent intent = new Intent(context, AdService.class);
            intent.setAction("com.torbedor.read.educom.torbedor.ad.update.adschedule");
            intent.putExtra("url", URL.appendURLParam(URL.URL_API_GET_PLAN));
            intent.putExtra("usr", usr);
            intent.putExtra("data", data);
            context.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Starts AdService once for each ad that still needs resources and has a photo, passing the
     * photo's type and url. The try wraps the whole loop, so a throw ends the loop and is only
     * logged.
     */
    public void startDownloads(Context context) {
        if (schedule == null || context == null) {
            return;
        }

        try{
            List<AdItem> ads = schedule.getResNotReadyAds();
            for (int i=0; i<ads.size(); i++) {
                AdItem ad = ads.get(i);
                if (ad != null && ad.photo != null) {
                    Intent intent = new Intent(context, AdService.class);
                    intent.setAction("com.torbedor.read.educom.torbedor.ad.download.resource");
                    intent.putExtra("type", ad.photo.type);
                    intent.putExtra("url", ad.photo.url);
                    context.startService(intent);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public void onAdClick(String pos) {

    }

    /**
     * Returns null when no schedule is loaded or the position is empty; otherwise the choice is
     * left to the schedule's randomAd.
     */
    public AdItem findAd(String pos) {
        if (schedule == null || TextUtils.isEmpty(pos)) {
            return null;
        }

        return schedule.randomAd(pos);
    }

    /**
     * Builds a form body with three fields: data, sign_type fixed to RSA, and sign, the signer's
     * signature of the data text. For example, params {k=v} and type 3 give
     * data={"k":"v","action":"3","timestamp":"..."} URL-encoded, followed by sign_type=RSA and the
     * encoded sign. Keys named action or timestamp in params are overwritten. A null signer, null
     * or empty params, or any exception gives null.
     */
    private byte[] buildSignedBody(int type, Map<String, String> params) {
        if (signer == null || params == null || params.isEmpty()) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if (entry != null) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }

            json.put("action", String.valueOf(type));
            json.put("timestamp", String.valueOf(System.currentTimeMillis()));

            String data = json.toString();
            String body = new StringBuilder().append("data").append("=").append(AdUtil.urlEncode(data)).append("&")
                    .append("sign_type").append("=").append("RSA").append("&")
                    .append("sign").append("=").append(AdUtil.urlEncode(signer.sign(data))).toString();
            try {
                return body.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }
        } catch (Exception e) {

        }
        return null;
    }

    private byte[] buildUpdateBody(String usr) {
        if (signer == null) {
            return null;
        }

        try {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            params.put("usr", usr);

            // The signature is computed over the query of timestamp and usr before the sign entry
            // is added, so it covers only those two fields; the final encoded body then carries
            // all three.
            String unsigned = AdUtil.buildQueryString(params);
            params.put("sign", signer.sign(unsigned));

            String body = AdUtil.buildEncodedQuery(params);
            LOG.D("http", "send:" + body);
            return body.getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

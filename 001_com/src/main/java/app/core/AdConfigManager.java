package app.core;

import com.torbedor.ad.util.AdUtil;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

/**
 * Picks the ad to show from the ad schedule that AdService stored for the signed-in user.
 */
public class AdConfigManager {

    private static final AdConfigManager instance = new AdConfigManager();

    public static AdConfigManager getInstance() {
        return instance;
    }

    /**
     * An active ad of the placement type, chosen by weight, whose photo is already downloaded;
     * null when the schedule has none.
     */
    public AdItem getAdItem(String type) {
        File file = AdUtil.getScheduleFile(APP.getAppContext(), Account.getInstance().getUserName());
        if (file == null || !file.exists()) {
            return null;
        }
        AdList list = AdList.fromJson(FILE.read(file.getAbsolutePath()));
        if (list == null) {
            return null;
        }
        AdItem item = list.randomAd(type);
        return item != null && item.isPhotoReady() ? item : null;
    }
}

/*
 * Static helpers that parse a gift from response JSON and decide whether it may be shown. The
 * decision combines the per-user close flag stored in SPHelper with whether the downloaded image
 * file exists.
 */
package gift;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

/**
 * 礼物信息帮助类
 * */
public class GiftHelper {


    /**
     * 能否显示礼物
     *
     * @param gift 礼品信息
     * */
    public static boolean canShowGift(GiftInfo gift, String userName) {
        return gift != null
                && !isGiftClosed(userName)
                && FILE.isExist(gift.localPath);
    }

    /**
     * 礼物是否被关闭
     * */
    public static boolean isGiftClosed(String userName) {
        String name = userName;
        // An empty user name falls back to the current account's name before the close key is
        // built.
        if (TextUtils.isEmpty(name)) {
            name = Account.getInstance().getUserName();
        }
        return SPHelper.getInstance().getBoolean(GiftInfo.CLOSE_KEY_PREFIX + name, false);
    }


    /**
     * 解析数据
     * @param json json 数据
     * */
    public static GiftInfo parseGift(JSONObject json) {
        GiftInfo gift = new GiftInfo();
        gift.goUrl = json.optString("goUrl", "");
        gift.isPop = json.optBoolean("isPop", false);
        gift.isLogin = json.optBoolean("isLogin", false);
        gift.time = json.optLong("time", 0);
        gift.imgUrl = json.optString("imgUrl", "");
        // The local file name is the MD5 of the image URL inside the image directory, so the same
        // URL always maps to the same cache file, which the downloader writes and canShowGift
        // checks.
        gift.localPath = PATH.getImageSaveDir() + MD5.md5(String.valueOf(gift.imgUrl));
        return gift;
    }

}

/*
 * Parses gift popup settings and decides whether the popup may be shown.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

/**
 * 福利弹窗工具类
 */
public class GiftPopupHelper {

  /**
   * 解析Json串
   */
  public static GiftInfo parseGiftInfo(JSONObject obj) {
    GiftInfo info = new GiftInfo();
    info.url = obj.optString("goUrl", "");
    info.isOpened = obj.optBoolean("isPop", false);
    info.isDisplayed = obj.optBoolean("isLogin", false);
    info.lastTime = obj.optLong("time", 0);
    info.imageUrl = obj.optString("imgUrl", "");
    // name is the expected local image file: the image save directory plus the MD5 of imageUrl.
    // shouldShowGift requires that file to exist.
    info.name = PATH.getImageSaveDir() + MD5.md5(String.valueOf(info.imageUrl));
    return info;
  }

  /**
   * 判断是否满足条件弹出福利弹窗控件
   */
  public static boolean shouldShowGift(GiftInfo giftInfo,String userName) {
    return giftInfo != null && !isGiftClosed(userName) && FILE.isExist(giftInfo.name);
  }

  /**
   * An empty userName falls back to the signed-in account. The flag is read from the preference
   * key "gift_close_" + user name and defaults to not closed.
   */
  private static boolean isGiftClosed(String userName) {
    if(TextUtils.isEmpty(userName)){
      userName = Account.getInstance().getUserName();
    }
    return SPHelper.getInstance().getBoolean("gift_close_" + userName, false);
  }

}

/*
 * Entry point for reader settings. Each setter forwards its value to this instance's ConfigChanger
 * or to static CartoonHelper switches, and two URL settings are written to the SharedPreferences
 * file named by PREF_NAME.
 */
package app.core;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

public class SettingHelper {
    public static final String KEY_ACCOUNT_SAFETY_URL = "AccountSafetyUrl";
    public static final String KEY_AUTO_BUY_URL = "AutoBuyUrl";
    public static final String PREF_NAME = "SettingHepler";
    /**
     * Each SettingHelper builds its own ConfigChanger, and the public field lets callers reach it
     * directly.
     */
    public ConfigChanger configChanger = new ConfigChanger();

    /**
     * Opened during construction, so APP's context must already be available when a SettingHelper
     * is created.
     */
    private SharedPreferences prefs = APP.getAppContext().getSharedPreferences(PREF_NAME, APP.getPreferenceMode());

    public void setAccountSafetyURL(String Url) {
        if (TextUtils.isEmpty(Url)) return;
        if (Url.startsWith("http://") || Url.startsWith("https://"))
            Util.setSetting(prefs, KEY_ACCOUNT_SAFETY_URL, Url);
    }

    public void setAutoBuy(String Url) {
        if (TextUtils.isEmpty(Url)) return;
        if (Url.startsWith("http://") || Url.startsWith("https://"))
            Util.setSetting(prefs, KEY_AUTO_BUY_URL, Url);
    }

    public void setDoubleClickZoomEffect(boolean b) {
        CartoonHelper.setDoubleClickZoomable(b);
    }

    public void setFullscreenNextpage(boolean b) {
        configChanger.enableFullScreenNextPage(b);
    }

    public void setGlobalRealBook(boolean b) {
        configChanger.enableGlobalRealBook(b);
    }

    /**
     * Forwards to the two-page switch of ConfigChanger.
     */
    public void setGroupItemReadHBookCover(boolean b) {
        configChanger.enableTwoPage(b);
    }

    public void setLightValue(int i) {
        configChanger.customLightUpTimeTo(i);
    }

    public void setNetworkEffect(boolean b) {
        CartoonHelper.setNetworkAlertEnable(b);
    }

    public void setProgressShowStyle(int i) {
        configChanger.restReadProgStyleTo(i);
    }

    public void setReadCloudSysch(boolean b) {
        configChanger.enableCloud(b);
    }

    public void setReadShowBattarytype(boolean b) {
        configChanger.enableShowBatteryNumber(b);
    }

    public void setReadShowBottominfobar(boolean b) {
        configChanger.enableShowBottomInfoBar(b);
    }

    public void setReadShowImmersive(boolean b) {
        configChanger.enableShowImmersive(b);
    }

    public void setReadShowState(boolean b) {
        configChanger.enableShowSysBar(b);
    }

    public void setReadShowTopinfobar(boolean b) {
        configChanger.enableShowTopInfoBar(b);
    }

    public void setReadSoundkey(boolean b) {
        configChanger.enableVolumeKey(b);
    }

    public void setSensorEffect(boolean b) {
        CartoonHelper.setSensorEnable(b);
    }

    public void setSleepValue(int i) {
        configChanger.restMindTimeTo(i);
    }

    public void setSoftOpenBookEffect(boolean b) {
        // The flag goes to disableAnimation unchanged, so passing true turns the animation off.
        configChanger.disableAnimation(b);
    }


    public String getAutoBuyURL() {
        return "";
    }
}

/*
 * Cartoon reading settings reuse the text settings screen built by FragmentSettingDefault. The
 * base onCreate calls this overridden bindPreferences, which lets the base cache its items,
 * deletes entries that do not apply, and appends three switches. Each switch writes straight to
 * CartoonHelper and tags itself with an on/off description, and onResume reloads all three from
 * CartoonHelper.
 */
package com.torbedor.iReader.setting.ui;

import android.preference.Preference;

import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 漫画阅读设置：双击缩放、横屏传感器、网络提示开关
 */
public class FragmentSettingCartoon extends FragmentSettingDefault {

    /**
     * Created by addSwitch in bindPreferences, which the base onCreate runs, so these fields are
     * set before any listener or onResume reads them.
     */
    private PreferenceSwitch doubleClickZoomSwitch;
    private PreferenceSwitch sensorSwitch;
    private PreferenceSwitch networkPromptSwitch;

    @Override
    public void bindPreferences() {
        // The base call must come first because it caches the auto-buy, font and send-idea items
        // before they are removed below. The base refreshState and registerListeners, which run
        // right after in onCreate, therefore still get non-null items even though those items are
        // no longer on the screen.
        super.bindPreferences();

        // Keys absent from the inflated screen are skipped by removePreferenceById, so this list
        // may name items that do not exist.
        removePreferenceById(R.string.setting_key_use_open_book_animation);
        removePreferenceById(R.string.setting_key_read_cloud_sysch);
        removePreferenceById(R.string.setting_key_read_show_topbar);
        removePreferenceById(R.string.setting_key_read_show_bottombar);
        removePreferenceById(R.string.setting_key_book_bian);

        removePreferenceById(R.string.setting_key_cover_flower);
        removePreferenceById(R.string.setting_key_auto_download_font_string);
        removePreferenceById(R.string.setting_key_sendidea_onlyforself);

        removePreferenceById(R.string.setting_key_read_progress_show_type);
        removePreferenceById(R.string.setting_key_read_show_battery_type);
        removePreferenceById(R.string.setting_key_read_auto_buy);
        removePreferenceById(R.string.setting_key_group_show2);
        removePreferenceById(R.string.setting_key_group_show3);
        removePreferenceById(R.string.setting_key_setting_show_immersive);

        // addSwitch appends to the end of the screen, so these three switches appear after every
        // remaining text setting, in this order.
        doubleClickZoomSwitch = addSwitch(getString(R.string.setting_key_double_click_zoom),
                getString(R.string.cartoon_read_double_click_zoom),
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true lets the switch take the new value, and the CartoonHelper
                        // store and the description are updated in the same step, so they stay in
                        // step with the toggle.
                        boolean result = (boolean) newValue;
                        CartoonHelper.setDoubleClickZoomable(result);
                        Util.setContentDesc(doubleClickZoomSwitch, result ? "double_click_zoom/on" : "double_click_zoom/off");
                        return true;
                    }
                });

        sensorSwitch = addSwitch(getString(R.string.setting_key_cartoon_read_sensor),
                getString(R.string.cartoon_read_sensor),
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean result = (boolean) newValue;
                        CartoonHelper.setSensorEnable(result);
                        Util.setContentDesc(sensorSwitch, result ? "horiz_screen_sensor/on" : "horiz_screen_sensor/off");
                        return true;
                    }
                });

        networkPromptSwitch = addSwitch(getString(R.string.setting_key_read_network_prompt),
                getString(R.string.cartoon_read_network_prompt),
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean result = (boolean) newValue;
                        CartoonHelper.setNetworkAlertEnable(result);
                        Util.setContentDesc(networkPromptSwitch, result ? "network_read/on" : "network_read/off");
                        return true;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // super.onResume has already run the base refreshState, and these lines then set the three
        // cartoon switches from CartoonHelper. For example, if double-click zoom is stored as
        // false, the switch shows off and is tagged double_click_zoom/off.
        doubleClickZoomSwitch.setChecked(CartoonHelper.isDoubleClickZoomable());
        sensorSwitch.setChecked(CartoonHelper.isSensorEnable());
        networkPromptSwitch.setChecked(CartoonHelper.isNetworkAlertEnable());

        Util.setContentDesc(doubleClickZoomSwitch, CartoonHelper.isDoubleClickZoomable() ? "double_click_zoom/on" : "double_click_zoom/off");
        Util.setContentDesc(sensorSwitch, CartoonHelper.isSensorEnable() ? "horiz_screen_sensor/on" : "horiz_screen_sensor/off");
        Util.setContentDesc(networkPromptSwitch, CartoonHelper.isNetworkAlertEnable() ? "network_read/on" : "network_read/off");
    }
}

/*
 * PDF reading settings reuse the text settings screen and only drop items from it, adding nothing
 * of their own.
 */
package com.torbedor.iReader.setting.ui;

import com.torbedor.read.edu.R;

/**
 * PDF 阅读设置
 */
public class FragmentSettingPDF extends FragmentSettingDefault {

    @Override
    public void bindPreferences() {
        // The base must bind first so the items it caches exist when refreshState and
        // registerListeners run, even though they are removed from the screen below. Missing keys
        // are skipped.
        super.bindPreferences();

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
    }
}

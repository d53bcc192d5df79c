/*
 * Reuses the default reading-settings screen and hides the options that do not apply here. It runs
 * the parent's binding first and then removes fifteen preferences by string-resource key,
 * including animation, sound key, cloud sync, top and bottom bars, fonts, progress and battery
 * display, auto-buy and three display groups. Removal has to follow super.bindPreferences so that
 * it works on the screen the parent built.
 */
package com.torbedor.iReader.setting.ui;

import com.torbedor.read.edu.R;

public class FragmentSettingCHM extends FragmentSettingDefault {


    @Override
    public void bindPreferences() {
        super.bindPreferences();

        removePreferenceById(R.string.setting_key_use_open_book_animation);
        removePreferenceById(R.string.setting_key_read_sound_key);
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
        removePreferenceById(R.string.setting_key_group_show);
        removePreferenceById(R.string.setting_key_group_show2);
        removePreferenceById(R.string.setting_key_group_show3);
    }
}

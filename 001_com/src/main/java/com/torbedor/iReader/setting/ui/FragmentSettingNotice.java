/*
 * Notification settings screen with a single push-message switch, loaded from ConfigMgr's general
 * config on creation, with each toggle sent through ConfigChanger.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;

import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.read.edu.R;

/**
 * 通知设置
 */
public class FragmentSettingNotice extends AbsFragmentSetting {

    /**
     * Assigned after initPushSwitch in onCreate. The listener reads it only when the user toggles,
     * by which time it is set.
     */
    private ConfigChanger configChanger;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_notice);
        initPushSwitch();
        configChanger = new ConfigChanger();
    }

    // 推送消息开关
    private void initPushSwitch(){
        final PreferenceSwitch pushSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_push_message));
        pushSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
        pushSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enabled=(boolean)newValue;
                // Because the listener returns false, the framework does not move the switch
                // itself, so this call is what shows the new state.
                pushSwitch.setChecked(enabled);
                configChanger.enablePushSwitch(enabled);

                return false;// 勾选状态已手动设置
            }
        });
    }
}

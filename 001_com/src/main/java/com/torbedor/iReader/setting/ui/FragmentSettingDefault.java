/*
 * Builds the text reading settings screen from the setting_txt XML and serves as the base that
 * other reader setting fragments trim or extend. onCreate fixes the order: inflate, cache items in
 * bindPreferences, load config into them in refreshState, then attach this fragment as listener.
 * Change events are routed by preference type, either to a list handler that rewrites the summary
 * or to a switch handler that writes to ConfigMgr. Clicks open the protect-eyes or auto-buy
 * screens unless clickEnabled is false, and onResume and returning results reload state from
 * ConfigMgr.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 阅读设置（文本）界面，子类在此基础上移除或追加设置项
 */
public class FragmentSettingDefault extends AbsReaderFragmentSetting implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Only onPreferenceClicked reads this flag, and onActivityResult sets it back to true. While
     * it is false, clicks are swallowed as handled.
     */
    public boolean clickEnabled = true;// 为 false 时忽略点击

    private PreferenceItem  protectEyesModelItem;
    private Preference autoBuyItem;
    public PreferenceSwitch autoDownloadFontSwitch;
    public PreferenceSwitch sendIdeaOnlySelfSwitch;

    public ConfigChanger configChanger;

    @Override
    public void assembleToolbar() {
        toolbar.setTitle(R.string.setting);
    }

    /**
     * Adds a new switch at the end of the current screen. The caller's listener, not this
     * fragment, handles its changes, so such switches bypass onSwitchPreferenceChanged.
     */
    public PreferenceSwitch addSwitch(String key, String title, Preference.OnPreferenceChangeListener event) {
        PreferenceSwitch item = new PreferenceSwitch(getActivity());
        item.setKey(key);
        item.setTitle(title);
        getPreferenceScreen().addPreference(item);
        item.setOnPreferenceChangeListener(event);
        return item;
    }

    public void bindPreferences() {
        // The casts assume the XML declares these keys with these item classes. A missing key
        // leaves the field null, and refreshState then throws NullPointerException.
        protectEyesModelItem = (PreferenceItem) findPreference(getString(R.string.setting_key_protect_eyes_model));
        autoBuyItem = findPreference(getString(R.string.setting_key_read_auto_buy));
        autoDownloadFontSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_auto_download_font_string));
        sendIdeaOnlySelfSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_sendidea_onlyforself));
    }

    public void removePreferenceById(int keyRes) {
        // A key not on the screen yields null and is ignored, so removing the same key twice does
        // nothing the second time.
        Preference preference = findPreference(getString(keyRes));
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    public boolean onListPreferenceChanged(Preference preference, Object newValue) {
        String value = (String) newValue;
        updateListSummary((ListPreference) preference, value);
        return true;
    }

    public boolean onSwitchPreferenceChanged(Preference preference, Object newValue) {
        boolean boolValue = (boolean) newValue;


        // Switches are matched by identity against the cached fields. Any other switch routed here
        // is accepted with no side effect.
        if (autoDownloadFontSwitch == preference) {
            ConfigMgr.getInstance().getGeneralConfig().changeAutoDownloadFontSwitch(boolValue);
            Util.setContentDesc(preference, boolValue ? "auto_download_font/on" : "auto_download_font/off");
        } else if (sendIdeaOnlySelfSwitch == preference) {
            ConfigMgr.getInstance().getReadConfig().changeSendIdeaOnlyForself(boolValue);
        }

        return true;
    }

    public boolean onPreferenceClicked(Preference preference) {

        // Returning true marks the click as handled, so nothing else reacts to it.
        if (!clickEnabled) {
            return true;
        }
        if (protectEyesModelItem == preference) {
            Intent i = new Intent(getActivity(), ActivitySettingProtectEyes.class);
            getActivity().startActivityForResult(i, -1);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else if (autoBuyItem == preference) {
            startActivity(new Intent(getActivity(), ActivitySettingAutoBuy.class));
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 请求码 28672 未成功返回时只恢复点击，其余情况刷新状态
        if (requestCode == 28672
                && (resultCode != Activity.RESULT_OK || data == null)) {
            // For example, request code 28672 with RESULT_CANCELED returns here without reloading,
            // while RESULT_OK with a data intent falls through to refreshState.
            clickEnabled = true;
            return;
        }
        refreshState();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.setting_txt);
        bindPreferences();
        refreshState();
        registerListeners();
        configChanger = new ConfigChanger();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Dispatch is by type: anything that is neither a ListPreference nor a SwitchPreference is
        // refused with false, so its new value is not applied.
        if (preference instanceof ListPreference) {
            return onListPreferenceChanged(preference, newValue);
        } else if (preference instanceof SwitchPreference) {
            return onSwitchPreferenceChanged(preference, newValue);
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return onPreferenceClicked(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    public void refreshState() {
        // 护眼模式
        boolean value = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        // The mode is shown as a summary because this item opens another screen. Since
        // refreshState runs on each resume, coming back from that screen updates the text.
        protectEyesModelItem.setSummary(APP.getString(value ?
                R.string.setting_protect_eyes_model_on : R.string.setting_protect_eyes_model_off));
        sendIdeaOnlySelfSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself);
        autoDownloadFontSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont);

        // This runs on every refresh, including each resume. Once the item is gone, later calls
        // find nothing and return.
        hideImmersiveIfUnsupported();
    }

    public void updateListSummary(ListPreference preference, String value) {

        // findIndexOfValue returns -1 for a value not among the entry values, and the array access
        // below then throws ArrayIndexOutOfBoundsException.
        int index = preference.findIndexOfValue(value);
        preference.setSummary(preference.getEntries()[index]);
    }

    public void registerListeners() {
        // Switches added through addSwitch are not in this list because they carry their own
        // listeners.
        protectEyesModelItem.setOnPreferenceClickListener(this);
        autoBuyItem.setOnPreferenceClickListener(this);
        sendIdeaOnlySelfSwitch.setOnPreferenceChangeListener(this);
        autoDownloadFontSwitch.setOnPreferenceChangeListener(this);
    }

    public void hideImmersiveIfUnsupported() {
        if (!DeviceInfor.isCanImmersive(APP.getAppContext())) {
            removePreferenceById(R.string.setting_key_setting_show_immersive);
        }
    }
}

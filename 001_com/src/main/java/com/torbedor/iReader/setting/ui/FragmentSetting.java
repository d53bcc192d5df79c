/*
 * Shows the main settings screen and passes each tap or switch change to a SettingPresenter, or to
 * the login and account-safety helpers. onCreate inflates the screen from XML, builds the
 * presenter, looks up every preference by its string key and then attaches this fragment as
 * listener, so lookup must run before registration. onResume re-reads the night, recommend and
 * push flags from ConfigMgr's general config. It also adds or removes the exit-login row based on
 * the current login state, so that row follows logins made on other screens.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class FragmentSetting extends AbsFragmentSetting<SettingPresenter> implements Preference.OnPreferenceClickListener, IToolbar,
        IAddThemeView, OnThemeChangedListener, Preference.OnPreferenceChangeListener {

    private Preference infoEditPref;
    private Preference accountSafePref;
    private Preference checkNetPref;
    private Preference cacheClearPref;
    private Preference plugPref;
    private Preference fontPref;
    private Preference themePref;
    private Preference backupPref;
    private Preference exitLoginPref;
    private PreferenceSwitch nightModePref;
    private PreferenceSwitch recommendPref;
    private PreferenceSwitch pushPref;
    private Preference advanceSettingPref;
    private PreferenceRightIcon aboutPref;
    private Preference privacyPolicyPref;
    private Preference personalInfoPref;
    private Preference thirdPartySharingPref;
    private Preference qualificationPref;

    /**
     * Checked together with the quick-click test at the top of onPreferenceClick; while false,
     * every click is swallowed and still reported as handled.
     */
    private boolean clickEnabled = true;

    /**
     * Each field is found by its string-resource key in the screen inflated in onCreate, so a key
     * missing from the XML leaves the field null and registerListeners then fails. The switch and
     * right-icon fields are cast, so the XML must declare those exact types.
     */
    private void initPreferences() {
        advanceSettingPref = findPreference(
                getString(R.string.setting_key_advance_setting));
        plugPref = findPreference(
                getString(R.string.setting_key_my_plug));
        checkNetPref = findPreference(
                getString(R.string.setting_key_my_check_net));
        aboutPref = (PreferenceRightIcon) findPreference(
                getString(R.string.setting_key_my_about));
        exitLoginPref = findPreference(
                getString(R.string.setting_key_setting_exit_login));
        infoEditPref = findPreference(
                getString(R.string.setting_key_my_info_edit));
        accountSafePref = findPreference(
                getString(R.string.setting_key_account_safe));
        cacheClearPref = findPreference(
                getString(R.string.setting_key_my_cache_clear));
        nightModePref = (PreferenceSwitch) findPreference(getString(R.string.setting_key_night_mode));
        recommendPref = (PreferenceSwitch) findPreference(getString(R.string.setting_key_recommend));
        pushPref = (PreferenceSwitch) findPreference(getString(R.string.setting_key_push_message));
        fontPref = findPreference(getString(R.string.setting_key_my_font));
        themePref = findPreference(getString(R.string.setting_key_my_theme));
        backupPref = findPreference(getString(R.string.setting_key_my_backup));

        privacyPolicyPref = findPreference(
                getString(R.string.setting_key_privacy_policy_summary));
        personalInfoPref = findPreference(
                getString(R.string.setting_key_personal_info_collection));
        thirdPartySharingPref = findPreference(
                getString(R.string.setting_key_third_party_info_sharing));
        qualificationPref = findPreference(
                getString(R.string.setting_key_qualification_info));

        // The exit-login row is looked up first and only then passed to removePreference2, so
        // exitLoginPref still holds an object for registerListeners. onResume decides whether the
        // row comes back.
        removePreference2(getString(R.string.setting_key_setting_exit_login));
    }

    @Override
    public void assembleToolbar() {
        toolbar.setTitle(R.string.dialog_menu_setting);
    }

    /**
     * Returns the preference already on the screen under this key. Otherwise it builds a
     * PreferenceCenterHoriz with the given title and key and a 12dp corner radius, then appends it
     * to the end of the screen. Calling it twice with the same key therefore does not add a second
     * row.
     */
    public Preference findOrCreatePreference(String key, String title) {
        Preference preference = findPreference(key);
        if (preference == null) {
            PreferenceCenterHoriz pref = new PreferenceCenterHoriz(getActivity());
            preference = pref;
            preference.setTitle(title);
            preference.setKey(key);
            pref.setCornerRadius(getResources().getDimension(R.dimen.dp_12));
            getPreferenceScreen().addPreference(preference);
        }
        return preference;
    }

    public boolean isAvailable() {
        return presenter.hideUnlockDialog();
    }


    /**
     * Only acts when the preference key is the sleep-time key. The chosen value must be a decimal
     * integer string, because Integer.parseInt throws otherwise. For example, "30" sets the rest
     * reminder to 30 minutes through the read config and shows the matching entry as the summary.
     * It returns true even when the key does not match, so the list still saves the value.
     */
    public boolean handleSleepTimeChange(Preference preference, Object newValue) {
        if (APP.getString(R.string.setting_key_title_sleep).equals(preference.getKey())) {
            String value = (String) newValue;
            int newMinutes = Integer.parseInt(value);
            ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(newMinutes);
            updateListSummary((ListPreference) preference, value);
        }
        return true;
    }

    public void refreshExitLogin() {
        removePreference2(getString(R.string.setting_key_setting_exit_login));
    }

    /**
     * Shows the human-readable entry paired with the stored value. The value must be one of the
     * list's entry values so that findIndexOfValue gives a valid index into getEntries.
     */
    public void updateListSummary(ListPreference preference, String value) {
        int i = preference.findIndexOfValue(value);
        preference.setSummary(preference.getEntries()[i]);
    }

    /**
     * The three switches get change listeners and everything else gets click listeners. Every
     * field must already be set by initPreferences, because none of them is null-checked here.
     */
    public void registerListeners() {
        nightModePref.setOnPreferenceChangeListener(this);
        recommendPref.setOnPreferenceChangeListener(this);
        pushPref.setOnPreferenceChangeListener(this);
        fontPref.setOnPreferenceClickListener(this);
        themePref.setOnPreferenceClickListener(this);
        backupPref.setOnPreferenceClickListener(this);
        advanceSettingPref.setOnPreferenceClickListener(this);
        plugPref.setOnPreferenceClickListener(this);
        checkNetPref.setOnPreferenceClickListener(this);
        aboutPref.setOnPreferenceClickListener(this);
        exitLoginPref.setOnPreferenceClickListener(this);
        infoEditPref.setOnPreferenceClickListener(this);
        accountSafePref.setOnPreferenceClickListener(this);
        cacheClearPref.setOnPreferenceClickListener(this);

        privacyPolicyPref.setOnPreferenceClickListener(this);
        personalInfoPref.setOnPreferenceClickListener(this);
        thirdPartySharingPref.setOnPreferenceClickListener(this);
        qualificationPref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_my);
        setPresenter(presenter = new SettingPresenter(this));

        initPreferences();
        registerListeners();
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == nightModePref) {
            boolean enableNightMode = (boolean) newValue;
            presenter.setNightMode(enableNightMode);
        } else if (preference == recommendPref) {
            boolean newRecommend = (boolean) newValue;
            presenter.setRecommend(newRecommend);
        } else if (preference == pushPref) {
            presenter.setMessagePush((boolean) newValue);
        } else if (preference instanceof ListPreference) {
            return handleSleepTimeChange(preference, newValue);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A tap is ignored when clicks are disabled or when Util.inQuickClick(500) reports a
        // repeat tap. Either way the method returns true, so the click counts as consumed.
        if (clickEnabled && !Util.inQuickClick(500)) {
            if (preference == advanceSettingPref) {
                presenter.openReadSettings();
            } else if (preference == plugPref) {
                presenter.openPluginSetting();
            } else if (preference == fontPref) {
                presenter.openFontSetting();
            } else if (preference == themePref) {
                presenter.openThemeSetting();
            } else if (preference == backupPref) {
                presenter.openBackup();
            } else if (preference == checkNetPref) {
                presenter.openNetworkDiagnose();
            } else if (preference == aboutPref) {
                presenter.openAbout();
            } else if (preference == exitLoginPref) {
                presenter.confirmLogout();
            } else if (preference == infoEditPref) {
                presenter.openDataEdit();
            } else if (preference == cacheClearPref) {
                presenter.clearCache();
            } else if (preference == accountSafePref) {
                // When the user is logged out, login runs first. Its callback waits 500 ms on the
                // application handler before opening account safety, rather than opening it
                // immediately inside the callback.
                if (PluginRely.isLoginSuccess()) {
                    K12Rely.gotoAccountSafety();
                } else {
                    PluginRely.login(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    K12Rely.gotoAccountSafety();
                                }
                            }, 500);
                        }
                    });
                }
            } else if (preference == privacyPolicyPref) {
                presenter.openChildrenPolicy();
            }  else if (preference == personalInfoPref) {
                presenter.openPersonalInfoPolicy();
            }  else if (preference == thirdPartySharingPref) {
                presenter.openThirdPartyPolicy();
            }  else if (preference == qualificationPref) {
                presenter.openQualification();
            }
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Switch states are reloaded from config on every resume, so changes made on other screens
        // show up here.
        nightModePref.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        recommendPref.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableRecommend);
        pushPref.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);

        boolean isLogin = PluginRely.isLoginSuccess();
        if (!isLogin) {

            removePreference2(getString(R.string.setting_key_setting_exit_login));
        } else {
            // 退出登录
        	exitLoginPref = findOrCreatePreference(
                    getString(R.string.setting_key_setting_exit_login), getString(R.string.setting_exit_login));
        	exitLoginPref.setOnPreferenceClickListener(this);
        }
    }
}

/*
 * Runs the account security screen: bound-phone display, change password, app-lock on/off switch,
 * app-lock reset and a web security center. Actions that need an account call requireLogin or open
 * LoginActivity with request code 28672 and a LoginEntrySource. onActivityResult reads the
 * returned "LauncherBy" source to resume the interrupted action. initPreferences is the single
 * rebuild path: it inflates the XML, finds fields, registers listeners and starts an account
 * query. reloadPreferences clears the screen and repeats that path, which gives every field a
 * fresh object. The appLockPending flag carries an app-lock toggle across a login round trip until
 * the next onResume handles it.
 */
package com.torbedor.iReader.setting.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import com.torbedor.iReader.account.AccountInfoRequester;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.protocol.AccountProtocol;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.LoginCallback;

public class FragmentSettingAccountSafe extends AbsFragmentSetting implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * The base URL for the web security center. openAccountSafety adds the common URL params to it
     * and then a pk parameter.
     */
    private static final String SAFE_CENTER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_SecureCenter.Index";

    private PreferenceItem bindPhonePref;
    // 安全中心
    private PreferenceRightIcon safetyCenterPref;
    // 修改密码
    private PreferenceRightIcon changePwdPref;
    // 应用锁
    private PreferenceSwitch appLockSwitch;

    private PreferenceRightIcon resetAppLockPref;

    private AccountProtocol accountProtocol;

    /**
     * Set only by the account query result; when true, taps on the bind-phone row do nothing.
     */
    private boolean hasBindPhone;

    /**
     * Set when a login started from the app-lock switch returns OK. It is consumed once by
     * refreshAppLockState on the next resume.
     */
    private boolean appLockPending;

    /**
     * In multi-window mode it only shows a toast. Otherwise it acts only while app lock is enabled
     * in config. A logged-out user gets the login dialog from requireLogin, and a successful login
     * returns here through the RESETSOFTPSW branch of onActivityResult.
     */
    private void openResetAppLock() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
        }else{
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
                if(requireLogin(LoginEntrySource.RESETSOFTPSW)) {
                    Intent intent = new Intent(getActivity(), AppLockActivity.class);
                    intent.putExtra("setting_in", true);
                    getActivity().startActivity(intent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        }
    }

    /**
     * Turning the lock on opens the password-setting screen with "open_app_lock". Turning it off
     * opens AppLockActivity with "close_app_lock". Neither path changes config here, so the switch
     * only reflects the result after a later refresh reads config.
     */
    private void openAppLockPassword(boolean open) {
        Intent intent = null;
        if (open) {
            intent = new Intent(getActivity(), AppLockSetPasswordActivity.class);
            intent.putExtra("open_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else {
            intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("close_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * The order matters: the XML must be inflated before findPreferences, and fields must be set
     * before registerListeners. loadAccountState then starts a network query on each call,
     * including every reload.
     */
    private void initPreferences() {
        addPreferencesFromResource(R.xml.setting_account_safe);

        findPreferences();

        registerListeners();
        loadAccountState();
    }

    private void findPreferences() {
        bindPhonePref = (PreferenceItem) findPreference(getString(R.string.setting_key_setting_bind_phone));
        changePwdPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_login_change_pwd));
        appLockSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_setting_open_app_lock));
        resetAppLockPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_reset_app_lock));
        safetyCenterPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_safety_center));

    }

    /**
     * With a pending toggle, the target state is the opposite of the switch's shown state. The
     * password flow then opens for that target, and the switch is left alone. Example: the switch
     * shows off and a login for app lock just returned, so enable becomes true and
     * AppLockSetPasswordActivity opens. Without a pending toggle, the switch simply mirrors
     * config. In both cases the reset row is enabled and selectable only when enable is true.
     */
    private void refreshAppLockState() {
        boolean enable = appLockPending ? !appLockSwitch.isChecked() : ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
        if (appLockPending) {
            appLockPending = false;
            openAppLockPassword(!appLockSwitch.isChecked());
        } else {
            appLockSwitch.setChecked(enable);
        }
        if (enable) {
            resetAppLockPref.setEnabled(true);
            resetAppLockPref.setSelectable(true);
        } else {
            resetAppLockPref.setEnabled(false);
            resetAppLockPref.setSelectable(false);
        }
    }

    /**
     * Logged-out users go to login with source ACCOUNTSAFE. After an OK result, onActivityResult
     * calls this method again, and this time it reaches the web branch. The web page result (8450)
     * rebuilds the whole screen.
     */
    private void openAccountSafety() {
        if (!PluginRely.isLoginSuccess()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", LoginEntrySource.ACCOUNTSAFE);
            startActivityForResult(intent, 28672);
            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
        } else {
            Intent intent = new Intent(getActivity(), ActivityWeb.class);
            String url = URL.appendURLParam(SAFE_CENTER_URL);
            url += "&pk=client_secCenter";
            intent.putExtra("url", url);
            intent.putExtra("hideRightIcon", true);
            startActivityForResult(intent, 8450);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Uses the same request code as the other logins, so the result goes through the 28672 branch.
     * There SwitchUser matches no dispatch case, but the account info is still re-queried and the
     * screen reloaded if logged in.
     */
    private void openSwitchUserLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LoginEntrySource.SwitchUser);
        startActivityForResult(intent, 28672);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }


    /**
     * The callback sets hasBindPhone and picks the summary. A failed query or an empty bindPhone
     * value is treated like no bound phone. Summaries are applied through the runOnUiThread
     * helpers, which also skip the update when the fragment is no longer attached.
     */
    private void queryAccountInfo() {
        AccountInfoRequester requester = new AccountInfoRequester();
        requester.setAccountQueryCallback(new LoginCallback() {

            @Override
            public void onStart() {
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }

            @Override
            public void onResult(boolean success, Bundle data) {
                APP.hideProgressDialog();
                String summary = null;
                if (success) {
                    if (TextUtils.isEmpty(data.getString("bindPhone"))) {
                        hasBindPhone = false;
                        summary = APP.getString(R.string.setting_bind_phone_tip);
                    } else {
                        hasBindPhone = true;
                        summary = data.getString("bindPhone");
                    }
                } else {
                    hasBindPhone = false;
                    summary = APP.getString(R.string.setting_bind_phone_tip);
                }

                if (hasBindPhone) {
                    showBindPhoneInfo(summary);
                } else {
                    showBindPhoneTip();
                }
            }

        });

        requester.getAccountInfo();
    }

    /**
     * After removeAll, every field points to a newly inflated preference. Any code still holding
     * an older reference would be touching a row that is no longer shown.
     */
    private void reloadPreferences() {
        getPreferenceScreen().removeAll();
        initPreferences();
    }

    /**
     * A logged-out user sees the bind-phone tip at once. The query still runs afterwards and
     * overwrites the summary when it returns.
     */
    private void loadAccountState() {
        if (!PluginRely.isLoginSuccess()) {
            showBindPhoneTip();
        }
        queryAccountInfo();
    }

    private void registerListeners() {
        appLockSwitch.setOnPreferenceChangeListener(this);
        bindPhonePref.setOnPreferenceClickListener(this);
        changePwdPref.setOnPreferenceClickListener(this);
        resetAppLockPref.setOnPreferenceClickListener(this);
        safetyCenterPref.setOnPreferenceClickListener(this);
    }


    private void showBindPhoneTip() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                @SuppressLint("RtlHardcoded")
                public void run() {
                    String summary = APP.getString(R.string.setting_bind_phone_tip);
                    bindPhonePref.setSummary(summary);
                }
            });
        }
    }

    /**
     * Unlike showBindPhoneTip, this also resets the row title, so a bound phone shows the
     * bind-phone title with the number as its summary.
     */
    private void showBindPhoneInfo(final String phone) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                @SuppressLint("RtlHardcoded")
                public void run() {
                    bindPhonePref.setTitle(APP.getString(R.string.setting_bind_phone));
                    bindPhonePref.setSummary(phone);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8450: back from the security center page
        if (requestCode == 8450) {
            reloadPreferences();
            return;
        }

        // On a successful login it re-queries account info and then resumes the action recorded in
        // "LauncherBy". When logged in, the screen is also rebuilt, which runs a second account
        // query through initPreferences. Any other result code, or a null data intent, leaves the
        // screen unchanged.
        if (requestCode == 28672) {
            if (resultCode == Activity.RESULT_OK) {
                queryAccountInfo();
                if (data != null) {
                    LoginEntrySource launcherBy = (LoginEntrySource) data.getSerializableExtra("LauncherBy");
                    if (launcherBy == LoginEntrySource.ACCOUNTSAFE) {
                        openAccountSafety();
                    } else if (launcherBy == LoginEntrySource.AppLock) {
                        appLockPending = true;
                    } else if (launcherBy == LoginEntrySource.RESETSOFTPSW) {
                        openResetAppLock();
                    }
                    if (PluginRely.isLoginSuccess()) {
                        reloadPreferences();
                    }

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountProtocol = new AccountProtocol();
        initPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Casts before checking which preference changed. This works only because appLockSwitch is
        // the only preference that registers this listener.
        boolean checked = (Boolean) newValue;
        if (preference == appLockSwitch) {
            if (APP.isInMultiWindowMode) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                return false;
            }
            if (requireLogin(LoginEntrySource.AppLock)) {
                openAppLockPassword(checked);
            }
            // Always returns false for the switch, so the framework never flips it directly. The
            // visible state changes only when refreshAppLockState reads config or handles a
            // pending toggle.
            return false;
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (bindPhonePref == preference) {
            if (!hasBindPhone) {
                accountProtocol.bindPhone(getActivity(), null);
            }
        } else if (changePwdPref == preference) {
            accountProtocol.changePassword(getActivity(), null);
        } else if (resetAppLockPref == preference) {
            openResetAppLock();
        } else if (safetyCenterPref == preference) {
            openAccountSafety();
        }
        // Returns false for every click, leaving each click open to other handling by the
        // framework.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged out: the change-password row is removed and the bind-phone divider hidden. Logged
        // in: the screen is rebuilt and account info re-queried on each resume.
        // refreshAppLockState runs afterwards either way, so it acts on the current fields.
        if (!PluginRely.isLoginSuccess()) {
            removePreference2(getString(R.string.setting_key_login_change_pwd));
            bindPhonePref.setLineVisibility(false);
        } else {
            reloadPreferences();
        }
        refreshAppLockState();
    }

    @Override
    public void setPresenter(Object presenter) {
    }

    /**
     * Returns true only when already logged in. Otherwise it shows a dialog and returns false, and
     * callers must drop the action. In the dialog, choice 11 starts LoginActivity from the host
     * activity with request 28672 and the given source, choice 1 just returns, and any other value
     * does nothing.
     */
    public boolean requireLogin(final LoginEntrySource from) {
        if (!PluginRely.isLoginSuccess()) {
            AlertDialogController controller = new AlertDialogController();
            String title = APP.getString(R.string.login_tip);
            String msg = APP.getString(R.string.app_lock_bind_phone_msg);
            controller.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object msg) {
                    if (which == 1) {
                        return;
                    }
                    if (which == 11) {
                        Activity context = getActivity();
                        if (context != null) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("LauncherBy", from);
                            context.startActivityForResult(intent, 28672);
                            Util.overridePendingTransition(context, R.anim.push_bottom_in, R.anim.options_panel_out);
                        }
                    }

                }
            });
            controller.showDialog(getActivity(), msg, title, R.array.alert_cloud_login);
            return false;
        }
        return true;
    }
}

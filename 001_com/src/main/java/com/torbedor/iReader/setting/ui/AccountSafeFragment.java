/*
 * A settings screen that shows which phone number, WeChat and QQ logins the current account has
 * bound, and lets the user bind, change or unbind them. Each time the screen resumes,
 * setBindPhoneData first fills the views from the cached Account. It then asks the server through
 * AccountInfoRequester and posts the answer back to redraw the same views. Switch flips go through
 * toggleThirdBinding. Unbinding is handed to UnbindListener and UnbindResultCallback, which reach
 * back into the fragment through the static accessors. Login screens started from here use request
 * code 28672, and onActivityResult routes on their LauncherBy extra before refreshing again.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountAction;
import com.torbedor.iReader.account.AccountInfoRequester;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.Login.model.LoginAction;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.LoginCallback;
import app.core.PageRouter;
import app.core.ConnectionListener;
import app.core.ThirdPartyBindCallback;

public class AccountSafeFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Base address of the secure-center web page; openSecureCenter adds the common URL parameters
     * and then "&pk=client_secCenter".
     */
    private static final String SECURE_CENTER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_SecureCenter.Index";
    private TextView phoneDescView;
    private TextView weixinDescView;
    private TextView phoneBindView;
    private TextView qqDescView;
    private ViewGroup logoffView;
    private SwitchCompat weixinSwitch;
    private SwitchCompat qqSwitch;
    private View rootView;
    /**
     * Set to true only when a login started with the AppLock source returns with a result.
     */
    private boolean appLockChanged;

    /**
     * Makes no request when getNetTypeImmediately returns -1, so the views keep the cached values
     * that setBindPhoneData already wrote.
     */
    private void loadAccountInfo() {
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            return;
        }
        AccountInfoRequester accountQueryCallback = new AccountInfoRequester();
        accountQueryCallback.setAccountQueryCallback(new LoginCallback() {
            @Override
            public void onResult(final boolean success, final Bundle bundle) {
                // The callback's result is posted through the application rather than applied in
                // place, and all view updates happen inside that posted runnable.
                IreaderApplication.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure nothing is redrawn, so the values filled from the cached
                        // Account stay on screen.
                        if (success) {
                            String string = bundle.getString("bindPhone");
                            AccountSafeFragment.updateSwitch(AccountSafeFragment.this, AccountSafeFragment.getWeixinSwitch(AccountSafeFragment.this), !TextUtils.isEmpty(bundle.getString("bindWechat", "")));
                            AccountSafeFragment.updateSwitch(AccountSafeFragment.this, AccountSafeFragment.getQqSwitch(AccountSafeFragment.this), !TextUtils.isEmpty(bundle.getString("bindQQ", "")));
                            AccountSafeFragment.updateDescText(AccountSafeFragment.this, AccountSafeFragment.getWeixinDescView(AccountSafeFragment.this), bundle.getString("bindWechat", ""));
                            AccountSafeFragment.updateDescText(AccountSafeFragment.this, AccountSafeFragment.getQqDescView(AccountSafeFragment.this), bundle.getString("bindQQ", ""));
                            // With no bound phone, updatePhoneNumber("") sets the bind label
                            // first; the tip text then replaces the description it wrote, so this
                            // order must stay.
                            if (!TextUtils.isEmpty(string)) {
                                AccountSafeFragment.updatePhoneNumber(AccountSafeFragment.this, string);
                            } else {
                                AccountSafeFragment.updatePhoneNumber(AccountSafeFragment.this, "");
                                AccountSafeFragment.this.phoneDescView.setText(APP.getString(R.string.setting_bind_phone_tip));
                            }
                        }
                    }
                });
            }

            @Override
            public void onStart() {
            }
        });
        accountQueryCallback.getAccountInfo();
    }

    /**
     * Limits the bound account name through Util.getMaxLengthStr with a length of 11 before it is
     * shown.
     */
    private void setMaskedText(TextView textView, String charSequence) {
        textView.setText(Util.getMaxLengthStr(charSequence, 11));
    }

    /**
     * The listener is removed while the state is set so that a change made in code does not call
     * onCheckedChanged. Otherwise it would start authorization or an unbind dialog that the user
     * never asked for.
     */
    private void setSwitchChecked(SwitchCompat switchCompat, boolean checked) {
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(checked);
        switchCompat.setOnCheckedChangeListener(this);
    }

    /**
     * setPhoneNumber("") runs first because it also writes the description; the tip text must be
     * written after it.
     */
    private void resetBindPhoneViews() {
        setPhoneNumber("");
        phoneDescView.setText(APP.getString(R.string.setting_bind_phone_tip));
        weixinDescView.setText("");
        qqDescView.setText("");
    }

    /**
     * The button label depends only on whether phoneNumber is empty: the bind label when it is
     * empty, the change-bind label otherwise.
     */
    private void setPhoneNumber(String phoneNumber) {
        // Util.getEncryPhone formats the number for display, while the raw value only chooses the
        // button label.
        phoneDescView.setText(Util.getEncryPhone(phoneNumber));
        phoneBindView.setText(APP.getString(TextUtils.isEmpty(phoneNumber) ? R.string.login_phone_bind_btn : R.string.login_phone_change_bind));
    }

    /**
     * These static accessors let the anonymous callbacks here and the package classes
     * UnbindListener, RestoreSwitchRunnable and RefreshBindPhoneRunnable reach private views and
     * methods.
     */
    public static SwitchCompat getWeixinSwitch(AccountSafeFragment accountSafeFragment) {
        return accountSafeFragment.weixinSwitch;
    }

    public static void updateSwitch(
            AccountSafeFragment accountSafeFragment, SwitchCompat switchCompat, boolean checked) {
        accountSafeFragment.setSwitchChecked(switchCompat, checked);
    }

    public static SwitchCompat getQqSwitch(AccountSafeFragment accountSafeFragment) {
        return accountSafeFragment.qqSwitch;
    }

    public static TextView getWeixinDescView(AccountSafeFragment accountSafeFragment) {
        return accountSafeFragment.weixinDescView;
    }

    public static void updateDescText(
            AccountSafeFragment accountSafeFragment, TextView textView, String text) {
        accountSafeFragment.setMaskedText(textView, text);
    }

    public static TextView getQqDescView(AccountSafeFragment accountSafeFragment) {
        return accountSafeFragment.qqDescView;
    }

    public static void updatePhoneNumber(AccountSafeFragment accountSafeFragment, String phoneNumber) {
        accountSafeFragment.setPhoneNumber(phoneNumber);
    }

    /**
     * Logged out: clears the texts and unchecks both switches, and no query is made. Logged in:
     * fills the views from the cached Account. When queryServer is true, a server query then
     * follows.
     */
    private void setBindPhoneData(boolean queryServer) {
        if (!PluginRely.isLoginSuccess()) {
            resetBindPhoneViews();
            setSwitchChecked(weixinSwitch, false);
            setSwitchChecked(qqSwitch, false);
            return;
        }
        // The phone, the names and the switch states all come from Account's cached values. A
        // switch is checked exactly when its bound name is non-empty.
        setPhoneNumber(Account.getInstance().getUserPhone());
        setMaskedText(weixinDescView, Account.getInstance().getBindWechat());
        setMaskedText(qqDescView, Account.getInstance().getBindQQ());
        setSwitchChecked(weixinSwitch, !TextUtils.isEmpty(Account.getInstance().getBindWechat()));
        setSwitchChecked(qqSwitch, !TextUtils.isEmpty(Account.getInstance().getBindQQ()));
        if (queryServer) {
            loadAccountInfo();
        }
    }

    /**
     * RefreshRunnable calls this with true after a bind, and RefreshBindPhoneRunnable calls it
     * with false after an unbind, because the cache has already been cleared by then.
     */
    public static void refreshBindPhoneData(AccountSafeFragment accountSafeFragment, boolean queryServer) {
        accountSafeFragment.setBindPhoneData(queryServer);
    }

    /**
     * bind is the switch's new state, and platform is "weixin" or "qq". Turning a switch on starts
     * third-party authorization when logged in, or LoginAction.bindPhone when logged out. Turning
     * it off asks for confirmation, or refuses when it would remove the last login method.
     */
    private void toggleThirdBinding(boolean bind, final String platform) {
        if (bind) {
            if (PluginRely.isLoginSuccess()) {
                // Third-party authorization runs here only when the user is logged in; a
                // successful bind posts RefreshRunnable, which redraws the views and queries the
                // server.
                ThirdAuthorLogin thirdAuthorLogin = new ThirdAuthorLogin(null);
                thirdAuthorLogin.setEvent(1);
                thirdAuthorLogin.setIBundingThirdCallback(new ThirdPartyBindCallback() {

                    class RefreshRunnable implements Runnable {
                        RefreshRunnable() {
                        }

                        @Override
                        public void run() {
                            AccountSafeFragment.refreshBindPhoneData(AccountSafeFragment.this, true);
                        }
                    }

                    @Override
                    public void onStart() {
                        APP.showProgressDialog(APP.getString(R.string.login_third_binding));
                    }

                    @Override
                    public void onComplete() {
                        APP.hideProgressDialog();
                    }

                    @Override
                    public void onResult(boolean success, String message) {
                        APP.hideProgressDialog();
                        if (success) {
                            APP.showToast(APP.getString(R.string.login_third_bind_succ));
                            IreaderApplication.getInstance().post(new RefreshRunnable());
                            return;
                        }
                        APP.showToast(message);
                    }
                });
                thirdAuthorLogin.startAuthorize(getActivity(), platform);
                return;
            }
            // When logged out, LoginAction.bindPhone takes over with the platform name. Its
            // callback shows and hides the progress dialog and shows a toast only on failure.
            LoginAction loginAction = new LoginAction(getActivity());
            loginAction.setBundingCallback(new ConnectionListener() {
                @Override
                public void onEvent2(boolean success, int i, String message) {
                    APP.hideProgressDialog();
                    if (success) {
                        return;
                    }
                    APP.showToast(message);
                }

                @Override
                public void onStart3() {
                    APP.showProgressDialog(APP.getString(R.string.progressing));
                }

                @Override
                public void onStop() {

                }
            });
            loginAction.bindPhone(platform);
        } else if (TextUtils.isEmpty(Account.getInstance().getUserPhone()) && ("weixin".equals(platform) ? TextUtils.isEmpty(Account.getInstance().getBindQQ()) : TextUtils.isEmpty(Account.getInstance().getBindWechat()))) {
            // The last remaining login method can't be unbound; restore the switch
            setSwitchChecked("weixin".equals(platform) ? weixinSwitch : qqSwitch, true);
            // Example: with no phone and no QQ bound, switching WeChat off comes here. The switch
            // is already checked again before the dialog opens, and the dialog only explains why.
            APP.showDialog(APP.getString(R.string.login_phone_unbind), APP.getString(R.string.login_phone_bind_onlyone), R.array.shelf_sync_tip, new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventId, Object obj) {
                    // Code 11 also puts the switch back to checked.
                    if (eventId == 11) {
                        AccountSafeFragment.updateSwitch(AccountSafeFragment.this, "weixin".equals(platform) ? AccountSafeFragment.getWeixinSwitch(AccountSafeFragment.this) : AccountSafeFragment.getQqSwitch(AccountSafeFragment.this), true);
                    }
                }
            }, null);
        } else {
            // Otherwise a confirmation dialog opens. UnbindListener sends the unbind request on
            // code 11 and re-checks the switch for any other code.
            APP.showDialog(APP.getString(R.string.login_phone_unbind), APP.getString(R.string.login_phone_unbind_sure), R.array.safe_account_unbind_btn, new UnbindListener(this, platform), null);
        }
    }

    /**
     * Multi-window mode blocks this with a toast. Otherwise it needs mEnableAppLock and a session.
     * Without a session, ensureLogin shows a dialog that starts login with RESETSOFTPSW, and
     * onActivityResult calls this method again when that login returns.
     */
    private void openAppLockSettings() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
        } else if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && ensureLogin(LoginEntrySource.RESETSOFTPSW)) {
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("setting_in", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * enable true opens the set-password screen with open_app_lock; false opens AppLockActivity
     * with close_app_lock.
     */
    private void openAppLockPassword(boolean enable) {
        if (enable) {
            Intent intent = new Intent(getActivity(), AppLockSetPasswordActivity.class);
            intent.putExtra("open_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            return;
        }
        Intent intent2 = new Intent(getActivity(), AppLockActivity.class);
        intent2.putExtra("close_app_lock", true);
        getActivity().startActivity(intent2);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * When logged out, it starts login with ACCOUNTSAFE, and onActivityResult calls this method
     * again after a successful login. When logged in, it opens the web page under request code
     * 8450.
     */
    private void openSecureCenter() {
        if (!PluginRely.isLoginSuccess()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", LoginEntrySource.ACCOUNTSAFE);
            startActivityForResult(intent, 28672);
            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
            return;
        }
        Intent intent2 = new Intent(getActivity(), ActivityWeb.class);
        intent2.putExtra("url", URL.appendURLParam(SECURE_CENTER_URL) + "&pk=client_secCenter");
        intent2.putExtra("hideRightIcon", true);
        startActivityForResult(intent2, 8450);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * The SwitchUser source has no case of its own in onActivityResult, so a successful return
     * only triggers the refresh.
     */
    private void openSwitchUserLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LoginEntrySource.SwitchUser);
        startActivityForResult(intent, 28672);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    @Override
    public void assembleToolbar() {
        this.mToolbar.setTitle(R.string.setting_account_and_safe);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode -1 is Activity.RESULT_OK; a cancelled or data-less login return is ignored
        // entirely, without a refresh.
        if (requestCode == 28672) {
            if (resultCode != -1 || data == null) {
                return;
            }
            LoginEntrySource loginEntrySource = (LoginEntrySource) data.getSerializableExtra("LauncherBy");
            if (loginEntrySource == LoginEntrySource.ACCOUNTSAFE) {
                openSecureCenter();
            } else if (loginEntrySource == LoginEntrySource.AppLock) {
                this.appLockChanged = true;
            } else if (loginEntrySource == LoginEntrySource.RESETSOFTPSW) {
                openAppLockSettings();
            }
            // Every successful login return refreshes the views and queries the server, whatever
            // its source.
            setBindPhoneData(true);
        } else if (requestCode == 8450) {
            onSecureCenterClosed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SwitchCompat switchCompat = weixinSwitch;
        if (compoundButton == switchCompat) {
            toggleThirdBinding(isChecked, "weixin");
        } else if (compoundButton == qqSwitch) {
            toggleThirdBinding(isChecked, "qq");
        }
    }

    @Override
    public void onClick(View view) {
        if (view == phoneBindView) {
            LoginEntrySource loginEntrySource = LoginEntrySource.JSBindPhone;
            // Logged out → LOGIN; logged in with a phone → CHANGE_PHONE_ORIGIN; logged in without
            // one → BIND_PHONE. JSBindPhone has no case in onActivityResult, so only the refresh
            // follows.
            AccountAction accountAction = PluginRely.isLoginSuccess().booleanValue() ? !TextUtils.isEmpty(Account.getInstance().getUserPhone()) ? AccountAction.CHANGE_PHONE_ORIGIN : AccountAction.BIND_PHONE : AccountAction.LOGIN;
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", loginEntrySource);
            intent.putExtra("LauncherFor", accountAction);
            startActivityForResult(intent, 28672);
            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
            return;
        }
        if (view == logoffView) {
            // Opens the account log-off page in a new activity with the common URL parameters
            // added; its result is not handled here.
            PageRouter.openUrlWithNewActivity(getActivity(), URL.appendURLParam(URL.URL_USER_LOGOFF),
                    null, -1, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_account_safe, viewGroup, false);
        phoneDescView = rootView.findViewById(R.id.tv_phone_desc);
        weixinDescView = rootView.findViewById(R.id.tv_weixin_desc);
        phoneBindView = rootView.findViewById(R.id.tv_phone_bind);
        qqDescView = rootView.findViewById(R.id.tv_qq_desc);
        logoffView = rootView.findViewById(R.id.rl_logoff);
        weixinSwitch = rootView.findViewById(R.id.switch_weixin);
        weixinSwitch.setOnCheckedChangeListener(this);
        qqSwitch = rootView.findViewById(R.id.switch_qq);
        qqSwitch.setOnCheckedChangeListener(this);
        phoneBindView.setOnClickListener(this);
        logoffView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SensorDataUtil.INSTANCE.updateCurrentPage("accountsecurity");
        setBindPhoneData(true);
    }

    /**
     * Returns at once without waiting for the dialog: true when a session exists, false otherwise.
     * Event 1 does nothing. Event 11 starts login through the host Activity, if the fragment is
     * still attached, with code 28672.
     */
    public boolean ensureLogin(final LoginEntrySource loginEntrySource) {
        if (Account.getInstance().hasSession()) {
            return true;
        }
        AlertDialogController alertDialogController = new AlertDialogController();
        String string = APP.getString(R.string.login_tip);
        String string2 = APP.getString(R.string.app_lock_bind_phone_msg);
        alertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventId, Object obj) {
                if (eventId == 1) {
                    return;
                }
                if ((eventId == 11) != false) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("LauncherBy", loginEntrySource);
                        activity.startActivityForResult(intent, 28672);
                        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
                    }
                }
            }
        });
        alertDialogController.showDialog(getActivity(), string2, string, R.array.alert_cloud_login);
        return false;
    }

    /**
     * Called when the secure-center page started with code 8450 returns; it does nothing.
     */
    private void onSecureCenterClosed() {
    }

    @Override
    public void setPresenter(Object obj) {
    }


}

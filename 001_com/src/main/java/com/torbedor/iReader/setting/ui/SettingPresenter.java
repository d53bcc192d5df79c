/*
 * Handles the actions of the settings fragment: each public method opens a screen, page, dialog or
 * policy link, or flips a setting, and most then send a click event tagged with page_type
 * "setting". Shared state is kept in three fields. A running cache-clear task blocks new ones
 * until handleMessage clears it. A ConfigChanger is created on first use. The unlock dialog field
 * is set while that dialog is open. The account-change listener must be added in onViewCreated and
 * removed in onDestroy, so the view is refreshed after logout only while the fragment lives.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.mine.MineData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.PeldeVoDialog;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import app.core.CacheClearTask;
import app.core.PageRouter;
import app.core.SettingNavigator;

public class SettingPresenter extends FragmentPresenter<FragmentSetting> {
    private CacheClearTask cacheClearTask;
    private ConfigChanger configChanger;
    private PeldeVoDialog unlockDialog;

    /**
     * Both hooks return false. After an account change the refresh is posted through the
     * application and rechecks mView, because the fragment may be gone by the time it runs.
     */
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String userName, String uid) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String userName, String uid) {
            IreaderApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (mView != null && !PluginRely.isLoginSuccess()) {
                        mView.refreshExitLogin();
                    }
                }
            });
            return false;
        }
    };

    /**
     * Assigns mView again after the superclass constructor so isViewAttached and the callbacks can
     * read it.
     */
    public SettingPresenter(FragmentSetting view) {
        super(view);
        mView = view;
    }

    private void reportClick(String itemName) {
        EventMapData data = new EventMapData();
        data.page_type = "setting";
        data.cli_res_type = itemName;
        Util.clickEvent(data);
    }

    /**
     * Like reportClick but adds an ext map holding one "type" entry, e.g. ("night_mode", "open")
     * records a night mode switch turned on.
     */
    private void reportClickExt(String itemName, String value) {
        EventMapData data = new EventMapData();
        data.page_type = "setting";
        data.cli_res_type = itemName;
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", value);
        data.ext = ext;
        Util.clickEvent(data);
    }

    public void openChildrenPolicy() {
        OnlineLauncher.openUrl("https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/48dfe4b6-9479-4667-8122-3ef27eb5f9b5.html");
    }

    public void openPersonalInfoPolicy() {
        OnlineLauncher.openUrl("https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/6db9f296-2c9b-40d5-a114-71bb09d7d353.html");
    }

    public void openThirdPartyPolicy() {
        OnlineLauncher.openUrl("https://static.example/license_pages/prod/66b1c8d3ccb63f0056646212.html");
    }

    public void openAbout() {
        Intent intent = new Intent(getView().getActivity(), ActivityAbout.class);
        APP.startActivity(intent);
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);

        reportClick("about");
    }

    public void openAccountSafe() {
        ActivityBase activity_base = (ActivityBase) getView().getActivity();
        activity_base.getCoverFragmentManager().startFragment(new AccountSafeFragment());
    }

    /**
     * The ConfigChanger is built on first use and then shared with setNightMode.
     */
    public void setMessagePush(boolean enable) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enablePushSwitch(enable);

        reportClickExt("message", enable ? "open" : "close");
    }

    public void openReadSettings() {
        SettingNavigator.openReadSetting(getView().getActivity(), "default");
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);

        reportClick("read_set");
    }

    public void openQualification() {
        OnlineLauncher.openUrl("https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/362e05de-0aa4-409f-a990-a0627a276757.html");
    }

    /**
     * The dialog is attached to the grandparent of the fragment's root view. action runs only on a
     * successful unlock; success and cancel both clear the field so hideUnlockDialog can tell
     * whether a dialog is still open.
     */
    public void showUnlockDialog(final Runnable action) {
        unlockDialog = new PeldeVoDialog(getView().getActivity(), true);
        unlockDialog.setUnlockResultListener(new PeldeVoDialog.UnlockResultListener() {
            @Override
            public void onSuccess() {
                action.run();
                unlockDialog = null;
            }

            @Override
            public void onCancel() {
                unlockDialog = null;
            }
        });
        unlockDialog.show((ViewGroup) getView().getView().getParent().getParent());
    }

    public void openFontSetting() {
        Plugin.startFont(getView().getActivity(), null, 0);

        reportClick("font");
    }

    public void openPluginSetting() {
        Plugin.startPlugin(getView().getActivity(), null);

        reportClick("plug_in");
    }

    public void openThemeSetting() {
        Plugin.startSkin(getView().getActivity(), null, 2);

        reportClick("theme");
    }

    /**
     * Message codes not handled here fall through to the superclass, and the result is true if
     * either side handled it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 900:
                // cache cleanup finished
                cacheClearTask = null;
                APP.sendEmptyMessage(4);
                APP.showToast(APP.getResources().getString(R.string.clean_cache_succ));
                result = true;
                break;
            case 1111113:
                SoftUpdateManager.showDialogInActivity(getView().getActivity());
                result = true;
                break;
        }

        return result || super.handleMessage(msg);
    }

    @Override
    public boolean isViewAttached() {
        return mView != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountChangeListener(accountChangeCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Account.getInstance().addAccountChangeListener(accountChangeCallback);
    }

    /**
     * Changes only the general config's recommend flag and, unlike the other toggles, reports no
     * click.
     */
    public void setRecommend(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().changeRecommend(enable);
    }

    /**
     * The diagnose screen is opened only when the fragment, its activity and a live, non-finishing
     * activity are all present.
     */
    public void openNetworkDiagnose() {
        if (getView() == null) {
            return;
        }
        Activity activity = getView().getActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        Intent intent = new Intent(activity, NetworkDiagnoseActivity.class);
        APP.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public void setNightMode(boolean enable) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableNightMode(enable, false);
        reportClickExt("night_mode", enable ? "open" : "close");
    }

    /**
     * While a task is running, repeated calls start nothing new but still report a click.
     */
    public void clearCache() {
        if (cacheClearTask == null) {
            cacheClearTask = new CacheClearTask(getView().getHandler(), PATH.getCacheDir());
            cacheClearTask.execute();
        }
        reportClick("clear_cache");
    }

    public void openPreference() {
        if (getView() == null || getView().getActivity() == null) {
            return;
        }

        // The preference page URL gets the pk and pca parameters added before it is routed.
        PageRouter.openPage(getView().getActivity(), Util.pinUrlParam(MineData.URL_PREFER, "pk=CLI_prefer_set&pca=mine"), null);
        reportClick("preference");
    }

    /**
     * When the user is not logged in, the runnable is handed to the login flow and may run later,
     * so it checks the view and activity again before opening the user info page.
     */
    public void openDataEdit() {
        Runnable goDataEdit = new Runnable() {
            @Override
            public void run() {
                if (getView() == null || getView().getActivity() == null) {
                    return;
                }

                String pageUrl = Util.pinUrlParam(URL.URL_USER_INFO, "");
                PageRouter.openPage(getView().getActivity(), pageUrl, null);
            }
        };
        if (PluginRely.isLoginSuccess()) {
            goDataEdit.run();
        } else {
            LoginLauncher.startLoginActivity(getView().getActivity(), goDataEdit, 0);
        }

        reportClick("data_edit");
    }

    public void openBackup() {
        APP.startActivity(new Intent(getView().getActivity(), ActivitySettingBackup.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);

        reportClick("backup");
    }

    public void confirmLogout() {
        ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                if (which == 11) {
                    mView.refreshExitLogin();
                    APP.logout();
                }
            }
        }, null);

        // show the logout confirmation alert
        Message mr = Message.obtain();
        // The alert message carries the title and tip strings in obj and the button set in arg1.
        String[] args = new String[2];
        args[0] = APP.getString(R.string.logout_account);
        args[1] = APP.getString(R.string.logout_account_tip);
        mr.what = 3103;
        mr.arg1 = R.array.alert_btn_d;
        mr.arg2 = 0;
        mr.obj = args;
        APP.sendMessage(mr);

        reportClick("logoff");
    }

    /**
     * Returns true only when an unlock dialog was open and has now been dismissed and told it was
     * cancelled; otherwise nothing happens and false is returned.
     */
    public boolean hideUnlockDialog() {
        if (unlockDialog != null) {
            unlockDialog.dismiss();
            unlockDialog.notifyCancelled();
            return true;
        }
        return false;
    }
}

/*
 * Hosts the login screen: it shows a LoginFragment in a full-screen frame, reads the launch
 * extras, and registers a receiver for the "MSG_NOTIFIY_LOGIN_FINISH" message. When that receiver
 * reports a result, handleLoginResult sets the activity result, reloads cloud data for the new
 * account, finishes, and broadcasts "action_login" with the outcome and feeKey. launcherBy and the
 * user name captured in onCreate decide where a success is routed and whether a cloud sync starts.
 * A navigation click reports a failed login through LoginLauncher.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.iReader.ui.activity.StartupState;
import com.torbedor.iReader.Entrance.CloudLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataManager;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.Platform.Share.QqShare;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountAction;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.voice.fee.VoiceFeeManager;
import com.torbedor.read.edu.R;

import java.io.Serializable;

import app.core.ActivityFrameLayout;
import app.core.CloudLoader;

public class LoginActivity extends ActivityBase implements LoginBroadReceiver.LoginReceiverListener {
    public static final String KEY_DATA = "data";
    public static final String KEY_LAUNCHER_BY = "LauncherBy";
    public static final String KEY_LAUNCHER_FOR = "LauncherFor";
    public static final String KEY_LOGIN_PHONE_NUM = "LoginPhoneNum";
    public static final String KEY_LOGIN_USER_NAME = "LoginUserName";
    public static final int RESULT_CODE_ORDER = 2;
    private FrameLayout rootView;
    /**
     * Read from KEY_DATA and copied back into the success result intent.
     */
    private String extraData;
    /**
     * Defaults to Unknow when the extras lack the key, but stays null if the activity was started
     * with no extras at all.
     */
    private LoginEntrySource launcherBy;
    private AccountAction launcherFor;
    /**
     * User name as it was before this login; after a success it is compared with the current
     * account.
     */
    private String userName;
    /**
     * Carried unchanged from the launch extras into each "action_login" broadcast.
     */
    private String feeKey;
    private LoginBroadReceiver loginReceiver;
    /**
     * Stays false until handleLoginResult runs; finish() reads it to decide whether
     * VoiceFeeManager is told about the login.
     */
    private boolean isLogin;

    /**
     * Shared by both receiver callbacks; withAnim does not affect the steps below.
     */
    private void handleLoginResult(boolean isSuccess, boolean withAnim) {
        if (isSuccess) {
            // When the network warning is off, start-up state and analytics are set up here with
            // the logged-in user as the login id.
            if (!StartupState.isNetWarnEnabled()) {
                StartupState.init();
                SensorDataManager.initSensorsData(IreaderApplication.getInstance());
                SensorDataManager.setLoginId(Account.getInstance().getUserName());
                SensorDataUtil.INSTANCE.initApp("cold");
            }
            // Reset comes before load so the loader starts fresh for the account that just logged
            // in.
            CloudLoader.getInstance().reset();
            CloudLoader.getInstance().load();
            // A Cloud entry opens the cloud fragment and sets no result; every other source gets
            // RESULT_OK carrying launcherBy and extraData.
            if (launcherBy == LoginEntrySource.Cloud) {
                CloudLauncher.openCloudFragment(this);
            } else {
                if (launcherBy == LoginEntrySource.SwitchUser) {
                    APP.setSwitchUser(true);
                }
                Intent intent = new Intent();
                intent.putExtra(KEY_LAUNCHER_BY, launcherBy);
                intent.putExtra(KEY_DATA, extraData);
                setResult(RESULT_OK, intent);
            }
            // Sync runs unless the account is unchanged. For example, a snapshot "a" followed by a
            // login as "a" skips it, while a null snapshot always triggers it.
            if (!(userName != null && userName.equals(Account.getInstance().getUserName()))) {
                CloudSyncManager.getInstance().onAccountLogin(launcherBy);
            }
        } else {
            // On failure, ORDER callers get result code 2 so they can tell it apart from a plain
            // cancel.
            if (launcherBy == LoginEntrySource.ORDER) {
                setResult(LoginActivity.RESULT_CODE_ORDER);
            } else {
                setResult(RESULT_CANCELED);
            }
        }

        // A pending QQ share handler has its result handling suspended before the screen closes.
        if (Share.getInstance().getmBase() != null && Share.getInstance().getmBase() instanceof QqShare) {
            ((QqShare) Share.getInstance().getmBase()).suspendResultHandling();
        }
        isLogin = isSuccess;
        // super.finish() skips this class's finish() override, so VoiceFeeManager.onLogin and the
        // bottom-out animation do not run on this path; the right-out animation is used instead.
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", isLogin);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
    }

    @Override
    public void onLoginFinished(boolean isSuccess) {
        handleLoginResult(isSuccess, false);
    }

    @Override
    public void onLoginFinishedWithAnimation(boolean isSuccess) {
        handleLoginResult(isSuccess, true);
    }

   /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // Reached on exits other than handleLoginResult; it sends the same "action_login"
        // broadcast with whatever isLogin holds.
        super.finish();
        if (isLogin) {
            VoiceFeeManager.getInstance().onLogin();
        }

        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", isLogin);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	        Util.addWindowFlagSecure(getWindow());
        rootView = new ActivityFrameLayout(this);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootView);

        // Extras may be absent, in which case launcherBy, launcherFor, extraData and feeKey keep
        // their null defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            extraData = bundle.getString(KEY_DATA);
            Serializable auto = bundle.getSerializable(KEY_LAUNCHER_BY);
            Serializable autoFor = bundle.getSerializable(KEY_LAUNCHER_FOR);
            launcherBy = auto == null ? LoginEntrySource.Unknow : (LoginEntrySource) auto;
            launcherFor = autoFor == null ? AccountAction.LOGIN : (AccountAction) autoFor;
            feeKey = bundle.getString("feeKey");
        }
        // Taken before any login happens so handleLoginResult can detect an account change.
        userName = Account.getInstance().getUserName();

        // The fragment receives the same extras bundle, which may be null.
        LoginFragment fragment = LoginFragment.newInstance(getIntent().getExtras());
        getCoverFragmentManager().startFragment(fragment, rootView);

        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter tIntentFilter = new IntentFilter("MSG_NOTIFIY_LOGIN_FINISH");
        // each new receiver gets a higher priority than the previous one
        tIntentFilter.setPriority(LoginBroadReceiver.sLoginCode++);
        ActionManager.registerBroadcastReceiver(loginReceiver, tIntentFilter);
    }

	@Override
	public void initToolbar() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registration made in onCreate.
		ActionManager.unregisterBroadcastReceiver(loginReceiver);
	}

	@Override
	public boolean isEnableGuesture() {
	    // Returning false turns off gesture handling for this screen.
	    return false;
	}

	@Override
	public void onNavigationClick(View v) {
	    super.onNavigationClick(v);
	    // Leaving through the navigation button counts as a failed login.
	    LoginLauncher.onLoginFinished(false);
	}
}

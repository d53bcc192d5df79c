/*
 * Runs the set-password screen that follows SMS verification or the forgotten-password flow. The
 * constructor reads "pcodeSid" and "isForgetPwd" from the fragment arguments, hands the sid to its
 * own LoginModel, and registers for both the login-finish and password-changed broadcasts.
 * submitNewPassword asks the model to reset the password. On completion, a login stores the finish
 * delay from LoginLauncher in launchType, while a forgotten-password reset keeps launchType at 0.
 * After that delay it sends an ordered broadcast, with the action chosen by isForgetPwd and the
 * finish animation requested when the delay is 0.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class LoginSetpwdPresenter extends FragmentPresenter<LoginSetpwdFragment> implements LoginModel.LoadingListener, LoginModel.LoginListener, LoginBroadReceiver.LoginReceiverListener {
    private final LoginModel loginModel;
    private LoginBroadReceiver loginReceiver;
    /**
     * Fixed in the constructor. It selects both whether LoginLauncher is called and which
     * broadcast action is sent.
     */
    private boolean isForgetPwd;
    /**
     * Holds the finish delay in milliseconds. It stays at the int default of 0 on the
     * forgotten-password path, so that path always broadcasts at once and requests the animation.
     */
    private int launchType;

    public LoginSetpwdPresenter(LoginSetpwdFragment loginSetpwdFragment) {
        super(loginSetpwdFragment);
        loginModel = new LoginModel(loginSetpwdFragment.getActivity());
        loginModel.setOnLoadingListener(this);
        loginModel.setOnLoginListener(this);
        // The fragment must carry arguments, because both reads call getArguments without a null
        // check.
        loginModel.setPcodeSid(getView().getArguments()
                .getString("pcodeSid"));
        isForgetPwd = getView().getArguments().getBoolean("isForgetPwd");
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        // With priority 1, this receiver gets ordered broadcasts after LoginPresenter's receiver,
        // which uses priority 3.
        filter.setPriority(1);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    public static boolean isForgetPwd(LoginSetpwdPresenter loginSetpwdPresenter) {
        return loginSetpwdPresenter.isForgetPwd;
    }

    public static int getLaunchType(LoginSetpwdPresenter loginSetpwdPresenter) {
        return loginSetpwdPresenter.launchType;
    }

    public static int setLaunchType(LoginSetpwdPresenter loginSetpwdPresenter, int i) {
        loginSetpwdPresenter.launchType = i;
        return i;
    }

    @Override
    public void hideLoading() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void onLoginSuccess(boolean success) {
    }

    @Override
    public void onLoginFinished(boolean success) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment(((BaseFragment) getView()));
        }
    }

    @Override
    public void showLoading(String msg) {
        if (isViewAttached()) {
            getView().showProgressDialog(msg);
        }
    }

    @Override
    public void onLoginFailed(int code, String msg, String data) {
    }

    /**
     * Posts to the fragment's handler, optionally records the LoginLauncher delay, then posts the
     * broadcast after that delay. The view is checked again before each step in case the fragment
     * detached meanwhile.
     */
    @Override
    public void onLoginCompleted(final boolean success) {
        if (!isViewAttached()) return;
        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isForgetPwd(LoginSetpwdPresenter.this)) {
                    setLaunchType(LoginSetpwdPresenter.this, LoginLauncher.onLoginFinished(success));
                }
                if (isViewAttached()) {
                    getView().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                Intent intent = new Intent();
                                intent.setAction(!isForgetPwd(LoginSetpwdPresenter.this) ?
                                        "MSG_NOTIFIY_LOGIN_FINISH" :
                                        "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
                                intent.putExtra("loginSuccess", success);
                                intent.putExtra("needFinishAnimation",
                                        getLaunchType(LoginSetpwdPresenter.this) == 0);
                                ActionManager.sendOrderedBroadcast(intent);
                            }
                        }
                    }, getLaunchType(LoginSetpwdPresenter.this));
                }
            }
        });
    }

    public void goBack() {
        if (!isViewAttached()) return;
        getView().getActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    public void submitNewPassword(final String password) {
        // The isForgetPwd flag is passed to the model so it can tell a forgotten-password reset
        // from a post-login password set.
        loginModel.resetPassword(password,isForgetPwd);
    }

    @Override
    public void onLoginFinishedWithAnimation(boolean success) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragmentWithAnimation(((BaseFragment) getView()));
        }
    }
}

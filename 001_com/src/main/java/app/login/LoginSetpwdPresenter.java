/*
 * Runs the set-password and reset-password screen. The phone and the forgotten-password flag come
 * from the fragment arguments, and submitPassword sends the new password through a LoginManager
 * whose step and result callbacks point back to this presenter. On success, a normal set-password
 * reports the login result and waits the delay it returns; a reset skips that report and does not
 * wait. Either way it then sends an ordered broadcast whose action depends on the reset flag. Its
 * own receiver listens for both actions at priority 1.
 */
package app.login;

import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import account.login.LoginResultHandler;
import app.login2.LoginManager;

/**
 * 设置密码 和 重置密码
 */
public class LoginSetpwdPresenter extends FragmentPresenter<LoginSetpwdFragment>
        implements LoginManager.Callback2, LoginManager.ResultCallback, LoginBroadReceiver.LoginCallback {
    public final LoginManager loginModel;
    /**
     * Delay in milliseconds returned by LoginResultHandler. It stays 0 in forgotten-password mode,
     * so the broadcast goes out with no wait.
     */
    public int pageState;
    public boolean isForgetPwd;
    public LoginBroadReceiver loginReceiver;

    public LoginSetpwdPresenter(LoginSetpwdFragment fragment) {
        super(fragment);

        loginModel = new LoginManager(fragment.getActivity());

        loginModel.setCallback(this);
        loginModel.setResultCallback(this);

        // Reads fragment arguments in the constructor, so they must be set before the presenter is
        // built; null arguments would throw here.
        loginModel.setPhone(getView().getArguments().getString("pcodeSid"));
        isForgetPwd = getView().getArguments().getBoolean("isForgetPwd");

        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        intentFilter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        // Priority 1 is lower than the 3 that LoginPresenter registers for the login-finish
        // action.
        intentFilter.setPriority(1);// 设置优先级
        ActionManager.registerBroadcastReceiver(loginReceiver, intentFilter);

    }

    public void goBack() {
        if (isViewAttached()) {
            getView().getActivity().onBackPressed();
        }
    }

    /**
     * Sends the new password together with the reset flag through loginModel.requestVoiceCode.
     */
    public void submitPassword(String pwd) {
        loginModel.requestVoiceCode(pwd, isForgetPwd);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
    }

    @Override
    public void finishWithAnimation(boolean onStart) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragmentWithAnimation((BaseFragment) getView());
        }
    }

    @Override
    public void onStart2() {
        if (!isViewAttached()) {
            return;
        }
        getView().hideProgressDialog();
    }

    @Override
    public void onPhoneSent(String message) {
        if (!isViewAttached()) {
            return;
        }
        getView().showProgressDialog(message);
    }

    @Override
    public void finishWithoutAnimation(boolean clear) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment((BaseFragment) getView());
        }
    }

    @Override
    public void onError(int error, String message, String code) {

    }

    /**
     * Runs on the fragment handler. A normal set-password stores the delay from onLoginResult in
     * pageState; a reset skips that call. After the delay, it broadcasts
     * MSG_NOTIFIY_CHANGE_PWD_SUCCESSS for a reset and MSG_NOTIFIY_LOGIN_FINISH otherwise.
     * needFinishAnimation is true only when the delay is 0.
     */
    @Override
    public void onSuccess(final boolean finishedAnim) {
        if (!isViewAttached()) {
            return;
        }
        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isForgetPwdOf(LoginSetpwdPresenter.this)) {
                    setPageState(LoginSetpwdPresenter.this, LoginResultHandler.onLoginResult(finishedAnim));
                }
                if (!isViewAttached()) {
                    return;
                }
                getView().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(isForgetPwdOf(LoginSetpwdPresenter.this) ? "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS" : "MSG_NOTIFIY_LOGIN_FINISH");
                        intent.putExtra("loginSuccess", finishedAnim);
                        intent.putExtra("needFinishAnimation", getPageState(LoginSetpwdPresenter.this) == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, getPageState(LoginSetpwdPresenter.this));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    /**
     * Static accessors that the anonymous runnables in onSuccess use to read and write this
     * presenter's state.
     */
    public static boolean isForgetPwdOf(LoginSetpwdPresenter presenter) {
        return presenter.isForgetPwd;
    }

    public static int getPageState(LoginSetpwdPresenter presenter) {
        return presenter.pageState;
    }

    public static int setPageState(LoginSetpwdPresenter presenter, int pageState) {
        presenter.pageState = pageState;
        return pageState;
    }
}

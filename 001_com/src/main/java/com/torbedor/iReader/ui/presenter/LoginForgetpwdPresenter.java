/*
 * Handles a forgot-password screen that requests an SMS code for a phone number and logs in with
 * it, reacting to LoginModel callbacks and login broadcasts by updating the fragment, closing it,
 * or pushing another fragment. The constructor registers this presenter as the model's code,
 * loading and login listener and registers a broadcast receiver for two actions; onDestroy
 * unregisters that receiver and releases the model's requests. When a code request fails with
 * 30023, the phone is remembered, and a later submitLogin with that exact account is forced to
 * LoginType.Phone. Each view callback first checks that the view is still attached.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class LoginForgetpwdPresenter extends FragmentPresenter<LoginForgetpwdFragment> implements LoginModel.PcodeListener, LoginModel.LoadingListener, LoginModel.LoginListener,
		LoginBroadReceiver.LoginReceiverListener {

	/**
	 * Holds the phone from the latest requestPcode; onPcodeFailed records it and reuses it when
	 * the dialog asks for the code again.
	 */
	private String currentPhone;
	private final LoginModel loginModel;
	/**
	 * Created on the first 30023 failure; the contains check keeps each number in it only once.
	 */
	private ArrayList<String> registeredPhones;
	private LoginBroadReceiver loginReceiver;

	public LoginForgetpwdPresenter(LoginForgetpwdFragment fragment) {
		super(fragment);
		loginModel = new LoginModel(fragment.getActivity());
		loginModel.setOnGetPcodeListener(this);
		loginModel.setOnLoadingListener(this);
		loginModel.setOnLoginListener(this);

		loginReceiver = new LoginBroadReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
		filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
		filter.setPriority(2);
		ActionManager.registerBroadcastReceiver(loginReceiver, filter);
	}

	public void goBack() {
		if (getView() != null && getView().getActivity() != null) {
			getView().getActivity().onBackPressed();
		}
	}

	public boolean requestPcode(String phone, int isVoice, String smstype) {
		// The flag is set to 1 before each code request and each login; its meaning lies inside
		// LoginModel.
		loginModel.setFlag(1);
		loginModel.requestPcode(phone, isVoice, smstype);
		// This method always returns true, whatever the request later reports.
		this.currentPhone = phone;
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ActionManager.unregisterBroadcastReceiver(loginReceiver);
		if (loginModel != null) {
			loginModel.releaseRequests();
		}
	}

	public void submitLogin(LoginType loginType, String account, String pwd) {
		loginModel.setFlag(1);
		// The account must match a recorded phone exactly; otherwise the caller's login type is
		// kept.
		if (registeredPhones != null && registeredPhones.contains(account)) {
			loginType = LoginType.Phone;
		}
		loginModel.loginWithAccount(loginType, account, pwd, "");
	}

	@Override
	public void onLoginFinishedWithAnimation(boolean isOk) {
		if (isViewAttached()) {
			Intent intent = new Intent();
			intent.putExtra("phone", loginModel.getPhoneNum());
			getView().setResult(1, intent);
			getView().finish();
		}
	}


	@Override
	public void onLoginCompleted(boolean finish) {
		if (isViewAttached()) {
			getView().getCoverFragmentManager().finishFragment(getView());
		}
	}

	@Override
	public void onLoginSuccess(boolean tempFlag) {
		// The set-password fragment opens only when tempFlag is true, using the model's code
		// session id.
		if (tempFlag && isViewAttached()) {
			getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getPcodeSid(), true));
		}
	}

	@Override
	public void onLoginFinished(boolean finish) {
		if (isViewAttached()) {
			Intent intent = new Intent();
			intent.putExtra("phone", loginModel.getPhoneNum());
			getView().setResult(1, intent);
			getView().finishWithoutAnimation();
		}
	}

	@Override
	public void onPcodeReceived(String pcode) {
		if (isViewAttached()) {
			getView().setSmsCode(pcode);
		}
	}

	@Override
	public void onLoginFailed(int errorType, String msg, String resourceId) {
		// Error 30055 replaces this screen's flow with LoginFragment, which is given the
		// activity's launch extras; other errors are ignored here.
		if (errorType == 30055 && isViewAttached() && getView().getActivity() != null) {
			// 跳转到登录页面
			LoginFragment fragment = LoginFragment.newInstance(getView().getActivity().getIntent().getExtras());
			getView().getCoverFragmentManager().startFragment(fragment);
		}
	}

	@Override
	public void updateResendButton(boolean enabled, boolean isReceivingPcode, String text) {
		if (isViewAttached()) {
			getView().setLoginViewState(enabled, isReceivingPcode, text);
		}
	}

	@Override
	public void onPcodeFailed(int errorType) {
		if (!isViewAttached()) {
			return;
		}
		// Error 30023 shows a dialog through the activity instead of the generic failure view, and
		// this needs the activity to be an ActivityBase.
		if (errorType == 30023) {
			if (registeredPhones == null) {
				registeredPhones = new ArrayList<String>();
			}
			if (!registeredPhones.contains(currentPhone)) {
				registeredPhones.add(currentPhone);
			}
			if (getView().getActivity() instanceof ActivityBase) {
				((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
					@Override
					public void onEvent(int key, Object obj) {
						// Button key 11 asks for the code again for the same phone, with isVoice 0
						// and smstype "1".
						if (key == 11) {
							// 重新获取短信验证码
							loginModel.requestPcode(currentPhone, 0, "1");
						}
					}
				}, null);

				// The message carries what 3103, a button array in arg1 and two strings, title
				// then tip, in obj for the activity's handler.
				Message msg = Message.obtain();
				String[] message = { APP.getString(R.string.phone_number_not_register), APP.getString(R.string.phone_number_not_register_tip) };

				msg.what = 3103;
				msg.arg1 = R.array.alert_btn_d;
				msg.arg2 = 0;
				msg.obj = message;
				((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
			}
		} else {
			if (isViewAttached()) {
				getView().showCodeFailed();
			}
		}
	}

	@Override
	public void showLoading(String message) {
		if (isViewAttached()) {
			getView().showProgressDialog(message);
		}
	}

	@Override
	public void hideLoading() {
		if (isViewAttached()) {
			getView().hideProgressDialog();
		}
	}
}

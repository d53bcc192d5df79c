/*
 * Hosts a phone-and-code form for the forgotten-password flow. It creates its presenter in
 * onAttach, so mPresenter exists before the view and its listeners are used. Code requests reach
 * the presenter through pcodeListener and submits through loginListener. setSmsCode,
 * setLoginViewState and showCodeFailed update the form from outside.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginForgetpwdPresenter;
import com.torbedor.read.edu.R;

import app.core.LoginListener;
import app.core.NameFilter;

public class LoginForgetpwdFragment extends BaseFragment<LoginForgetpwdPresenter> {

	private View rootView;
	private LoginViewPcode loginView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setPresenter(new LoginForgetpwdPresenter(this));
	}

	@Override
	public boolean enableGesture() {
		return false;
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle("忘记密码");
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.account_forgetpwd, null);
		loginView = (LoginViewPcode) rootView.findViewById(R.id.login_view);
		loginView.setLoginListener(loginListener);
		loginView.setPcodeListener(pcodeListener);
		loginView.setSubmitName("提交");
		return rootView;
	}

    @Override
    public void onNavigationClick(View v) {
        mPresenter.goBack();
    }

	@Override
	public int onCreateAnimation(boolean enter) {
		return enter ? R.anim.push_bottom_in : R.anim.options_panel_exit;
	}

	/**
	 * Needs the view to exist, since loginView is set in onCreateView. It fills in the code, calls
	 * showCountdown with (false, true, "") and then submits at once, with no tap from the user.
	 */
	public void setSmsCode(String code) {
		loginView.setSMSCode(code);
		loginView.showCountdown(false, true, "");
		loginView.submitLogin();
	}

	public void setLoginViewState(boolean getSMSCodeEnable, boolean getVoiceCodeEnable, String text) {
		loginView.showCountdown(getSMSCodeEnable, getVoiceCodeEnable, text);
	}

	private LoginListener loginListener = new LoginListener() {
		@Override
		public void onLogin(LoginType loginType, String phone, String smscode) {
			// Ignores the type passed in and always submits as LoginType.Forget.
			mPresenter.submitLogin(LoginType.Forget, phone, smscode);
		}
	};

	public void showCodeFailed() {
		loginView.setCodeFailVisible(View.VISIBLE);
	}

	private NameFilter pcodeListener = new NameFilter() {
		@Override
		public boolean requestPcode(String phone, int isVoicePcode) {
			// Passes the fixed string "1" as the third argument and returns the presenter's result
			// to the view.
			return mPresenter.requestPcode(phone, isVoicePcode, "1");
		}
	};
}

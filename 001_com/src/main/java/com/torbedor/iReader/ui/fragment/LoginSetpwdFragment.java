/*
 * Shows the set-password form and forwards the submitted password to the presenter, which is
 * created in onAttach. The arguments set by newInstance carry the code session id and whether this
 * is the forgotten-password flow; no code in this class reads them.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginSetpwdPresenter;
import com.torbedor.read.edu.R;

public class LoginSetpwdFragment extends BaseFragment<LoginSetpwdPresenter> {

    /**
     * Defined as a field, but it reads mPresenter only when onSubmit runs, which happens after
     * onAttach has set it.
     */
    private LoginViewSetPwd.PasswordSubmitListener submitPwdListener = new LoginViewSetPwd.PasswordSubmitListener() {
        @Override
        public void onSubmit(String password) {
            mPresenter.submitNewPassword(password);
        }
    };

    public static LoginSetpwdFragment newInstance(String pcodeSid, boolean isForgetPwd) {
        LoginSetpwdFragment fragment = new LoginSetpwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pcodeSid", pcodeSid);
        bundle.putBoolean("isForgetPwd", isForgetPwd);
        fragment.setArguments(bundle);
        return fragment;
    }

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle("设置密码");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setPresenter(new LoginSetpwdPresenter(this));
	}

	@Override
	public boolean enableGesture() {
		return false;
	}

    @Override
    public int onCreateAnimation(boolean enter) {
        // Enters from the bottom and leaves with the panel exit animation, the same pair the
        // forgot-password screen uses.
        return enter ? R.anim.push_bottom_in : R.anim.options_panel_exit;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.account_main_setpwd, null);
		// Kept only as a local, because nothing else in this class uses the view after the
		// listener is set.
		LoginViewSetPwd loginView = (LoginViewSetPwd) rootView.findViewById(R.id.setpwd);
        loginView.setOnClickSubmitPwdListener(submitPwdListener);
		return rootView;
	}

	@Override
	public void onNavigationClick(View v) {
		mPresenter.goBack();
	}
}

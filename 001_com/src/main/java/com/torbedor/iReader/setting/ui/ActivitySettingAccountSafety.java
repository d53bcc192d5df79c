/*
 * Shows the account and safety settings fragment under a matching toolbar title. It keeps a
 * reference to the fragment so activity results can be passed to it.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ActivitySettingAccountSafety extends ActivityBase {

	private FragmentSettingAccountSafe accountSafeFragment;

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.setting_account_and_safe);
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (accountSafeFragment != null) {
			// Results started from this activity are forwarded explicitly to the fragment held in
			// the field.
			accountSafeFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// replace() swaps out whatever is in the container, including a fragment restored after
		// recreation.
		accountSafeFragment = new FragmentSettingAccountSafe();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_setting, accountSafeFragment);
		transaction.commit();
	}
}

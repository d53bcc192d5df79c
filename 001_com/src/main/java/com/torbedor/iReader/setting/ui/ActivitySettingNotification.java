/*
 * Shows the notification settings fragment in the shared setting container, titled from a string
 * resource, with the same slide-out on finish as the other setting screens.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ActivitySettingNotification extends ActivityBase {

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.setting_notification);
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// replace() also swaps out a fragment restored after recreation, so the container holds
		// one instance.
		transaction.replace(R.id.activity_setting, new FragmentSettingNotice());
		transaction.commit();
	}
}

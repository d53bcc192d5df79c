/*
 * Shows the eye-protection mode settings fragment in the shared setting container and closes with
 * the right-slide transition like the other setting screens.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ActivitySettingProtectEyes extends ActivityBase {

	@Override
	public void assembleToolbar() {
		// The title is resolved to text through APP.getString before being set, not passed as a
		// resource id.
		mToolbar.setTitle(APP.getString(R.string.setting_protect_eyes_model_text));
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
		transaction.replace(R.id.activity_setting, new FragmentSettingProtectEye());
		transaction.commit();
	}
}

/*
 * Hosts the backup and restore fragment. It returns the fragment's Handler as its own while the
 * fragment exists, and handles one message that animates the night-mode shadow.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ActivitySettingBackup extends ActivityBase {

	private FragmentSettingBackup backupFragment;

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.backup_restore);
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public Handler getHandler() {
		// Messages posted through this activity's handler reach the fragment while it is set.
		if (backupFragment != null) {
			return backupFragment.getHandler();
		} else {
			return super.getHandler();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 910029 carries a Boolean night flag in obj, which starts the shadow animation.
		// Every message still goes on to super.
		if (msg.what == 910029) {
			boolean isNight = (Boolean) msg.obj;
			getNightShadowView().startNightShadowAnimation(isNight);
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);
		backupFragment = new FragmentSettingBackup();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_fragment, backupFragment);
		transaction.commit();
	}

	@Override
	public void onNavigationClick(View v) {
		super.onNavigationClick(v);
	}
}

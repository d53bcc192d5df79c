/*
 * Hosts one of four reader setting fragments, picked by the "setting_type" intent extra: cartoon,
 * chm, pdf, or default for anything else. On first creation it adds the fragment under its type
 * tag. After recreation it relies on the fragment manager to restore that fragment.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ActivityReaderSetting extends ActivityBase {

	/**
	 * Holds the transaction most recently started by showSettingFragment.
	 */
	public FragmentTransaction transaction;

	public static final int REQUEST_TIMEOUT_MS = 12000;
	/**
	 * Intent key read in onCreate to choose the fragment.
	 */
	public static final String EXTRA_SETTING_TYPE = "setting_type"; // default/cartoon/chm/pdf
	public static final String TYPE_DEFAULT = "default";
	public static final String TYPE_CARTOON = "cartoon";
	public static final String TYPE_CHM = "chm";
	public static final String TYPE_PDF = "pdf";
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_NONE = 0;
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;
	public static final int ANGLE_HIGH = 90;
	public static final int ANGLE_LOW = 45;
	public static final int MIN_PAGE_COUNT = 5;
	public static final int MAX_PAGE_COUNT = 15;
	public static final int ANIM_DURATION_MS = 120;
	private String settingType = TYPE_DEFAULT;

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle(R.string.setting);
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, replacing the default. null
			// still ends on the default fragment, because each equals check is called on the
			// constant.
			settingType = intent.getStringExtra(EXTRA_SETTING_TYPE);
		}
		// Only on first creation. After recreation the restored fragment is already in the
		// container, and adding again would stack a second one.
		if (savedInstanceState == null) {
			showSettingFragment(settingType);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_UP) {

				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The toolbar home button closes with the slide transition, and super still gets the
			// event.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this screen as the app's current activity on every resume.
		APP.setCurrActivity(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void showSettingFragment(String type) {
		// Each fragment is tagged with its type string, so it can be found by tag later.
		transaction = getFragmentManager().beginTransaction();
		if (TYPE_CARTOON.equals(type)) {
			transaction.add(R.id.activity_setting, new FragmentSettingCartoon(), TYPE_CARTOON);
		} else if (TYPE_CHM.equals(type)) {
			transaction.add(R.id.activity_setting, new FragmentSettingCHM(), TYPE_CHM);
		} else if (TYPE_PDF.equals(type)) {
			transaction.add(R.id.activity_setting, new FragmentSettingPDF(), TYPE_PDF);
		} else {
			transaction.add(R.id.activity_setting, new FragmentSettingDefault(), TYPE_DEFAULT);
		}
		transaction.commit();
	}
}

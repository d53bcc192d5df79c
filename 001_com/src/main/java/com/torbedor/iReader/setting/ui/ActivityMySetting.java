/*
 * Hosts FragmentSetting in the activity_setting container and passes handler lookups and back
 * presses to it. On finish it returns a result that reflects whether push is enabled, and when
 * night mode changes it updates the status bar and the night-shadow overlay.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.StatusBarHelper;
import app.core.NightShadowHost;

public class ActivityMySetting extends ActivityBase {
    private FragmentSetting settingFragment;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.dialog_menu_setting);
    }

    @Override
    public void finish() {
        // Returns -1 (RESULT_OK) when push is enabled and 0 (RESULT_CANCELED) otherwise, so the
        // caller can read the push setting from the result code.
        setResult(ConfigMgr.getInstance().getGeneralConfig().mEnablePush ? -1 :0);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public Handler getHandler() {
        // Uses the fragment's handler once onCreate has created it, and the base activity's
        // handler before that.
        AbsFragmentSetting localFragment = settingFragment;
        if (localFragment != null)
            return localFragment.getHandler();
        return super.getHandler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When the fragment reports isAvailable() as true, the press is consumed and the activity
        // stays open.
        if (settingFragment != null && settingFragment.isAvailable())
            return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // A new FragmentSetting is created and replaces the container's content on each onCreate.
        settingFragment = new FragmentSetting();
        FragmentTransaction fragment = getFragmentManager().beginTransaction();
        fragment.replace(R.id.activity_setting, settingFragment);
        fragment.commit();
    }

    @Override
    public void onNavigationClick(View view) {
        super.onNavigationClick(view);
    }

    @Override
    public void onNightChanged() {
        // The status bar is updated first. Any Throwable from the night-shadow animation is
        // swallowed, so the theme change still completes.
        StatusBarHelper.updateStatusBar(this, true);
        try {
            NightShadowHost view = getNightShadowView();
            if (view != null)
                view.startNightShadowAnimation(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SensorDataUtil.INSTANCE.updateCurrentPage("setting");
    }
}

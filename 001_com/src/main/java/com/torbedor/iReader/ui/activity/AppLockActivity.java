/*
 * Shows a pattern lock that must be drawn correctly before the app can be used. initViews wires
 * the LocusPassWordView. With no stored pattern it opens AppLockSetPasswordActivity. A too-short
 * or wrong pattern shows a shaking message, and a correct one clears APP.appIsLock and closes this
 * screen. The close_app_lock extra makes a correct pattern also turn the lock off, and setting_in
 * opens the set-password screen afterwards. While locked, back and the navigation button need two
 * presses within three seconds and then exit the whole app.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;
import com.torbedor.read.edu.R;

public class AppLockActivity extends ActivityBase implements View.OnClickListener {
    public LocusPassWordView passwordView;
    public TextView remindView;
    public View forgetPasswordView;
    public Animation shakeAnimation;
    /**
     * Counts back and navigation presses. It is cleared by clearExitCountTask 3000 ms after the
     * first press, and by onPause.
     */
    public int exitPressCount;
    /**
     * From the setting_in extra: after a correct pattern, AppLockSetPasswordActivity is opened.
     */
    public boolean fromSettings;
    /**
     * From the close_app_lock extra: a correct pattern also switches the lock off. It is passed on
     * to the forget-password screen.
     */
    public boolean closeAppLock;

    private void initViews() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        forgetPasswordView = findViewById(R.id.forgetPassword);
        forgetPasswordView.setVisibility(View.VISIBLE);
        forgetPasswordView.setOnClickListener(this);

        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindView = (TextView) findViewById(R.id.tv_locus_remind);

        // This screen does not finish here, so it stays underneath the set-password screen started
        // on top of it.
        if(passwordView.isPasswordEmpty()){
            startActivity(new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class));
            com.torbedor.iReader.tools.Util.overridePendingTransition(AppLockActivity.this, R.anim.push_left_in, R.anim.push_left_out);
        }

        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String psw) {
                // The view reports -1 instead of a pattern; the code treats it as too short.
                // Unlike a wrong pattern, it does not mark or reset the drawn points.
                if ("-1".equals(psw)) {
                    remindView.setTextColor(getResources()
                            .getColor(R.color.color_common_text_accent));
                    remindView.setText(R.string.app_lock_password_short);
                    remindView.startAnimation(shakeAnimation);
                } else if (passwordView.checkPassword(psw)) {
                    APP.appIsLock = false;
                    if (closeAppLock) {
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered. Any exception here is ignored, so the switch and
                        // password changes above still stand and finish still runs.
                        try {
                            if (APP.receiver != null) {
                                getApplicationContext().unregisterReceiver(APP.receiver);
                            }
                            if (APP.screenFitlerReceiver != null) {
                                getApplicationContext().unregisterReceiver(APP.screenFitlerReceiver);
                            }
                        } catch (Exception e) {

                        }
                    }
                    // The overridden finish plays the push-right transition. When fromSettings is
                    // set, the set-password screen then starts with its own push-left transition.
                    finish();
                    if (fromSettings) {
                        Intent it = new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class);
                        startActivity(it);
                        Util.overridePendingTransition(AppLockActivity.this, R.anim.push_left_in, R.anim.push_left_out);
                    }
                } else {
                    remindView.setTextColor(getResources()
                            .getColor(R.color.color_common_text_accent));
                    remindView.setText(R.string.app_lock_password_error);
                    remindView.startAnimation(shakeAnimation);
                    // The selected points are marked as an error, and the view resets after its
                    // default delay so the pattern can be drawn again.
                    passwordView.markSelectedAsError();
                    passwordView.resetWithDefaultDelay();
                }
            }
        });

	}
	
	@Override
	public boolean isAppLockPage() {
		return true;
	}

	@Override
	public boolean isEnableGuesture() {
		return false;
	}

    @Override
    public void finish() {
        super.finish();
        // Paths that should close without this transition call super.finish directly.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		APP.isWeixinOpen = false;
		fromSettings = getIntent().getBooleanExtra("setting_in", false);
		closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);
        // The fullscreen flags are set before setContentView, and any forced non-fullscreen flag
        // is cleared.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.app_lock_main);
        initViews();
	}

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.forgetPassword) {
            Intent intent = new Intent(this, AppLockForgetPasswordActivity.class);
            intent.putExtra("close_app_lock", closeAppLock);
            startActivity(intent);
            Util.overridePendingTransition(AppLockActivity.this, R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Posted on the first press, so a second press counts as an exit only within 3000 ms.
     */
    public Runnable clearExitCountTask = new Runnable() {
        @Override
        public void run() {
            exitPressCount = 0;
        }
    };

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // is_exit2 closes with no transition. is_exit first opens the set-password screen and then
        // closes the same way.
        if(intent.getBooleanExtra("is_exit2", false)){
            super.finish();
            Util.overridePendingTransition(AppLockActivity.this,0, 0);
        }

        if (intent.getBooleanExtra("is_exit", false)) {
            startActivity(new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class));
            super.finish();
            Util.overridePendingTransition(AppLockActivity.this,0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the app is not locked, back gets the default handling. The first locked press only
        // shows a toast and is consumed. A second press cancels the pending reset, closes without
        // the push-right transition, calls APP.onAppExit and then still reaches super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && APP.appIsLock) {
            exitPressCount++;
            if (exitPressCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(clearExitCountTask, 3000L);
                return true;
            } else {// 退出应用
                getHandler().removeCallbacks(clearExitCountTask);
                super.finish();
                APP.onAppExit();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNavigationClick(View view) {
        // Same two-press rule as onKeyDown. When unlocked, the button closes only this screen,
        // with its transition.
        if (APP.appIsLock) {// 已加锁时，多次返回则退出应用
            exitPressCount++;
            if (exitPressCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(clearExitCountTask, 3000L);
            } else {// 退出应用
                getHandler().removeCallbacks(clearExitCountTask);
                super.finish();
                APP.onAppExit();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen resets the count, so a press before pausing and one after returning
        // do not add up to an exit.
        exitPressCount = 0;
    }

}

package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;
import com.torbedor.read.edu.R;

/**
 * Sets the gesture password of the app lock: the pattern is drawn twice, and when both match it
 * is saved and the lock turned on.
 */
public class AppLockSetPasswordActivity extends ActivityBase {
    private LocusPassWordView passwordView;
    private TextView remindView;
    private Animation shakeAnimation;
    private String firstPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_main);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        findViewById(R.id.forgetPassword).setVisibility(View.GONE);
        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindView = (TextView) findViewById(R.id.tv_locus_remind);
        remindView.setText("请绘制解锁图案");
        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String psw) {
                onPatternDrawn(psw);
            }
        });
    }

    private void onPatternDrawn(String psw) {
        // "-1" is what the view reports for a pattern below its minimum length.
        if ("-1".equals(psw)) {
            showError(APP.getString(R.string.app_lock_password_short));
            return;
        }
        if (firstPassword == null) {
            firstPassword = psw;
            remindView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            remindView.setText("请再次绘制解锁图案");
            passwordView.resetWithDefaultDelay();
        } else if (firstPassword.equals(psw)) {
            passwordView.setPassword(psw);
            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
            APP.showToast("解锁图案已设置");
            finish();
        } else {
            firstPassword = null;
            showError("两次绘制的图案不一致，请重新绘制");
        }
    }

    private void showError(String msg) {
        remindView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        remindView.setText(msg);
        remindView.startAnimation(shakeAnimation);
        passwordView.markErrorWithDefaultDelay();
    }

    @Override
    public boolean isAppLockPage() {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }
}

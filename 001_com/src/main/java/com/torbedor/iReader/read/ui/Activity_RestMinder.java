/*
 * Rest-reminder lock screen that blocks the app for a countdown passed in the intent and finishes
 * when the timer ends or a parent unlocks it. While it runs, a two-card animation plays in a loop
 * until isClosing is set. The absolute lock end time is saved under key_rest_remind_lock_time only
 * when the screen is paused without finishing. That value is cleared on create, on a new intent
 * and on finish, and each finish also schedules the next reminder. Unlocking needs a login first,
 * then a query for the parent phone, and then RestMindUnlockDialog with a family password checker;
 * a successful unlock finishes the screen.
 */
package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.manager.RestMindManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.view.widget.WHRatioImageView;
import com.torbedor.iReader.voice.media.PlayNotificationManager;
import com.torbedor.iReader.widget.RemindCountDownView;
import com.torbedor.read.edu.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.FamilyPasswordChecker;
import app.core.ParentPhoneLoader;
import app.core.StatusBarHelper;

public class Activity_RestMinder extends ActivityBase implements View.OnClickListener {

    /**
     * Intent extra holding the countdown length in milliseconds.
     */
    public static final String COUNT_DOWN_TIME_EXTRA = "countDownTime";
    private long durationMillis;
    private long lockEndTime;
    private Button selectButton;
    private RemindCountDownView countDownView;
    private RestMindUnlockDialog verifyDialog;
    private CountDownTimer countDownTimer;
    /**
     * Distance in pixels that each card drifts right and up while it scales in.
     */
    private int offsetPx = Util.dipToPixel2(APP.getAppContext(), 20);

    private RelativeLayout remainLayout;
    private View firstCardView, secondCardView;
    private WHRatioImageView restCupImage;
    /**
     * Set by finish and onDestroy; the animation loop checks it before starting each next stage.
     */
    private boolean isClosing;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_restminder);
        remainLayout = findViewById(R.id.remain);
        firstCardView = findViewById(R.id.restreminder_z);
        secondCardView = findViewById(R.id.restreminder_zz);
        selectButton = (Button) findViewById(R.id.btn_select);
        countDownView = (RemindCountDownView) findViewById(R.id.countdown);
        restCupImage = findViewById(R.id.rest_cup);
        restCupImage.setMaxWidth(PluginRely.getDisplayWidth());
        restCupImage.setRatio(0.9877676f);

        // Without the extra the countdown is 10 * 60 * 1000 = 600000 ms.
        durationMillis = getIntent().getLongExtra(COUNT_DOWN_TIME_EXTRA, 10 * 60 * 1000);
        // Absolute end timestamp; at time T with the default duration it is T + 600000.
        lockEndTime = durationMillis + Util.getServerTimeOrPhoneTime();
        if (StatusBarHelper.isStatusBarOverlay()) {
            // With an overlaid status bar the image loses the status bar height so the layout
            // still fits.
            restCupImage.getLayoutParams().height = restCupImage.getLayoutParams().height - Util.getStatusBarHeight();
        }
        selectButton.setOnClickListener(this);
        // Clears any lock time left from an earlier pause; a value is stored again only by
        // onPause.
        SPHelper.getInstance().setLong("key_rest_remind_lock_time", 0);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs for the duration plus one second and ticks every second; each tick shows whole
        // seconds by integer division, e.g. 59999 ms shows 59.
        countDownTimer = new CountDownTimer(durationMillis + 1000, 1000) {
            @Override
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                LOG.E("LOG", "CountDownTimer onTick:" + millisUntilFinished);
                countDownView.setText((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                LOG.E("LOG", "CountDownTimer onFinish");
                // Reaching zero goes through finish, which clears the stored lock time and
                // schedules the next reminder.
                finish();
            }
        };
        countDownTimer.start();

        playEntranceAnimation();
        PlayNotificationManager.getInstance().stopPlayback();
        Watcher.getInstance().notifyWatcher(1003, null);
        FileOps.onAppLocked();
    }

    /**
     * The first card scales and fades in while moving offsetPx right and up over 1 s. The second
     * card does the same after a 200 ms delay. When the second set ends, the first card fades out
     * after 200 ms and the second after 400 ms, each over 500 ms. 800 ms after the second fade
     * ends, this method calls itself again unless isClosing is set.
     */
    public void playEntranceAnimation() {
        ObjectAnimator firstCardScaleXAnim = ObjectAnimator.ofFloat(firstCardView, "scaleX", 0, 1);
        ObjectAnimator firstCardScaleYAnim = ObjectAnimator.ofFloat(firstCardView, "scaleY", 0, 1);
        ObjectAnimator firstCardTranslateXAnim = ObjectAnimator.ofFloat(firstCardView, "translationX", 0, offsetPx);
        ObjectAnimator firstCardTranslateYAnim = ObjectAnimator.ofFloat(firstCardView, "translationY", 0, -offsetPx);
        ObjectAnimator firstAlphaAnim = ObjectAnimator.ofFloat(firstCardView, "alpha", 0, 1);

        AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

            }
        });
        set.playTogether(firstCardScaleXAnim, firstCardScaleYAnim, firstAlphaAnim, firstCardTranslateXAnim, firstCardTranslateYAnim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(1000);
        set.start();

        ObjectAnimator secondCardScaleXAnim = ObjectAnimator.ofFloat(secondCardView, "scaleX", 0, 1);
        ObjectAnimator secondCardScaleYAnim = ObjectAnimator.ofFloat(secondCardView, "scaleY", 0, 1);
        ObjectAnimator secondAlphaAnim = ObjectAnimator.ofFloat(secondCardView, "alpha", 0, 1);
        ObjectAnimator secondCardTranslateXAnim = ObjectAnimator.ofFloat(secondCardView, "translationX", 0, offsetPx);
        ObjectAnimator secondCardTranslateYAnim = ObjectAnimator.ofFloat(secondCardView, "translationY", 0, -offsetPx);
        AnimatorSet tttttt = new AnimatorSet();
        tttttt.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // isClosing is checked at each stage so a closing screen starts no new animators;
                // animators already running still finish.
                if (!isClosing) {
                    ObjectAnimator t1 = ObjectAnimator.ofFloat(firstCardView, "alpha", 1, 0);
                    t1.setDuration(500);
                    t1.setStartDelay(200);
                    t1.start();
                }
                if (!isClosing) {
                    ObjectAnimator object = ObjectAnimator.ofFloat(secondCardView, "alpha", 1, 0);
                    object.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            secondCardView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isClosing) {
                                        playEntranceAnimation();
                                    }
                                }
                            }, 800);
                        }
                    });
                    object.setDuration(500);
                    object.setStartDelay(400);
                    object.start();
                }
            }
        });
        tttttt.playTogether(secondCardScaleXAnim, secondCardScaleYAnim, secondAlphaAnim, secondCardTranslateXAnim, secondCardTranslateYAnim);
        tttttt.setInterpolator(new AccelerateDecelerateInterpolator());
        tttttt.setDuration(1000);
        tttttt.setStartDelay(200);
        tttttt.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the end time only when leaving without finishing, such as switching away; every
        // finish path clears it instead.
        if (!isFinishing()) {
            SPHelper.getInstance().setLong("key_rest_remind_lock_time", lockEndTime);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SPHelper.getInstance().setLong("key_rest_remind_lock_time", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Both the down and up events of Back are consumed, so Back can never close the lock
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    public void onDestroy() {
        isClosing = true;
        // Stops further ticks from reaching the views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Any open unlock dialog is dismissed before the activity window goes away.
        if (verifyDialog != null) {
            verifyDialog.dismiss();
            verifyDialog = null;
        }
        isClosing = true;

        super.finish();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Runs on every finish path, including timer end and unlock: the stored lock is cleared
        // and the next reminder is scheduled.
        SPHelper.getInstance().setLong("key_rest_remind_lock_time", 0);
        RestMindManager.getInstance().scheduleRestMind();
        Util.overridePendingTransition(this, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled: request 28672 starts verification again and request
        // 8483 finishes the screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 28672) {
                startVerification();
            } else if (requestCode == 8483) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == selectButton.getId()) {
            if (!PluginRely.isLoginSuccess()) {
                // When not logged in, startVerification is passed as the runnable given to the
                // login flow.
                PluginRely.login(this, new Runnable() {
                    @Override
                    public void run() {
                        startVerification();
                    }
                });
            } else {
                startVerification();
            }
        }
    }

    private void startVerification() {
        // The query takes a result callback, then callbacks that show and hide a progress dialog;
        // each one does nothing once the activity is finishing or destroyed.
        ParentPhoneLoader.queryParentPhone(new ParentPhoneLoader.Callback(){
            @Override
            public void onResult(boolean havePassword, @NonNull String phoneNumber) {
                if (isFinishing() || isDestroyed()) return;
                verifyDialog = new RestMindUnlockDialog(Activity_RestMinder.this);
                verifyDialog.setPasswordVerifier(new FamilyPasswordChecker());
                verifyDialog.setParentPhoneNumber(phoneNumber);
                verifyDialog.setUnlockResultListener(new RestMindUnlockDialog.UnlockResultListener() {
                    @Override
                    public void onUnlockFailed() {
                        // A failed unlock only drops the dialog reference, so the screen stays
                        // locked until the button is pressed again.
                        verifyDialog = null;
                    }

                    @Override
                    public void onUnlockSuccess() {
                        verifyDialog = null;
                        // finish sees verifyDialog already null here, so it does not dismiss this
                        // dialog again.
                        finish();
                    }
                });
                // The options are set from havePassword before the dialog is shown.
                verifyDialog.updateOptions(havePassword);
                verifyDialog.show();
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (isFinishing() || isDestroyed()) return Unit.INSTANCE;
                showDarkProgressDialog();
                return Unit.INSTANCE;
            }
        }, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (isFinishing() || isDestroyed()) return Unit.INSTANCE;
                hideDarkProgressDialog();
                return Unit.INSTANCE;
            }
        });
    }
}

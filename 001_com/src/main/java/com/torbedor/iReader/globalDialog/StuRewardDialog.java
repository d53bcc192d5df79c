/*
 * Shows a full-screen reward dialog queued through DialogManager. Its content comes either from
 * pushed PushStuRewardData via setData or from local strings via setLocalData, and whichever is
 * called last decides the mode. canShow lets local data through, but pushed data needs a login, a
 * receiver matching the current account, and no surface view on the cover stack. showDialog builds
 * a new BaseDialog on each call, fills the views for the current mode, and rotates the background
 * while the dialog is attached. Dismissal removes the entry from DialogManager.
 */
package com.torbedor.iReader.globalDialog;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.bean.PushStuRewardData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.iReader.voice.util.TimeUtils;
import com.torbedor.read.edu.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class StuRewardDialog implements View.OnClickListener, ICustomDialog {
    private View contentView;
    private ImageView closeBtn;
    private ImageView medalImage;
    private GifImageView starView;
    private TextView countText;
    private ImageView rewardBg;
    private TextView descText;
    private TextView titleText;
    private ImageView flowerIcon;
    private TextView timeText;
    private TextView detailBtn;
    private BaseDialog dialog;
    /**
     * It is attached to each new BaseDialog in showDialog, so it must be set before showDialog
     * runs to take effect.
     */
    private DialogInterface.OnShowListener showListener;
    private PushStuRewardData rewardData;
    private boolean useLocalData;
    private String localTitle, localMedalUrl, localCount, localDesc;
    /**
     * jumpToDetail sets this before dismissing, and showDialog resets it. It chooses the second
     * argument passed to DialogManager.remove.
     */
    private boolean navigated;
    /**
     * Created on the first attach and reused. It is retargeted and restarted on each attach.
     */
    private ObjectAnimator rotateAnimator;

    private void jumpToDetail() {
        // The link is the PHP base URL plus the relative url, with common parameters appended. The
        // dialog is dismissed even when there is no url.
        if (!TextUtils.isEmpty(rewardData.url)) {
            navigated = true;
            PluginRely.startActivityOrFragment(APP.getCurrActivity(), PluginRely.appendURLParam(PluginRely.URL_BASE_PHP + rewardData.url), null);
        }
        dialog.dismiss();
    }

    public void setLocalData(String title, String medalImage, String count, String desc) {
        // Clearing rewardData makes showDialog take the local branch.
        rewardData = null;
        useLocalData = true;
        localTitle = title;
        localMedalUrl = medalImage;
        localCount = count;
        localDesc = desc;
    }

    @Override
    public boolean canShow() {
        // Local content skips the login and receiver checks.
        if (useLocalData) {
            return true;
        }
        if (PluginRely.isLoginSuccess()) {
            if (rewardData == null || TextUtils.isEmpty(rewardData.receiveUsr)) {
                return false;
            }
            Activity activity = APP.getCurrActivity();
            if (rewardData.receiveUsr.equals(Account.getInstance().getkUser()) && activity != null) {
                if (activity instanceof ActivityBase) {
                    ActivityBase activityBase = (ActivityBase) activity;
                    // Any surface view on the cover stack blocks showing.
                    if (!activityBase.getCoverFragmentManager().hasSurfaceView()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean isShowing() {
        // Returns false before the first showDialog, while dialog is still null.
        return dialog != null && dialog.isShowing();
    }

    @Override
    public int getPriority() {
        return 100;
    }

    private void initViews() {
        // Touching outside goes through the dismiss override, so the manager entry is removed that
        // way too.
        dialog.setCanceledOnTouchOutside(true);
        contentView = dialog.getLayoutInflater().inflate(R.layout.dialog_stu_reward, null);
        closeBtn = contentView.findViewById(R.id.close_btn);
        medalImage = contentView.findViewById(R.id.iv_huizhang);
        starView = contentView.findViewById(R.id.iv_stu_reward_star);
        // Tries the animated GIF first and falls back to the static resource if decoding throws.
        try {
            starView.setImageDrawable(new GifDrawable(dialog.getContext().getResources(), R.drawable.stu_reward_star));
        } catch (Throwable e) {
            starView.setImageResource(R.drawable.stu_reward_star);
        }
        countText = contentView.findViewById(R.id.tv_flower_count);
        rewardBg = contentView.findViewById(R.id.reward_bg);
        descText = contentView.findViewById(R.id.tv_reward_des);
        titleText = contentView.findViewById(R.id.reward_title);
        flowerIcon = contentView.findViewById(R.id.iv_flower_count);
        timeText = contentView.findViewById(R.id.tv_reward_time);
        detailBtn = contentView.findViewById(R.id.tv_to_detail);
        closeBtn.setOnClickListener(this);
        detailBtn.setOnClickListener(this);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean showDialog() {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return false;
        }
        navigated = false;
        dialog = new BaseDialog(activity) {
            @Override
            public void dismiss() {
                super.dismiss();
                // Passes 650 instead of 0 when the detail page was opened.
                DialogManager.getInstance().remove(StuRewardDialog.this, navigated ? 650 : 0);
            }

            @Override
            public int getDialogWidth() {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }

            @Override
            public int getDialogHeight() {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }

            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (rotateAnimator == null) {
                    // Rotates to 360 degrees linearly over 5000 ms and restarts forever. It is
                    // cancelled on detach so it stops when the window goes away.
                    rotateAnimator = ObjectAnimator.ofFloat(rewardBg, "rotation", 360f);
                    rotateAnimator.setInterpolator(new LinearInterpolator());
                }
                rotateAnimator.setTarget(rewardBg);
                rotateAnimator.setDuration(5 * 1000);
                rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
                rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                rotateAnimator.start();
            }

            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                if (rotateAnimator != null && rotateAnimator.isRunning()) {
                    rotateAnimator.cancel();
                }
            }
        };
        // This must run before show so the cache-removal callback fires.
        dialog.setOnShowListener(showListener);
        initViews();
        // Pushed data shows the count, time, medal and title. The detail button stays visible only
        // when url is non-empty.
        if (rewardData != null) {
            flowerIcon.setVisibility(View.VISIBLE);
            countText.setText(rewardData.count);
            detailBtn.setVisibility(View.VISIBLE);
            timeText.setText(TimeUtils.getDateStr(rewardData.time));
            timeText.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(rewardData.medalImage)) {
                Util.setCover(medalImage, rewardData.medalImage);
            }
            timeText.setText("奖励时间：" + TimeUtils.getDateStr(rewardData.time));
            descText.setText(rewardData.medalName);
            titleText.setText(rewardData.title);
            if (!TextUtils.isEmpty(rewardData.url)) {
                detailBtn.setVisibility(View.VISIBLE);
            } else {
                detailBtn.setVisibility(View.GONE);
            }
        } else if (useLocalData) {
            flowerIcon.setVisibility(View.GONE);
            countText.setText(localCount);
            detailBtn.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(localMedalUrl)) {
                Util.setCover(medalImage, localMedalUrl);
            }
            descText.setText(localDesc);
            titleText.setText(localTitle);
        }
        dialog.show();
        return true;
    }

    @SuppressLint("DefaultLocale")
    public void setData(PushStuRewardData data) {
        // A null argument is ignored, and the previous data and mode are kept.
        if (data == null) {
            return;
        }
        rewardData = data;
        useLocalData = false;
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        showListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Close dismisses only a showing dialog, while detail always runs jumpToDetail.
        if (v == closeBtn) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        if (v == detailBtn) {
            jumpToDetail();
        }
    }
}

/*
 * Full-screen praise dialog with a staged animation. DialogManager calls canShow() and then
 * showDialog(), which builds a BaseDialog on the current activity, hides every animated view in
 * initView(), sets the message text and shows the dialog. Attaching the dialog to its window runs
 * startAnimations(). The background and heart fade in, the heart rises and pulses, and the star
 * appears; when the last heart scale step ends, the close button and text fade in. Every dismiss
 * calls DialogManager.remove() at once, and the show listener that ReceivePraiseCache sets removes
 * the message from its cache.
 */
package com.torbedor.iReader.globalDialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import com.torbedor.iReader.globalDialog.bean.ReceivePraiseData;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ReceivePraiseDialog implements View.OnClickListener, ICustomDialog {
    /**
     * Held until showDialog() creates the dialog, so setOnShowListener() must be called before
     * showDialog() to take effect.
     */
    private DialogInterface.OnShowListener showListener;
    private BaseDialog dialog;
    private ReceivePraiseData data;
    private View contentView;


    private ImageView closeButton;
    private TextView contentTextView;
    private GifImageView gifImageView;
    private View bgView;
    private View starView;
    private View heartView;

    /**
     * Each animator is created once per instance and reused; every run sets its duration and
     * repeat mode again before start().
     */
    private ObjectAnimator bgAlphaAnimator;
    private ObjectAnimator heartAlphaAnimator;
    private ObjectAnimator heartTranslateYAnimator;
    private ObjectAnimator heartScaleXAnimator;
    private ObjectAnimator heartScaleYAnimator;
    private ObjectAnimator heartScaleXBackAnimator;
    private ObjectAnimator heartScaleYBackAnimator;
    private ObjectAnimator heartScaleXFinalAnimator;
    private ObjectAnimator heartScaleYFinalAnimator;
    private ObjectAnimator starAlphaAnimator;
    private ObjectAnimator closeAlphaAnimator;
    private ObjectAnimator contentAlphaAnimator;

    private void initView() {
        // Touching outside cancels the dialog, and Dialog.cancel() goes through dismiss(), so the
        // overridden dismiss still notifies DialogManager.
        dialog.setCanceledOnTouchOutside(true);
        contentView = dialog.getLayoutInflater().inflate(R.layout.dialog_receive_praise, null);
        closeButton = contentView.findViewById(R.id.close_btn);
        // The close button, text, background, star and heart all start hidden (invisible or at
        // alpha 0) so that the animations can reveal them.
        closeButton.setVisibility(View.INVISIBLE);
        contentTextView = contentView.findViewById(R.id.content_tv);
        contentTextView.setAlpha(0f);
        bgView = contentView.findViewById(R.id.bg_receive_praise_iv);
        gifImageView = contentView.findViewById(R.id.iv_receive_praise_bown);
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        bgView.setAlpha(0f);
        starView = contentView.findViewById(R.id.iv_receive_praise_star);
        starView.setAlpha(0f);
        heartView = contentView.findViewById(R.id.iv_receive_praise_heart);
        heartView.setAlpha(0f);
        closeButton.setOnClickListener(this);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Timeline in milliseconds: background and heart fade in over 0-500. The heart rises and grows
     * to 1.1 over 0-800 (X from 0.5, Y from 0.4), shrinks to 0.5 over 800-1200, then grows to 1
     * while the star fades in over 1300-1700. All of these use linear interpolation and run once.
     */
    private void startAnimations() {
        // 308dp in pixels, used only to scale the heart's starting offset.
        int ib_w = Util.dipToPixel(bgView.getContext(), 308);
        if (bgAlphaAnimator == null) {
            bgAlphaAnimator = ObjectAnimator.ofFloat(bgView, "alpha", 0f, 1f);
            bgAlphaAnimator.setInterpolator(new LinearInterpolator());
        }
        bgAlphaAnimator.setDuration(500);
        bgAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        // A repeat count of 0 means a single run; the heart and star animators rely on the
        // animator default, which is also 0.
        bgAlphaAnimator.setRepeatCount(0);
        bgAlphaAnimator.start();
        if (heartAlphaAnimator == null) {
            heartAlphaAnimator = ObjectAnimator.ofFloat(heartView, "alpha", 0f, 1f);
            heartAlphaAnimator.setInterpolator(new LinearInterpolator());
        }
        heartAlphaAnimator.setDuration(500);
        heartAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        heartAlphaAnimator.start();
        if (heartTranslateYAnimator == null) {
            // Integer arithmetic gives 68/308 of the 308dp width. At density 3, ib_w is 924 and
            // the start offset is 924 * 68 / 308 = 204 pixels below the final spot, animated up to
            // 0.
            heartTranslateYAnimator = ObjectAnimator.ofFloat(heartView, "translationY", (ib_w * 68) / 308, 0);
            heartTranslateYAnimator.setInterpolator(new LinearInterpolator());
        }
        heartTranslateYAnimator.setDuration(800);
        heartTranslateYAnimator.setRepeatMode(ValueAnimator.RESTART);
        heartTranslateYAnimator.start();
        if (heartScaleXAnimator == null) {
            heartScaleXAnimator = ObjectAnimator.ofFloat(heartView, "scaleX", 0.5f, 1.1f);
            heartScaleXAnimator.setInterpolator(new LinearInterpolator());
        }
        heartScaleXAnimator.setDuration(800);
        heartScaleXAnimator.setRepeatMode(ValueAnimator.RESTART);
        heartScaleXAnimator.start();
        if (heartScaleYAnimator == null) {
            heartScaleYAnimator = ObjectAnimator.ofFloat(heartView, "scaleY", 0.4f, 1.1f);
            heartScaleYAnimator.setInterpolator(new LinearInterpolator());
        }
        heartScaleYAnimator.setDuration(800);
        heartScaleYAnimator.setRepeatMode(ValueAnimator.RESTART);
        heartScaleYAnimator.start();
        if (heartScaleXBackAnimator == null) {
            heartScaleXBackAnimator = ObjectAnimator.ofFloat(heartView, "scaleX", 1.1f, 0.5f);
            heartScaleXBackAnimator.setInterpolator(new LinearInterpolator());
        }
        heartScaleXBackAnimator.setDuration(400);
        heartScaleXBackAnimator.setRepeatMode(ValueAnimator.RESTART);
        // This start delay equals the 800ms grow step, so shrinking starts where growing ends and
        // the two animators do not drive scaleX at the same time.
        heartScaleXBackAnimator.setStartDelay(800);
        heartScaleXBackAnimator.start();
        if (heartScaleYBackAnimator == null) {
            heartScaleYBackAnimator = ObjectAnimator.ofFloat(heartView, "scaleY", 1.1f, 0.5f);
            heartScaleYBackAnimator.setInterpolator(new LinearInterpolator());
        }
        heartScaleYBackAnimator.setDuration(400);
        heartScaleYBackAnimator.setRepeatMode(ValueAnimator.RESTART);
        heartScaleYBackAnimator.setStartDelay(800);
        heartScaleYBackAnimator.start();
        if (heartScaleXFinalAnimator == null) {
            heartScaleXFinalAnimator = ObjectAnimator.ofFloat(heartView, "scaleX", 0.5f, 1f);
            heartScaleXFinalAnimator.setInterpolator(new LinearInterpolator());
        }
        heartScaleXFinalAnimator.setDuration(400);
        heartScaleXFinalAnimator.setRepeatMode(ValueAnimator.RESTART);
        // A delay of 1300ms leaves a 100ms pause after the shrink ends at 1200ms.
        heartScaleXFinalAnimator.setStartDelay(1300);
        heartScaleXFinalAnimator.start();
        if (heartScaleYFinalAnimator == null) {
            heartScaleYFinalAnimator = ObjectAnimator.ofFloat(heartView, "scaleY", 0.5f, 1f);
            heartScaleYFinalAnimator.setInterpolator(new LinearInterpolator());
        }
        heartScaleYFinalAnimator.setDuration(400);
        heartScaleYFinalAnimator.setRepeatMode(ValueAnimator.RESTART);
        heartScaleYFinalAnimator.setStartDelay(1300);
        heartScaleYFinalAnimator.start();
        if (starAlphaAnimator == null) {
            starAlphaAnimator = ObjectAnimator.ofFloat(starView, "alpha", 0f, 1f);
            starAlphaAnimator.setInterpolator(new LinearInterpolator());
        }
        starAlphaAnimator.setDuration(400);
        starAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        starAlphaAnimator.setStartDelay(1300);
        starAlphaAnimator.start();
        // Only the final Y scale animator carries this listener; its start loads the gif and its
        // end reveals the close button and text.
        heartScaleYFinalAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                try {
                    // If GifDrawable cannot be built, the catch falls back to setting the same
                    // resource as a plain image.
                    GifDrawable gifFromResource = new GifDrawable(dialog.getContext().getResources(), R.drawable.bg_receive_praise_bown);
                    //gif只播放一遍
                    gifFromResource.setLoopCount(1);
                    gifImageView.setImageDrawable(gifFromResource);
                } catch (Throwable e) {
                    gifImageView.setImageResource(R.drawable.bg_receive_praise_bown);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The gif is hidden 300ms after the heart settles, through K12Rely's handler.
                K12Rely.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gifImageView.setVisibility(View.INVISIBLE);
                    }
                }, 300);
                // Visibility must be restored before the fade because initView() made the button
                // invisible; the button and the text then both go from alpha 0 to 1 over 500ms.
                closeButton.setVisibility(View.VISIBLE);
                if (closeAlphaAnimator == null) {
                    closeAlphaAnimator = ObjectAnimator.ofFloat(closeButton, "alpha", 0f, 1f);
                    closeAlphaAnimator.setInterpolator(new LinearInterpolator());
                }
                closeAlphaAnimator.setDuration(500);
                closeAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
                closeAlphaAnimator.setRepeatCount(0);
                closeAlphaAnimator.start();
                if (contentAlphaAnimator == null) {
                    contentAlphaAnimator = ObjectAnimator.ofFloat(contentTextView, "alpha", 0f, 1f);
                    contentAlphaAnimator.setInterpolator(new LinearInterpolator());
                }
                contentAlphaAnimator.setDuration(500);
                contentAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
                contentAlphaAnimator.setRepeatCount(0);
                contentAlphaAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    @Override
    public boolean canShow() {
        // Same eligibility rule as ReadPlanFinishDialog: a logged-in user, a non-empty receiveUsr
        // equal to the current account, and a current ActivityBase with no surface view.
        if (PluginRely.isLoginSuccess() && data != null && !TextUtils.isEmpty(data.receiveUsr)) {
            Activity activity = APP.getCurrActivity();
            if (data.receiveUsr.equals(Account.getInstance().getkUser()) && activity != null && activity instanceof ActivityBase && !((ActivityBase) activity).getCoverFragmentManager().hasSurfaceView()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            // Dismisses only while showing, so a second click does not call remove() on the
            // manager again.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public void setData(ReceivePraiseData data) {
        // A null argument keeps any earlier data rather than clearing it.
        if (data == null) {
            return;
        }
        this.data = data;
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
    }

    @Override
    public boolean showDialog() {
        boolean result = false;
        // Without a current activity nothing is built and false is returned, which leaves the
        // dialog queued in DialogManager.
        Activity currentActivity = PluginRely.getCurrActivity();
        if (currentActivity != null) {
            dialog = new BaseDialog(currentActivity) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    // A delay of 0 asks the manager to try the next queued dialog right away.
                    DialogManager.getInstance().remove(ReceivePraiseDialog.this, 0L);
                }

                @Override
                public void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    // Starting here rather than in showDialog() ties the sequence to the moment
                    // the dialog's window is attached.
                    startAnimations();
                }

                @Override
                public int getDialogHeight() {
                    // Returns -1 for both height and width, the same value as
                    // ViewGroup.LayoutParams.MATCH_PARENT, unlike the fixed dp sizes in
                    // ReadPlanFinishDialog.
                    return -1;
                }

                @Override
                public int getDialogWidth() {
                    return -1;
                }
            };
            // Set before show() so the listener is in place when the dialog appears.
            dialog.setOnShowListener(showListener);
            initView();
            // Missing data or empty content leaves the text view empty.
            if (data != null && !TextUtils.isEmpty(data.content)) {
                contentTextView.setText(data.content);
            } else {
                contentTextView.setText("");
            }
            dialog.show();
            result = true;
        }
        return result;
    }


}

/*
 * Full-screen praise popup that DialogManager drives through canShow, getPriority and showDialog.
 * showDialog builds a BaseDialog on the current activity, and bindViews inflates the layout with
 * most views hidden before the content text is filled in. When the window attaches, playAnimations
 * runs a timed sequence: the background and heart fade in, the heart rises and pulses, and the
 * star fades in. When the last heart scale animator ends, the close button and text fade in.
 * setData and setOnShowListener take effect only if called before showDialog, which reads both.
 */
package app.dialog;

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
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.ICustomDialog;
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
	 * Null until showDialog finds an activity; isShowing and onClick guard on that.
	 */
	public BaseDialog dialog;
	/**
	 * Attached to the BaseDialog inside showDialog, so a listener set after showDialog is not
	 * used.
	 */
	public DialogInterface.OnShowListener onShowListener;

	public View contentView;
	public ImageView closeButton;
	public TextView contentText;
	public View bgView;
	public GifImageView bownGifView;
	public View starView;
	public View heartView;

	// 动画相关变量
	public ObjectAnimator bgAlphaAnimator;
	/**
	 * Each animator is created lazily on first use and reused on later attaches, so settings are
	 * reapplied before every start.
	 */
	public ObjectAnimator heartAlphaAnimator;
	public ObjectAnimator heartTranslateYAnimator;
	public ObjectAnimator heartScaleXAnimator;
	public ObjectAnimator heartScaleYAnimator;
	public ObjectAnimator heartScaleXBounceAnimator;
	public ObjectAnimator heartScaleYBounceAnimator;
	public ObjectAnimator heartScaleXEndAnimator;
	public ObjectAnimator heartScaleYEndAnimator;
	public ObjectAnimator starAlphaAnimator;
	public ObjectAnimator closeAlphaAnimator;
	public ObjectAnimator contentAlphaAnimator;

	/**
	 * Stays null if setData was only called with null, and canShow then returns false.
	 */
	public ReceivePraiseData praiseData;

	/**
	 * Must run after the BaseDialog exists, because it inflates through the dialog's inflater and
	 * sets the dialog's content view.
	 */
	private void bindViews() {
		// Touching outside cancels the dialog, and Dialog.cancel goes through dismiss, so the
		// dismiss override in showDialog still removes it from DialogManager.
		dialog.setCanceledOnTouchOutside(true);
		contentView = dialog.getLayoutInflater().inflate(R.layout.dialog_receive_praise, null);
		closeButton = contentView.findViewById(R.id.close_btn);
		// INVISIBLE rather than GONE keeps the button's layout space, so nothing shifts when it
		// appears at the end of the sequence.
		closeButton.setVisibility(View.INVISIBLE);
		contentText = contentView.findViewById(R.id.content_tv);
		// Starts transparent so that contentAlphaAnimator can reveal it after the heart animation.
		contentText.setAlpha(0);
		bgView = contentView.findViewById(R.id.bg_receive_praise_iv);
		bownGifView = contentView.findViewById(R.id.iv_receive_praise_bown);
		// FIT_XY stretches the gif to the view's bounds regardless of its aspect ratio.
		bownGifView.setScaleType(ImageView.ScaleType.FIT_XY);
		bgView.setAlpha(0);
		starView = contentView.findViewById(R.id.iv_receive_praise_star);
		starView.setAlpha(0);
		heartView = contentView.findViewById(R.id.iv_receive_praise_heart);
		heartView.setAlpha(0);

		closeButton.setOnClickListener(this);
		dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Timeline from start in ms: background and heart fade 0–500, heart rises and grows 0–800,
	 * shrinks 800–1200, regrows 1300–1700 while the star fades in, and the close button and text
	 * fade in over 500 ms after that.
	 */
	private void playAnimations() {
		// 布局尺寸
		int contentWidth = Util.dipToPixel(bgView.getContext(), 308);
		// 开始执行动画 主页面出现
		if(bgAlphaAnimator == null){
			bgAlphaAnimator = ObjectAnimator.ofFloat(bgView,"alpha",0.0f, 1.0f);
			bgAlphaAnimator.setInterpolator(new LinearInterpolator());
		}
		bgAlphaAnimator.setDuration(500);
		bgAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
		bgAlphaAnimator.setRepeatCount(0);
		bgAlphaAnimator.start();

		// 开始执行动画 高兴珍珠
		if(heartAlphaAnimator == null){
			heartAlphaAnimator = ObjectAnimator.ofFloat(heartView,"alpha",0.0f, 1.0f);
			heartAlphaAnimator.setInterpolator(new LinearInterpolator());
		}
		heartAlphaAnimator.setDuration(500);
		heartAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
		heartAlphaAnimator.start();

		// 开始执行动画 珍珠Y轴移动
		int pearlTranslationY = contentWidth * 68 / 308;
		// The offset keeps the 68:308 ratio of the 308 dp width; if dipToPixel returns 616, it is
		// 616 * 68 / 308 = 136 px. A positive translationY places the heart below its rest
		// position, and the animator brings it back to 0.
		if(heartTranslateYAnimator == null){
			heartTranslateYAnimator = ObjectAnimator.ofFloat(heartView,"translationY", pearlTranslationY , 0f);
			heartTranslateYAnimator.setInterpolator(new LinearInterpolator());
		}
		heartTranslateYAnimator.setDuration(800);
		heartTranslateYAnimator.setRepeatMode(ValueAnimator.RESTART);
		heartTranslateYAnimator.start();

		// 开始执行动画 高兴珍珠X轴缩放动画 第一次轻微变大
		if(heartScaleXAnimator == null){
			heartScaleXAnimator = ObjectAnimator.ofFloat(heartView, "scaleX", 0.5f, 1.1f);
			heartScaleXAnimator.setInterpolator(new LinearInterpolator());
		}
		heartScaleXAnimator.setDuration(800);
		heartScaleXAnimator.setRepeatMode(ValueAnimator.RESTART);
		heartScaleXAnimator.start();

		// 开始执行动画 高兴珍珠Y轴缩放动画 第一次轻微变大
		if(heartScaleYAnimator == null){
			// Y starts at 0.4 against X at 0.5, so the heart begins slightly flattened before both
			// axes reach 1.1.
			heartScaleYAnimator = ObjectAnimator.ofFloat(heartView, "scaleY", 0.4f, 1.1f);
			heartScaleYAnimator.setInterpolator(new LinearInterpolator());
		}
		heartScaleYAnimator.setDuration(800);
		heartScaleYAnimator.setRepeatMode(ValueAnimator.RESTART);
		heartScaleYAnimator.start();

		// 开始执行动画 高兴珍珠X轴缩放动画 第二次恢复原大小
		if(heartScaleXBounceAnimator == null){
			heartScaleXBounceAnimator = ObjectAnimator.ofFloat(heartView, "scaleX", 1.1f, 0.5f);
			heartScaleXBounceAnimator.setInterpolator(new LinearInterpolator());
		}
		heartScaleXBounceAnimator.setDuration(400);
		heartScaleXBounceAnimator.setRepeatMode(ValueAnimator.RESTART);
		// The 800 ms delay equals the grow duration, so the shrink starts as the grow finishes.
		heartScaleXBounceAnimator.setStartDelay(800);
		heartScaleXBounceAnimator.start();

		// 开始执行动画 高兴珍珠Y轴缩放动画 第二次缩小
		if(heartScaleYBounceAnimator == null){
			heartScaleYBounceAnimator = ObjectAnimator.ofFloat(heartView, "scaleY", 1.1f, 0.5f);
			heartScaleYBounceAnimator.setInterpolator(new LinearInterpolator());
		}
		heartScaleYBounceAnimator.setDuration(400);
		heartScaleYBounceAnimator.setRepeatMode(ValueAnimator.RESTART);
		heartScaleYBounceAnimator.setStartDelay(800);
		heartScaleYBounceAnimator.start();

		// 开始执行动画 高兴珍珠X轴结束动画
		if(heartScaleXEndAnimator == null){
			heartScaleXEndAnimator = ObjectAnimator.ofFloat(heartView, "scaleX", 0.5f, 1.0f);
			heartScaleXEndAnimator.setInterpolator(new LinearInterpolator());
		}
		heartScaleXEndAnimator.setDuration(400);
		heartScaleXEndAnimator.setRepeatMode(ValueAnimator.RESTART);
		// 800 + 500 = 1300 ms, which leaves the heart at 0.5 scale for 100 ms after the 1200 ms
		// shrink ends.
		heartScaleXEndAnimator.setStartDelay(800 + 500);
		heartScaleXEndAnimator.start();

		// 开始执行动画 高兴珍珠Y轴结束动画
		if(heartScaleYEndAnimator == null){
			heartScaleYEndAnimator = ObjectAnimator.ofFloat(heartView, "scaleY", 0.5f, 1.0f);
			heartScaleYEndAnimator.setInterpolator(new LinearInterpolator());
		}
		heartScaleYEndAnimator.setDuration(400);
		heartScaleYEndAnimator.setRepeatMode(ValueAnimator.RESTART);
		heartScaleYEndAnimator.setStartDelay(800 + 500);
		heartScaleYEndAnimator.start();

		// 开始执行5角星渐显动画
		if(starAlphaAnimator == null){
			starAlphaAnimator = ObjectAnimator.ofFloat(starView,"alpha",0.0f, 1.0f);
			starAlphaAnimator.setInterpolator(new LinearInterpolator());
		}
		starAlphaAnimator.setDuration(400);
		starAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
		starAlphaAnimator.setStartDelay(800 + 500);
		starAlphaAnimator.start();

		// This listener drives the last two stages: the gif starts with the final scale-up, and
		// the close button and text are revealed when it ends, around 1700 ms.
		heartScaleYEndAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {

				try {
					GifDrawable bownGifDrawable = new GifDrawable(dialog.getContext().getResources(), R.drawable.bg_receive_praise_bown);
					// The gif plays once; if GifDrawable fails, the same resource is set as a
					// plain image instead.
					bownGifDrawable.setLoopCount(1);
					bownGifView.setImageDrawable(bownGifDrawable);
				} catch (Throwable ex) {
					bownGifView.setImageResource(R.drawable.bg_receive_praise_bown);
				}

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The gif is hidden 300 ms after the heart animation ends.
				K12Rely.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						bownGifView.setVisibility(View.INVISIBLE);
					}
				}, 300);

				// The button was INVISIBLE since bindViews, so it has to be made visible before
				// its fade-in can show.
				closeButton.setVisibility(View.VISIBLE);
				if(closeAlphaAnimator == null){
					closeAlphaAnimator = ObjectAnimator.ofFloat(closeButton, "alpha", 0.0f, 1.0f);
					closeAlphaAnimator.setInterpolator(new LinearInterpolator());
				}
				closeAlphaAnimator.setDuration(500);
				closeAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
				closeAlphaAnimator.setRepeatCount(0);
				closeAlphaAnimator.start();

				if(contentAlphaAnimator == null){
					contentAlphaAnimator = ObjectAnimator.ofFloat(contentText, "alpha", 0.0f, 1.0f);
					contentAlphaAnimator.setInterpolator(new LinearInterpolator());
				}
				contentAlphaAnimator.setDuration(500);
				contentAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
				contentAlphaAnimator.setRepeatCount(0);
				contentAlphaAnimator.start();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}

		});
	}

	@Override
	public boolean canShow() {
		// Shows only for a logged-in user who is the praise's recipient, and only on an
		// ActivityBase whose cover fragment manager has no surface view; praise addressed to
		// another account always returns false.
		if (!PluginRely.isLoginSuccess() || praiseData == null || TextUtils.isEmpty(praiseData.receiveUsr)) {
			return false;
		}
		Activity activity = APP.getCurrActivity();

		if (!praiseData.receiveUsr.equals(Account.getInstance().getUserKey()) ) {
			return false;
		}

		return activity != null && activity instanceof ActivityBase
				&& !((ActivityBase) activity)
				.getCoverFragmentManager().hasSurfaceView();
	}

	@Override
	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void setData(ReceivePraiseData data) {
		// A null argument keeps any earlier data.
		if (data == null) {
			return;
		}
		this.praiseData = data;
	}

	public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
		this.onShowListener = onShowListener;
	}

	@Override
	public void onClick(View v) {
		// The close button is the only view registered with this listener.
		if (v == closeButton) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public boolean showDialog() {
		// Looks up the activity through PluginRely here, while canShow uses APP.getCurrActivity.
		Activity activity = PluginRely.getCurrActivity();
		if (activity != null) {
			dialog = new BaseDialog(activity) {
				@Override
				public int getDialogWidth() {
					return ViewGroup.LayoutParams.MATCH_PARENT;
				}

				@Override
				public int getDialogHeight() {
					return ViewGroup.LayoutParams.MATCH_PARENT;
				}

				@Override
				public void dismiss() {
					super.dismiss();
					DialogManager.getInstance().remove(ReceivePraiseDialog.this, 0);
				}

				@Override
				public void onAttachedToWindow() {
					super.onAttachedToWindow();
					playAnimations();
				}
			};
			// Set before show() so it fires for this show; ReceivePraiseCache uses it to drop the
			// cached item.
			dialog.setOnShowListener(onShowListener);
			bindViews();
			if (praiseData != null && !TextUtils.isEmpty(praiseData.content)) {
				contentText.setText(praiseData.content);
			} else {
				// Clearing the text avoids leaving layout placeholder text when there is no
				// content.
				contentText.setText("");
			}
			dialog.show();
			return true;
		}
		// With no activity, no dialog is created and DialogManager gets false.
		return false;
	}

	@Override
	public int getPriority() {
		// The same fixed priority as StuRewardDialog.
		return 100;
	}
}

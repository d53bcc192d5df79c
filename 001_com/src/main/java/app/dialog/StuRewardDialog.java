/*
 * Full-screen reward popup for DialogManager, filled either from pushed PushStuRewardData or from
 * local preset values passed to setLocalData. The two setters exclude each other through
 * rewardData and hasLocalData, and showDialog picks its layout branch from them. Local mode skips
 * canShow's login, user and activity checks, and it hides the flower icon, the time and the detail
 * button. While the window is attached a background image rotates without end. Tapping detail
 * opens the reward URL, sets jumped and delays removal from DialogManager by 650 ms.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.ICustomDialog;
import com.torbedor.iReader.globalDialog.bean.PushStuRewardData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.iReader.voice.util.TimeUtils;
import com.torbedor.read.edu.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class StuRewardDialog implements View.OnClickListener, ICustomDialog {

	public BaseDialog dialog;
	public DialogInterface.OnShowListener onShowListener;

	public ImageView closeButton;
	public View contentView;
	public ImageView medalImage;
	public GifImageView starGif;
	public TextView titleText;
	public ImageView rewardBg;
	public TextView rewardDesText;
	public TextView countText;
	public TextView timeText;
	public TextView detailButton;
	/**
	 * Created once and reused; it is cancelled on detach because its repeat count is infinite.
	 */
	public ObjectAnimator rotateAnimator;
	public ImageView flowerIcon;

	/**
	 * These four fields are read only in showDialog's hasLocalData branch.
	 */
	public String localTitle;
	public String localMedalUrl;
	public String localCount;
	public String localDesc;

	public PushStuRewardData rewardData;

	public boolean hasLocalData; // 标识是否传入了当前的预置数据

	/**
	 * Set only by openDetail when a URL exists and never reset, so every later dismissal of this
	 * instance uses the 650 ms delay.
	 */
	public boolean jumped;

	/**
	 * Must run after the BaseDialog is built, because it inflates through the dialog's inflater;
	 * if GifDrawable fails, the star falls back to a plain image resource.
	 */
	private void initView() {
		dialog.setCanceledOnTouchOutside(true);
		contentView = dialog.getLayoutInflater().inflate(R.layout.dialog_stu_reward, null);
		closeButton = contentView.findViewById(R.id.close_btn);
		medalImage = contentView.findViewById(R.id.iv_huizhang);
		starGif = contentView.findViewById(R.id.iv_stu_reward_star);
		try {
			GifDrawable starGifDrawable = new GifDrawable(dialog.getContext().getResources(), R.drawable.stu_reward_star);
			starGif.setImageDrawable(starGifDrawable);
		} catch (Throwable ex) {
			starGif.setImageResource(R.drawable.stu_reward_star);
		}
		countText = contentView.findViewById(R.id.tv_flower_count);
		rewardBg = contentView.findViewById(R.id.reward_bg);
		rewardDesText = contentView.findViewById(R.id.tv_reward_des);
		titleText = contentView.findViewById(R.id.reward_title);
		flowerIcon = contentView.findViewById(R.id.iv_flower_count);
		timeText = contentView.findViewById(R.id.tv_reward_time);
		detailButton = contentView.findViewById(R.id.tv_to_detail);

		closeButton.setOnClickListener(this);
		detailButton.setOnClickListener(this);
		dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Reachable only in push mode, because the detail button is GONE in local mode and when
	 * rewardData.url is empty.
	 */
	private void openDetail() {
		if (!TextUtils.isEmpty(rewardData.url)) {
			jumped = true;
			PluginRely.startActivityOrFragment(APP.getCurrActivity(),
					PluginRely.appendURLParam(PluginRely.URL_BASE_PHP + rewardData.url), null);
		}

		// The dialog closes even without a URL; jumped is set first so the dismiss override sees
		// it and delays removal.
		dialog.dismiss();
	}

	@Override
	public int getPriority() {
		return 100;
	}

	@Override
	public boolean canShow() {
		// Local presets skip the login, recipient and activity checks.
		if (hasLocalData) {
			return true;
		}

		if (!PluginRely.isLoginSuccess() || rewardData == null || TextUtils.isEmpty(rewardData.receiveUsr)) {
			return false;
		}
		Activity activity = APP.getCurrActivity();

		if (!rewardData.receiveUsr.equals(Account.getInstance().getUserKey())) {
			return false;
		}

		return activity != null && activity instanceof ActivityBase
				&& !((ActivityBase) activity).getCoverFragmentManager().hasSurfaceView();
	}

	@SuppressLint("DefaultLocale")
	public void setData(PushStuRewardData data) {
		if (data == null) {
			return;
		}
		this.rewardData = data;
		// Clearing the flag lets pushed data replace earlier local presets; a null argument leaves
		// both modes unchanged.
		hasLocalData = false;
	}

	public void setLocalData(String title, String medalImageUrl, String count, String description) {
		// rewardData is cleared because showDialog checks it before hasLocalData, and leftover
		// push data would otherwise win.
		this.rewardData = null;
		hasLocalData = true;
		localTitle = title;
		localMedalUrl = medalImageUrl;
		localCount = count;
		localDesc = description;
	}

	public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
		this.onShowListener = onShowListener;
	}

	@Override
	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	@Override
	public void onClick(View v) {
		// Returns only after an actual dismiss; otherwise control falls through to the detail
		// check, which does not match the close button.
		if (v == closeButton) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				return;
			}
		}
		if (v == detailButton) {
			openDetail();
		}
	}

	@Override
	public boolean showDialog() {
		Activity activity = APP.getCurrActivity();
		if (activity == null) {
			return false;
		}
		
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
				// The removal delay is 650 ms after a detail jump and 0 ms otherwise.
				super.dismiss();
				// 跳转详情后延迟移除
				DialogManager.getInstance().remove(StuRewardDialog.this, jumped ? 650 : 0);
			}

			@Override
			public void onAttachedToWindow() {
				super.onAttachedToWindow();
				if (rotateAnimator == null) {
					// With a single value the animator runs from the view's current rotation to
					// 360 degrees, for example 0 to 360 over 5000 ms, which is 72 degrees a
					// second.
					rotateAnimator = ObjectAnimator.ofFloat(rewardBg, "rotation", 360f);
					rotateAnimator.setInterpolator(new LinearInterpolator());
				}
				// Rebinding the target matters because initView looks up a new rewardBg each time
				// showDialog runs.
				rotateAnimator.setTarget(rewardBg);
				rotateAnimator.setDuration(5000);
				rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
				rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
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

		dialog.setOnShowListener(onShowListener);
		initView();

		// Push data takes precedence. timeText is set twice, and the second text with the label
		// prefix is the one that stays. The detail button's visibility is finally decided by
		// whether a URL is present.
		if (rewardData != null) {
			flowerIcon.setVisibility(View.VISIBLE);
			countText.setText(rewardData.count);
			detailButton.setVisibility(View.VISIBLE);
			timeText.setText(TimeUtils.getDateStr(rewardData.time));
			timeText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(rewardData.medalImage)) {
				Util.setCover(medalImage, rewardData.medalImage);
			}
			timeText.setText("奖励时间：" + TimeUtils.getDateStr(rewardData.time));
			rewardDesText.setText(rewardData.medalName);
			titleText.setText(rewardData.title);
			if(!TextUtils.isEmpty(rewardData.url)){
				detailButton.setVisibility(View.VISIBLE);
			}else{
				detailButton.setVisibility(View.GONE);
			}
		} else if (hasLocalData) {
			flowerIcon.setVisibility(View.GONE);
			countText.setText(localCount);
			detailButton.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(localMedalUrl)) {
				Util.setCover(medalImage, localMedalUrl);
			}
			rewardDesText.setText(localDesc);
			titleText.setText(localTitle);
		}

		dialog.show();
		// Returns true whenever an activity was found, whatever data was set.
		return true;
	}
}

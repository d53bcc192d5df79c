/*
 * Base for slide-in windows. A subclass builds its views in initView, which every constructor
 * calls, and supplies the show and dismiss animations. show() and dismiss() play those animations
 * when showAnimation is set. The two shared listeners report each phase as a number to both
 * optional callbacks: 1 and 2 for show start and end, 3 and 4 for dismiss start and end. The
 * status listener gets onShow on every show(), but gets onDismiss only when dismiss() runs without
 * animation.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;

import app.core.DialogListener;
import app.core.ICloseIconClickListener;
import app.core.WindowAnimationCallback;

public abstract class AbsCommonWindow extends NightShadowRelativeLayout
{
	/**
	 * Read at each show() and dismiss(); false skips the animations and with them every numbered
	 * state callback.
	 */
	public boolean showAnimation = true;
	public app.core.AnimationListener animationListener;
	public ICloseIconClickListener clickCloseIconListener;
	public DialogListener statusListener;
	public WindowAnimationCallback bkshAnimationListener;
	//显示动画播放监听器
	public AnimationListener showAnimationListener = new AnimationListener()
	{

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (animationListener != null)
				animationListener.onAnimation(2);
			if (bkshAnimationListener != null)
				bkshAnimationListener.onStateChanged(2);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			if (animationListener != null)
				animationListener.onAnimation(1);
			if (bkshAnimationListener != null)
				bkshAnimationListener.onStateChanged(1);
		}
	};
	//消失动画播放监听器
	public AnimationListener dismissAnimationListener = new AnimationListener()
	{

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (animationListener != null)
				animationListener.onAnimation(4);
			if (bkshAnimationListener != null)
				bkshAnimationListener.onStateChanged(4);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			if (animationListener != null)
				animationListener.onAnimation(3);
			if (bkshAnimationListener != null)
				bkshAnimationListener.onStateChanged(3);
		}
	};

	public AbsCommonWindow(Context context)
	{
		super(context);
		// initView runs inside this superclass constructor, before a subclass's own field
		// initializers, so a subclass field given an initializer would overwrite what initView
		// stored in it.
		initView(context);
	}

	public AbsCommonWindow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public AbsCommonWindow(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * 初始化基础view
	 * 
	 * @param context
	 */
	public abstract void initView(Context context);

	/**
	 * 创建显示动画
	 * 
	 * @return
	 */
	public abstract Animation createShowAnimation();

	/**
	 * 创建消失动画
	 * 
	 * @return
	 */
	public abstract Animation createDismissAnimation();

	/**
	 * 播放显示动画
	 */
	private void playShowAnimation()
	{
		// A new animation is built on each call, so a subclass can make it depend on current state
		// such as a size value.
		Animation showAnimation = createShowAnimation();
		showAnimation.setAnimationListener(showAnimationListener);
		startAnimation(showAnimation);
	}

	/**
	 * 播放消失动画
	 */
	private void playDismissAnimation()
	{
		Animation dismissAnimation = createDismissAnimation();
		dismissAnimation.setAnimationListener(dismissAnimationListener);
		startAnimation(dismissAnimation);
	}

	/**
	 * 关闭弹窗
	 */
	public void dismiss()
	{
		// With animation on, the end of dismissal is reported only through the animation callbacks
		// as state 4; onDismiss is reached only on the non-animated path.
		if (showAnimation)
			playDismissAnimation();
		else if (statusListener != null)
			statusListener.onDismiss();
	}


	public boolean isShowAnimation()
	{
		return showAnimation;
	}

	/**
	 * 显示弹窗
	 */
	public void show()
	{
		if (showAnimation)
			playShowAnimation();

		// onShow fires right after the show animation starts, not when it ends, and also when
		// animation is off.
		if (statusListener != null)
			statusListener.onShow();
	}


	/**
	 * 设置动画状态监听器
	 * 
	 * @param listener
	 */
	public void setAnimationListener(app.core.AnimationListener listener)
	{
		this.animationListener = listener;
	}

	public void setBkshAnimationListener(WindowAnimationCallback listener)
	{
		this.bkshAnimationListener = listener;
	}

	/**
	 * 设置是否显示动画
	 * 
	 * @param isShow
	 */
	public void setShowAnimation(boolean isShow)
	{
		this.showAnimation = isShow;
	}

	/**
	 * 设置弹窗状态监听器
	 * 
	 * @param listener
	 */
	public void setStatusListener(DialogListener listener)
	{
		this.statusListener = listener;
	}

}

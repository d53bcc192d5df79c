/*
 * Dims its children in night mode by drawing a black overlay, up to 60% alpha, over them after
 * they are drawn. When idle, the overlay is fully on or off according to ConfigMgr's mEnableNight
 * flag. startNightShadowAnimation fades it over 200 ms through shadowAlpha, and animating stays
 * true until the newest animator ends. setSwitch turns the overlay off entirely, and
 * setInvalidateBlocked suspends child redraw requests.
 */
package com.torbedor.iReader.View.box;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.torbedor.iReader.read.Config.ConfigMgr;

import callback.BooleanListener;
import app.core.NightShadowHost;

public class NightShadowFrameLayout extends FrameLayout implements
		BooleanListener,NightShadowHost {
	
	private Paint shadowPaint;
	/**
	 * targetNightMode sets the fade direction read by the update listener; while animating is
	 * true, shadowAlpha is used instead of the config flag.
	 */
	private boolean targetNightMode=true, animating=false;
	private boolean switchEnabled;
	private float shadowAlpha;
	/**
	 * Incremented for each animation; each animator remembers its own value to tell whether it is
	 * still the newest.
	 */
	private int animationCount;
	private boolean invalidateBlocked=false;
	private ValueAnimator shadowAnimator;

	public NightShadowFrameLayout(Context context) {
		super(context);
		initShadow();
	}

	public NightShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initShadow();
	}

	public NightShadowFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initShadow();
	}
	
	private void initShadow(){
		switchEnabled = true;
		shadowPaint = new Paint();
		shadowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(Color.argb(Math.round(0.6f * 255), 0, 0, 0));
		shadowAlpha = 1;
		targetNightMode = true;
		animating = false;
		
	}
	
	public void setSwitch(boolean isSwitch){
		switchEnabled = isSwitch;
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// && binds tighter than ||, so this means: stop if switched off, or if idle with night
		// off.
		if(!switchEnabled || !animating && !ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
			return;
		}
		float targetAlpha = animating?shadowAlpha:(
				ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 1.0f : 0.0f);
		// Example: alpha 0.5 gives round(0.5 × 255 × 0.6) = round(76.5) = 77.
		shadowPaint.setColor(Color.argb(Math.round(targetAlpha * 255 * 0.6f), 0,
				0, 0));
		//绘制阴影
		canvas.drawRect(0, 0, getWidth(), getHeight(),shadowPaint);
	}
	
	/**
	 * explain Child invalidations are not propagated while blocked
	 */
	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		if (invalidateBlocked) {
			return null;
		}
		return super.invalidateChildInParent(location, dirty);
	}

	public void enableNightShadow(boolean nightMode) {
		startNightShadowAnimation(nightMode);
	}

	@Override
	public void startNightShadowAnimation(final boolean nightMode) {
		// The counter marks the newest animation so only it clears animating. The previous
		// animator is cancelled, so only the newest one writes shadowAlpha.
		animationCount++;
		final int animationId = animationCount;
		animating = true;
		targetNightMode = nightMode;
		clearAnimation();
		if (shadowAnimator != null) {
			// Cancelling a running animator still calls its onAnimationEnd, but its id no longer
			// matches animationCount, so animating stays true for the new fade.
			shadowAnimator.cancel();
		}
		ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
		shadowAnimator = anim;
		anim.setDuration(200);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// only the most recent animation ends the animating state
				if (animationId == animationCount) {
					animating = false;
				}
			}
		});
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// true fades the overlay in from 0 to 1; false fades it out from 1 to 0.
				if (targetNightMode) {
					shadowAlpha = (Float) animation.getAnimatedValue();
				} else {
					shadowAlpha = 1 - (Float) animation.getAnimatedValue();
				}
				postInvalidate();
			}
		});
		anim.start();
	}

	/**
	 * explain while blocked, child invalidations are ignored; unblocking schedules a redraw
	 */
	@Override
	public void setInvalidateBlocked(boolean block) {
		invalidateBlocked=block;
		// Child redraw requests made while blocked were dropped, so the first child and this
		// layout are invalidated on the next animation frame.
		if (!block) {
			if(this.getChildCount()>0)  
                ViewCompat.postInvalidateOnAnimation(this.getChildAt(0));  
			ViewCompat.postInvalidateOnAnimation(this);  
		}
	}
}

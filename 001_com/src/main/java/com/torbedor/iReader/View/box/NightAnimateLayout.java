/*
 * Builds a small day/night badge: a 40dp inner layout, centred horizontally, holding a filled
 * circle, a moon with a star at its top-right corner, and a sun with a cloud at two of its
 * corners. initViews picks the starting icons and circle colour from ConfigMgr's mEnableNight
 * flag. showWithAnimation and hideWithAnimation slide and fade the whole badge in or out.
 * applyNightMode makes every icon visible and then runs a 300 ms progress value that moves and
 * fades the icons against each other while blending the circle colour.
 */
package com.torbedor.iReader.View.box;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class NightAnimateLayout extends RelativeLayout {
	/**
	 * ARGB circle colours: nightColor is used when mEnableNight is off, dayColor when it is on,
	 * and applyNightMode blends between the two through Util.getColor.
	 */
	private int nightColor = 0xff3c4b65;
	private int dayColor = 0xff404373;

	/**
	 * Written by applyNightMode: at 0 the moon and star are opaque and the sun and clouds
	 * transparent, and at 1 the reverse.
	 */
	private float progress;

	private ImageView moon;
	private ImageView sun;
	private ImageView star;
	private ImageView leftCloud;
	private ImageView rightCloud;

	private CircleView circleView;

	public NightAnimateLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public NightAnimateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public NightAnimateLayout(Context context) {
		super(context);
		initViews();
	}

	/**
	 * Ids 1 and 2 are set by hand below so the ALIGN_* rules can refer to the moon and sun; they
	 * only need to be distinct within viewLayout.
	 */
	@SuppressLint("ResourceType")
	private void initViews() {
		setClipToPadding(false);
		setBackgroundResource(R.drawable.night_anim_shadow);
		// The circle is added to this inner square first, so it is drawn beneath every icon as the
		// badge background.
		RelativeLayout viewLayout = new RelativeLayout(getContext());
		viewLayout.setClipToPadding(false);
		LayoutParams lp = new LayoutParams(
				Util.dipToPixel2(getContext(), 40),
				Util.dipToPixel2(getContext(), 40));
		lp.addRule(CENTER_HORIZONTAL);
		addView(viewLayout, lp);

		circleView = new CircleView(getContext());
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		viewLayout.addView(circleView, lp);
		moon = new ImageView(getContext());
		moon.setId(1);
		moon.setImageResource(R.drawable.night_anim_moon);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		viewLayout.addView(moon, lp);

		star = new ImageView(getContext());
		star.setImageResource(R.drawable.night_anim_star);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_RIGHT, moon.getId());
		lp.addRule(ALIGN_TOP, moon.getId());
		// Negative margins push the star 3dp above and 5dp to the right of the moon's top-right
		// corner.
		lp.topMargin = -Util.dipToPixel2(getContext(), 3);
		lp.rightMargin = -Util.dipToPixel2(getContext(), 5);
		viewLayout.addView(star, lp);
		sun = new ImageView(getContext());
		sun.setId(2);
		sun.setImageResource(R.drawable.night_anim_sun);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		viewLayout.addView(sun, lp);
		leftCloud = new ImageView(getContext());
		leftCloud.setImageResource(R.drawable.night_anim_left_cloud);
		lp = new LayoutParams(Util.dipToPixel2(getContext(), 8),
				Util.dipToPixel2(getContext(), 5));
		lp.addRule(ALIGN_LEFT, sun.getId());
		lp.addRule(ALIGN_TOP, sun.getId());
		lp.leftMargin = -Util.dipToPixel2(getContext(), 2);
		viewLayout.addView(leftCloud, lp);
		rightCloud = new ImageView(getContext());
		rightCloud.setImageResource(R.drawable.night_anim_right_cloud);
		lp = new LayoutParams(Util.dipToPixel2(getContext(), 14),
				Util.dipToPixel2(getContext(), 9));
		lp.addRule(ALIGN_RIGHT, sun.getId());
		lp.addRule(ALIGN_BOTTOM, sun.getId());
		lp.rightMargin = -Util.dipToPixel2(getContext(), 6);
		viewLayout.addView(rightCloud, lp);
		
		// Only the icon set for the current mode starts visible; the other set stays laid out but
		// INVISIBLE, so applyNightMode can fade it in without a relayout.
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			circleView.setColor(dayColor);
			moon.setVisibility(View.INVISIBLE);
			star.setVisibility(View.INVISIBLE);
		} else {
			circleView.setColor(nightColor);
			sun.setVisibility(View.INVISIBLE);
			leftCloud.setVisibility(View.INVISIBLE);
			rightCloud.setVisibility(View.INVISIBLE);
		}
	}

	// animation
	public Animation showWithAnimation() {
		// Passing true makes every child animation share the set's OvershootInterpolator, so the
		// slide goes slightly past its resting place before settling.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new OvershootInterpolator(1.3f));
		animationSet.setDuration(300);

		Animation alphaAnim = new AlphaAnimation(0, 1);
		animationSet.addAnimation(alphaAnim);

		// Y goes from three times the badge's own height below its place up to 0, while X stays
		// put.
		Animation trandlateAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, 3, Animation.RELATIVE_TO_SELF, 0);

		animationSet.addAnimation(trandlateAnim);
		startAnimation(animationSet);
		return animationSet;
	}

	public Animation hideWithAnimation() {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(300);
		Animation alphaAnim = new AlphaAnimation(1, 0);
		animationSet.addAnimation(alphaAnim);
		Animation trandlateAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1);
		animationSet.addAnimation(trandlateAnim);
		// Fill-after keeps the end state of the hide (fully transparent and one parent height
		// lower), because the view's visibility is never changed here.
		animationSet.setFillAfter(true);
		startAnimation(animationSet);
		return animationSet;
	}

	// night animation
	public void applyNightMode(final boolean night) {
		// Drops any show or hide view animation still applied, including a filled-after hide, so
		// the badge is shown untransformed while the icons animate.
		clearAnimation();
		
		// Both icon sets must be visible during the blend, because alpha alone decides which set
		// shows.
		moon.setVisibility(View.VISIBLE);
		star.setVisibility(View.VISIBLE);
		sun.setVisibility(View.VISIBLE);
		leftCloud.setVisibility(View.VISIBLE);
		rightCloud.setVisibility(View.VISIBLE);

		ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
		anim.setDuration(300);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// A single update routine serves both directions: night runs progress 0→1,
				// otherwise 1→0.
				if (night) {
					progress = (Float) animation.getAnimatedValue();
				} else {
					progress = 1 - (Float) animation.getAnimatedValue();
				}
				// Example at progress 0.5: the star rises one star height at alpha 0.5, the moon
				// moves one width left at alpha 0, and the sun is one width right at alpha 1, so
				// the moon is gone and the sun fully shown by halfway.
				star.setTranslationY(-star.getHeight() * 2  * progress);
				star.setAlpha(1 - progress);
				moon.setTranslationX(-moon.getWidth() * 2 * progress);
				moon.setAlpha(1 - 2 * progress);
				sun.setTranslationX(sun.getWidth() * 2 * (1 - progress));
				sun.setAlpha(2 * progress);
				leftCloud.setTranslationX(-leftCloud.getWidth() * 2
						* (1 - progress));
				leftCloud.setAlpha(progress);

				// The right cloud starts 1.5 of its widths to the right; the left cloud starts two
				// widths to the left.
				rightCloud.setTranslationX(rightCloud.getWidth()
						* (1 - progress) * 3 / 2);
				rightCloud.setAlpha(progress);
				circleView.setColor(Util.getColor(progress, nightColor, dayColor));
			}
		});
		anim.start();
	}
	
	/**
	 * Non-static inner view that paints a single filled, anti-aliased disc in the colour given to
	 * setColor.
	 */
	public class CircleView extends View {
		private Paint paint;

		public CircleView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initPaint();
		}

		public CircleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initPaint();
		}

		public CircleView(Context context) {
			super(context);
			initPaint();
		}

		private void initPaint() {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);

		}

		@Override
		public void onDraw(Canvas canvas) {
			// The centre is half the width and half the height, and the radius is half the width:
			// in a 120 px square the disc is centred at (60, 60) with radius 60.
			canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, getWidth() >> 1, paint);
		}

		public void setColor(int color) {
			paint.setColor(color);
			// postInvalidate lets setColor be called from a non-UI thread, such as the animator
			// callback.
			postInvalidate();
		}

	}

}

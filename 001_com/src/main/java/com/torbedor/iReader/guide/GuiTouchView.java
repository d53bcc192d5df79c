/*
 * Draws a touch hint: an optional dark box with an upward arrow behind the text, and a red dot at
 * a left, center or right anchor with up to three translucent rings. Nothing is drawn until showAt
 * sets the anchor and starts a TouchAnimation that repeats endlessly at one second per pass. Each
 * frame stores the interpolated time in mIndexAnim and invalidates, and onDraw turns that value
 * into ring radii.
 */
package com.torbedor.iReader.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

/**
 * 手势曝光引导图标
 * 
 */
public class GuiTouchView extends TextView {

	public static final int POSITION_LEFT = 0;
	public static final int POSITION_CENTER = 1;
	public static final int POSITION_RIGHT = 2;

	public class TouchAnimation extends Animation {

		private TouchAnimation() {
		}

		@Override
		public void applyTransformation(float interpolatedTime,
				Transformation transformation) {

			setIndexAnim(GuiTouchView.this, interpolatedTime);
			invalidate();
		}

		@Override
		public void initialize(int w, int h, int parentWidth, int parentHeight) {
			super.initialize(w, h, parentWidth, parentHeight);

			setRepeatMode(RESTART);
			setRepeatCount(-1);
		}

	}

	private Context mContext;
	private float mIndexAnim = 0;
	private TouchAnimation mAnimation;
	private Paint mPaint;
	private Path mPath;
	private boolean mIsShowRect = true;

	/**
	 * Stays -1 until showAt is called. While it holds -1, onDraw returns before drawing anything,
	 * including the text.
	 */
	private int mPosition = -1;// 0为left,1为center,2为right
	/**
	 * Extra x shift added to the left and right anchors; the center anchor ignores it.
	 */
	private int mOffset;

	public GuiTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GuiTouchView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mAnimation = new TouchAnimation();
		// This is the TextView's own text paint, so the alpha, color and anti-aliasing set in
		// onDraw go to the same Paint object the text uses.
		mPaint = getPaint();
		mPath = new Path();
	}

	public static float setIndexAnim(GuiTouchView slipView, float value) {
		slipView.mIndexAnim = value;
		return value;
	}

	public void showAt(int model, int offset) {
		mOffset = offset;
		mPosition = model;
		mAnimation.setDuration(1000);
		startAnimation(mAnimation);
	}

	/**
	 * Applies the display density, adds 1 and truncates. Example: 27 dip at density 1.5 gives 40.5
	 * + 1 = 41.5, so 41 pixels.
	 */
	public final int dipToPx(Context context, int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics()) + 1.0f);
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		RectF rectF;
		int tranDistance = 0;

		if (mPosition == -1) {
			return;
		}

		mPath.reset();
		mPaint.setAntiAlias(true);
		mPaint.setARGB(200, 0, 0, 0);

		// Half the width is the fallback, so an unknown position other than -1 also anchors at the
		// center.
		tranDistance = getWidth() / 2;

		switch (mPosition) {
		case POSITION_LEFT:
			tranDistance = dipToPx(mContext, 27) + mOffset;
			break;
		case POSITION_CENTER:
			tranDistance = getWidth() / 2;
			break;
		case POSITION_RIGHT:
			tranDistance = getWidth() - dipToPx(mContext, 27) + mOffset;
			break;
		default:
			break;
		}

		if (mIsShowRect) {
			// The arrow tip sits 20 dip above the top padding, and its 20-dip base sits 10 dip
			// above it, where the box begins.
			mPath.moveTo(tranDistance, getPaddingTop()
					- dipToPx(mContext, 20));
			mPath.lineTo(tranDistance - dipToPx(mContext, 10),
					getPaddingTop() - dipToPx(mContext, 10));
			mPath.lineTo(tranDistance + dipToPx(mContext, 10),
					getPaddingTop() - dipToPx(mContext, 10));
			mPath.close();

			canvas.drawPath(mPath, mPaint);

			Paint.FontMetricsInt fontMetricsInt = mPaint.getFontMetricsInt();
			// The box spans the full width, from the arrow base down to the top padding plus the
			// font line height plus 13 dip.
			int fontHeight = dipToPx(mContext, 13) + fontMetricsInt.bottom
					- fontMetricsInt.top;
			rectF = new RectF(0, getPaddingTop() - dipToPx(mContext, 10),
					getWidth(), getPaddingTop() + fontHeight);

			canvas.drawRoundRect(rectF, 20, 20, mPaint);
		}
		// Text is drawn after the box so it shows on top of it, and before the rings so the dot
		// covers it.
		super.onDraw(canvas);

		// Each ring reuses and further clamps scanFracton. Example: progress 0.6 gives radii of
		// 12+60/5 = 24, 12+50/5 = 22 and 12+25/5 = 17 dip, under the solid 12-dip dot at y 27 dip.
		float scanFracton = mIndexAnim * 100;

		if (mIndexAnim > 0.5) {
			if (scanFracton > 75) {
				scanFracton = 75;
			}
			mPaint.setARGB(76, 232, 85, 77);
			canvas.drawCircle(tranDistance, dipToPx(mContext, 27),
					dipToPx(mContext, 12 + (int) scanFracton / 5), mPaint);

		}

		if (mIndexAnim > 0.25) {
			if (scanFracton > 50) {
				scanFracton = 50;
			}
			mPaint.setARGB(76, 232, 85, 77);
			canvas.drawCircle(tranDistance, dipToPx(mContext, 27),
					dipToPx(mContext, 12 + (int) scanFracton / 5), mPaint);
		}

		if (mIndexAnim > 0) {
			if (scanFracton > 25) {
				scanFracton = 25;
			}
			mPaint.setARGB(127, 232, 85, 77);
			canvas.drawCircle(tranDistance, dipToPx(mContext, 27),
					dipToPx(mContext, 12 + (int) scanFracton / 5), mPaint);
		}
		// 画固定点
		mPaint.setARGB(255, 232, 85, 77);
		canvas.drawCircle(tranDistance, dipToPx(mContext, 27),
				dipToPx(mContext, 12), mPaint);

	}

	/**
	 * Only the box and arrow depend on this flag; the text and the dot are drawn either way.
	 */
	public void setIsShowRect(boolean isShow) {
		mIsShowRect = isShow;
	}
}

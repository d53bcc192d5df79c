/*
 * Draws the folder-creation guide over a bookshelf. The whole view is dimmed except a cutout over
 * one book cover. A dark bubble with a white outline points up from below the cover, holding a
 * three-part colored hint and a folder icon, and a red pulsing dot sits at the cover's center x at
 * height mPaddingTop. setBookLeft must precede setDrawText, and both setDrawText and setPaddingTop
 * must precede onSizeChanged, which builds the bubble rectangles. setImageDrawable supplies the
 * icon, and startPulse runs an endless one-second FolderAnimation whose progress drives the ring
 * radii.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 创建文件夹导引
 * 
 */
public class GuideViewFolder extends ImageView {

	public class FolderAnimation extends Animation {

		private FolderAnimation() {
		}

		@Override
		public void applyTransformation(float interpolatedTime,
				Transformation transformation) {
			setIndexAnim(GuideViewFolder.this, interpolatedTime);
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
	private FolderAnimation mAnimation;
	private Paint mPaint;
	private Paint mPaint1;
	private Paint mPaint2;
	private int mBookLeft;
	private int mBookTop;
	private Drawable mIcon;
	private int mIconWidth;
	private int mIconHeight;
	private int mIconX;
	private int mIconY;
	private Path mPath;
	private int mHalfRectWidth;
	private RectF mRectF;
	private RectF mRectF1;
	private int mBubblePadding;
	private float mBubbleWidth;
	private int mBubbleLeft;
	private int mBubbleTop;
	private int mPaddingTop;
	private String mText;
	private int mTextX;
	private int mTextY;
	private int mTextHeight;
	private int mLineWidth;

	private Paint mTextPaint;
	private int mTexAscent;
	private float mShortTextWidth;
	private float mLongTextWidth;
	private Rect mRect;

	public GuideViewFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GuideViewFolder(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Half the base width of the bubble tip, and also its height.
		mHalfRectWidth = Util.dipToPixel2(getContext(), 10);
		// Outline stroke width, and also the half-height of the strip cut from the outline where
		// the tip joins the bubble.
		mLineWidth = Util.dipToPixel2(getContext(), 1);

		mContext = context;
		mAnimation = new FolderAnimation();
		mPaint = new Paint();
		mPath = new Path();
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(APP.getResources().getDimension(
				R.dimen.guide_view_text_size));

		mPaint1 = new Paint();
		mPaint1.setAntiAlias(true);
		mPaint1.setColor(Color.WHITE);
		mPaint1.setStyle(Paint.Style.STROKE);
		mPaint1.setStrokeWidth(mLineWidth);
		mPaint2 = new Paint();
		mPaint2.setARGB(200, 0, 0, 0);

		mIconWidth = Util.dipToPixel2(getContext(), 55);
		mIconHeight = Util.dipToPixel2(getContext(), 87);

		Paint.FontMetricsInt fontMetricsInt = mTextPaint.getFontMetricsInt();
		// Line height, used for the bubble height in onSizeChanged.
		mTextHeight = fontMetricsInt.bottom - fontMetricsInt.top;
		// 可以理解为该属性值表示baseline距离顶部的高度
		mTexAscent = fontMetricsInt.ascent;

		// The width of the first segment, and of the first two together, give the x offsets of the
		// second and third segments in onDraw.
		mShortTextWidth = mTextPaint.measureText("长按");
		mLongTextWidth = mTextPaint.measureText("长按，两本书叠加可");
	}

	public static float setIndexAnim(GuideViewFolder slipView, float value) {
		slipView.mIndexAnim = value;
		return value;
	}

	public void startPulse() {
		mAnimation.setDuration(1000);
		startAnimation(mAnimation);
	}

	/**
	 * Applies the display density, adds 1 and truncates to whole pixels.
	 */
	public final int dipToPx(Context context, int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics()) + 1.0f);
	}

	@Override
	public void onDraw(Canvas canvas) {
		mPath.reset();
		// These are the right and bottom edges of the book cover that stays undimmed.
		int halflVisibleWidth = mBookLeft + BookImageView.COVER_WIDTH;
		int halflVisibleHeight = mBookTop + BookImageView.COVER_HEIGHT;

		// The second restore below undoes this outer save, which also drops the outline clip
		// before the rings are drawn.
		canvas.save();

		// 设置不可绘区域
		canvas.save();
		// The inner save confines this DIFFERENCE clip to the dimming rectangle. mRect exists only
		// after onSizeChanged has run.
		canvas.clipRect(mBookLeft, mBookTop, halflVisibleWidth,
				halflVisibleHeight, Region.Op.DIFFERENCE);
		// 半透明区域
		canvas.drawRect(mRect, mPaint2);

		canvas.restore();

		/** 画小气泡区域 */
		mPaint.setAntiAlias(true);
		mPaint.setARGB(200, 0, 0, 0);

		// 确定气泡尖的位置
		int cloudTipLeft = (BookImageView.COVER_WIDTH >> 1) + mBookLeft;
		// 画气泡尖
		mPath.moveTo(cloudTipLeft, mBubbleTop - mHalfRectWidth);
		mPath.lineTo(cloudTipLeft - mHalfRectWidth, mBubbleTop);
		mPath.lineTo(cloudTipLeft + mHalfRectWidth, mBubbleTop);

		// The open path fills as a triangle. The two white lines below outline only its slanted
		// sides.
		canvas.drawPath(mPath, mPaint);
		mPath.close();

		// 气泡尖描边1
		canvas.drawLine(cloudTipLeft - mHalfRectWidth, mBubbleTop, cloudTipLeft,
				mBubbleTop - mHalfRectWidth, mPaint1);

		// 气泡尖描边2
		canvas.drawLine(cloudTipLeft + mHalfRectWidth, mBubbleTop, cloudTipLeft,
				mBubbleTop - mHalfRectWidth, mPaint1);

		// 画气泡背景
		canvas.drawRoundRect(mRectF, 20, 20, mPaint);

		// 设置不可绘制区域
		canvas.clipRect(cloudTipLeft - mHalfRectWidth, mBubbleTop - mLineWidth,
				cloudTipLeft + mHalfRectWidth, mBubbleTop + mLineWidth,
				Region.Op.DIFFERENCE);

		// The clip set above removes a strip 2*mLineWidth tall across the tip's base, leaving a
		// gap in the outline so the tip reads as part of the bubble.
		canvas.drawRoundRect(mRectF1, 20, 20, mPaint1);

		// 画文字
		mTextPaint.setColor(Color.rgb(232, 85, 77));
		// Three segments share one baseline in red, white and red, each starting where the
		// previous measured text ends.
		canvas.drawText("长按", mTextX, mTextY, mTextPaint);
		mTextPaint.setColor(Color.WHITE);
		canvas.drawText("，两本书叠加可", mTextX
				+ mShortTextWidth, mTextY, mTextPaint);
		mTextPaint.setColor(Color.rgb(232, 85, 77));
		canvas.drawText("创建文件夹", mTextX
				+ mLongTextWidth, mTextY, mTextPaint);

		// 画文件夹图标
		canvas.save();
		// The icon gets fixed 55x87 dip bounds in a translated frame, so its intrinsic size is not
		// used. mIcon must be set before the first draw.
		canvas.translate(mIconX, mIconY);
		mIcon.setBounds(0, 0, mIconWidth, mIconHeight);
		mIcon.draw(canvas);

		canvas.restore();

		canvas.restore();

		// The rings are drawn after both restores, outside the clips.
		int halfWidth = BookImageView.COVER_WIDTH >> 1;

		canvas.save();
		canvas.translate(mBookLeft, mPaddingTop);

		// Example: at progress 0.4 only the second and third tests pass, giving rings of 12+40/5 =
		// 20 and 12+25/5 = 17 dip under the 12-dip dot.
		float scanFracton = mIndexAnim * 100;

		if (mIndexAnim > 0.5) {
			if (scanFracton > 75) {
				scanFracton = 75;
			}
			mPaint.setARGB(76, 232, 85, 77);
			canvas.drawCircle(halfWidth, 0,
					dipToPx(mContext, 12 + (int) scanFracton / 5), mPaint);

		}

		if (mIndexAnim > 0.25) {
			if (scanFracton > 50) {
				scanFracton = 50;
			}
			mPaint.setARGB(76, 232, 85, 77);
			canvas.drawCircle(halfWidth, 0,
					dipToPx(mContext, 12 + (int) scanFracton / 5), mPaint);
		}

		if (mIndexAnim > 0) {
			if (scanFracton > 25) {
				scanFracton = 25;
			}
			mPaint.setARGB(127, 232, 85, 77);
			canvas.drawCircle(halfWidth, 0,
					dipToPx(mContext, 12 + (int) scanFracton / 5), mPaint);
		}
		// 画固定点
		mPaint.setARGB(255, 232, 85, 77);
		canvas.drawCircle(halfWidth, 0, dipToPx(mContext, 12), mPaint);

		canvas.restore();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mRect = new Rect(0, 0, getWidth(), getHeight());

		// Bubble height is twice the padding plus the text line height. mRectF is filled and
		// mRectF1 is stroked, with identical bounds. These are rebuilt only here, so later setter
		// calls do not move the bubble until the size changes.
		mRectF = new RectF(mBubbleLeft, mBubbleTop, mBubbleLeft
				+ mBubbleWidth, mBubbleTop + 2 * mBubblePadding
				+ mTextHeight);
		mRectF1 = new RectF(mBubbleLeft, mBubbleTop, mBubbleLeft
				+ mBubbleWidth, mBubbleTop + 2 * mBubblePadding
				+ mTextHeight);
	}

	public void setBookLeft(int left) {
		mBookLeft = left;
	}

	public void setBookTop(int top) {
		mBookTop = top;
	}

	/**
	 * Bubble width is the measured text plus 40 dip, centered on the cover using mBookLeft.
	 * Example at one pixel per dip: 200-pixel text and a cover center at 150 give width 240 and
	 * left 30, with the text at 45 and the icon at 245.
	 */
	public void setDrawText(String text) {
		mText = text;
		float textWidth = mTextPaint.measureText(text)
				+ Util.dipToPixel2(getContext(), 40);
		mBubbleWidth = textWidth;
		mBubbleLeft = (int) (mBookLeft + BookImageView.COVER_WIDTH / 2 - textWidth / 2);
		mIconX = (int) (mBubbleLeft + textWidth - Util.dipToPixel2(getContext(), 25));
		mTextX = (int) (mBubbleLeft + Util.dipToPixel2(getContext(), 15));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Keeps the drawable for onDraw rather than handing it to ImageView.
		mIcon = drawable;
	}

	public void setPaddingTop(int top) {
		mPaddingTop = top;
		// The icon sits 20 dip below top, and the bubble top is a third of the icon height lower.
		// The baseline is one padding plus the negative ascent's magnitude below the bubble top.
		// Example: top 100, ascent -30 gives icon 120, bubble 149, baseline 189.
		mIconY = top + Util.dipToPixel2(getContext(), 20);
		mBubbleTop = mIconY + mIconHeight / 3;
		mBubblePadding = Util.dipToPixel2(getContext(), 10);

		mTextY = mBubbleTop - mTexAscent + mBubblePadding;
	}
}

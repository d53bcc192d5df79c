/*
 * Draws a dark rounded panel behind its child views, with an optional triangular arrow aimed at
 * the horizontal middle of a two-point span. In night mode it repeats the same shape as a
 * translucent black layer over the children. Callers set the span with setTwoPointF, the left
 * offset with setParamsLeft and the arrow side with setPosition. dispatchDraw paints the shape
 * first and the children afterwards, so the content sits on top.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

public class DictHighlightLinearLayout extends LinearLayout{

	private Context mContext;	
	private int mLeftParam;
	private int mSmallPadding;
	private int mBottomPadding;
	private int mArrowPadding;
	private int mCircularAdius;
	private int mBottomPadding3;
	private Paint mPaint;
	private Path mPath;
	private TwoPointF mTwoPoint;
	
	/**
	 * Any value other than 0, 1 or 2 makes drawHightlight draw nothing and leave the padding
	 * unchanged.
	 */
	private int mPosition = 1;//0为箭头在下方，1为箭头在上方，2为无箭头
	
	public DictHighlightLinearLayout(Context context) {
		super(context);
		init(context);
	}
	
	public DictHighlightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		mContext = context;
		mSmallPadding = Util.dipToPixel(context, 4);
		mBottomPadding = Util.dipToPixel(context, 5);
		mArrowPadding = Util.dipToPixel(context, 10);
		mBottomPadding3 = Util.dipToPixel(context, 15);
		mCircularAdius = Util.dipToPixel(context, 16);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPath = new Path();
		// Clears the will-not-draw flag so the framework treats this layout as drawing its own
		// content.
		setWillNotDraw(false);
	}
	
	private void drawHightlight(Canvas canvas){
		// mTwoPoint is dereferenced here, so setTwoPointF must be called before the first draw.
		float pointerX = mTwoPoint.mPoint1.x + (mTwoPoint.mPoint2.x - mTwoPoint.mPoint1.x) / 2;
		
		// The shift turns the span midpoint into view coordinates. Example with pixel values arrow
		// 10, edge 5 and radius 16: a span of 100..140 with left offset 110 gives 10. Since 10-10
		// is below 5, it becomes 15. Since 15-10 is below 16, the corner check then moves it to
		// 26, keeping the arrow's 20-pixel base off the rounded corners.
		pointerX = pointerX - mLeftParam;
		
		//先把指针指到正中间
		if((pointerX - mArrowPadding) < mBottomPadding){
			pointerX = mArrowPadding + mBottomPadding;
		}else if((pointerX + mArrowPadding) > (getWidth() - mBottomPadding)){
			pointerX = getWidth() - mBottomPadding - mArrowPadding;
		}

		//后再判断是否比圆角小，圆角范围内不能设箭头，如果在范围内就指数圆角的两边是多少，但是不能小于指针宽度
		if ((pointerX - mArrowPadding) < mCircularAdius) {
			pointerX = mCircularAdius + mArrowPadding;
		}
		if ((getWidth() - pointerX - mArrowPadding) < mCircularAdius) {
			pointerX = getWidth() - mCircularAdius - mArrowPadding;
		}
		
		switch (mPosition) {
		case 0:
			//箭头在底部，指向下方的高亮，再画圆角矩形
			setPadding(0, 0, 0, mBottomPadding3);
			// The bottom padding set just above, 15 dip, is larger than the 10-dip arrow strip, so
			// children stay clear of the arrow.
			mPath.reset();
			mPath.moveTo(pointerX, getHeight());
			mPath.lineTo(pointerX - mArrowPadding, getHeight() - mArrowPadding);
			mPath.lineTo(pointerX + mArrowPadding, getHeight() - mArrowPadding);
			mPath.close();
			canvas.drawPath(mPath, mPaint);
			
			// The panel stops mArrowPadding short of the bottom edge, leaving that strip for the
			// triangle drawn before it.
			RectF rectF0 = new RectF(0, 0, getWidth(), getHeight() - mArrowPadding);
			canvas.drawRoundRect(rectF0, mCircularAdius, mCircularAdius, mPaint);
			
			break;
		case 1:
			//箭头在高亮的下方，画上一个三角
			setPadding(0, mArrowPadding, 0, mBottomPadding);
			
			// The tip is at y 0 and the base at y mArrowPadding, which is where the panel below
			// begins.
			mPath.reset();
			mPath.moveTo(pointerX, 0);
			mPath.lineTo(pointerX - mArrowPadding, mArrowPadding);
			mPath.lineTo(pointerX + mArrowPadding, mArrowPadding);
			mPath.close();
			canvas.drawPath(mPath, mPaint);
			
			RectF rectF1 = new RectF(0, mArrowPadding, getWidth(), getHeight());
			canvas.drawRoundRect(rectF1, mCircularAdius , mCircularAdius, mPaint);
			break;
		case 2:
			//不画箭头，只画圆角矩形
			setPadding(0, 0, 0, mBottomPadding);
			// Without an arrow, the panel still ends mArrowPadding above the bottom edge, as in
			// case 0.
			RectF rectF2 = new RectF(0, 0, getWidth(), getHeight() - mArrowPadding);
			canvas.drawRoundRect(rectF2, mCircularAdius, mCircularAdius, mPaint);
			break;

		default:
			break;
		}
		
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// The color is reset on every frame because the night pass below changes the same paint.
		mPaint.setColor(0xff222222);
		drawHightlight(canvas);
		super.dispatchDraw(canvas);
		if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
			// Night mode draws the shape again after the children, in black at alpha 153 of 255,
			// dimming the panel and its content together.
			mPaint.setColor(Color.argb(Math.round(153 * 1.0f), 0, 0, 0));
			drawHightlight(canvas);
		}
	}
	
	/**
	 * None of these setters invalidates the view; changes show at the next draw.
	 */
	public void setParamsLeft(int left){
		mLeftParam = left;
	}
	
	public void setPosition(int position){
		mPosition = position;
	}
	
	public void setTwoPointF(TwoPointF twoPoint){
		mTwoPoint = twoPoint;
	}

}

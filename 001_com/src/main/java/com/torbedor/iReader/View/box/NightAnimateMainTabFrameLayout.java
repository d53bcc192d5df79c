/*
 * Lays out a main screen made of content children, a row of bottom tabs, and any extra overlay
 * children, with the split made by child index. Children added before the first tab registered
 * through addTab are content sized to the full width and to the height minus the tab bar. The
 * contiguous run of tabs shares the width minus 40dp and sits along the bottom edge, starting 20dp
 * in. Later children get FrameLayout-style gravity placement. Drawing puts the bar background and
 * divider under the children, a themed layer drawable just above the bar right after the last tab,
 * and a status-bar cover strip on top. onThemeChanged reloads those resources, and
 * setInvalidateBlocked suspends child redraw requests.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import callback.BooleanListener;
import app.core.StatusBarHelper;

public class NightAnimateMainTabFrameLayout extends FrameLayout implements
		OnThemeChangedListener,BooleanListener {

	/**
	 * Paints the 1px divider along the top of the tab bar in black at alpha 0x20.
	 */
	private Paint bottomLinePaint;
	private Paint shadowPaint;
	/**
	 * Tab-bar height in px, shared by measuring, layout, touch interception and drawing;
	 * onThemeChanged does not reload it.
	 */
	private int bottomTabHeight;
	// bookshelf bottom
	private Drawable bottomLayerDrawable;
	private Drawable bottomBackground;
	//theme可以改变阴影底部高度
	private int shadowUpHeight;
	/**
	 * Tabs in the order they were added; null until the first addTab, so whenever it is non-null
	 * it is also non-empty.
	 */
	private ArrayList<View> tabViews;
	/**
	 * Width in px of the edge strips of the tab bar where touches are intercepted.
	 */
	private int sidePadding;

	// 状态栏高度
	private int statusBarHeight;
	// 设置状态栏颜色
	private Paint statusBarPaint;

	private boolean invalidateBlocked=false;

	private OnCompleteDrawListener onCompleteDrawListener;

	public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public NightAnimateMainTabFrameLayout(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		bottomLinePaint = new Paint();
		bottomLinePaint.setStrokeWidth(1);
		bottomLinePaint.setColor(0x20000000);
		shadowPaint = new Paint();
		// 60% black: round(0.6 × 255) = 153 alpha.
		shadowPaint.setColor(Color.argb(Math.round(0.6f * 255),0,0,0));
		bottomTabHeight = ThemeManager.getInstance().getDimensionPixelSize(
				R.dimen.bookshelf_bottom_tab_height);
		bottomBackground = ThemeManager.getInstance().getDrawable(
				R.drawable.bottombar_bg);
		bottomLayerDrawable = ThemeManager.getInstance().getDrawable(
				R.drawable.local_book_bottom_layer);
		shadowUpHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
		sidePadding = Util.dipToPixel(getResources(), 10);
		statusBarPaint = new Paint();
		statusBarPaint.setColor(StatusBarHelper.getStatusBarCoverColor());
		// statusBarHeight stays 0 unless the context is an ActivityBase with a transparent status
		// bar; at 0 the cover rect drawn in dispatchDraw is empty.
		if (getContext() instanceof ActivityBase)
			statusBarHeight = ((ActivityBase) getContext())
					.isTransparentStatusBarAble() ? Util.getStatusBarHeight() : 0;
	}

	/**
	 * explain Child invalidations are not propagated while blocked
	 */
	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		// Requests dropped here are made up for by the redraw that setInvalidateBlocked(false)
		// posts.
		if (invalidateBlocked) {
			return null;
		}
		return super.invalidateChildInParent(location, dirty);
	}

	public View getTab(int index) {
		// Returns null for an index at or past the end; a negative index still reaches
		// ArrayList.get and throws.
		if(tabViews==null||index>=tabViews.size())
			return null;
		return tabViews.get(index);
	}

	public ArrayList<View> getTabView() {
		return tabViews;
	}

	public int getTabCount() {
		return tabViews == null ? 0 : tabViews.size();
	}

	/**
	 * Layout relies on tabs forming one contiguous run of child indexes, so no other child should
	 * be inserted between tabs.
	 */
	public void addTab(View v) {
		if (tabViews == null)
			tabViews = new ArrayList<View>();
		tabViews.add(v);
		addView(v);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		// A touch in the bottom bar within sidePadding of either edge is taken by this layout and
		// never reaches a tab: with width 1080 and sidePadding 30, that means x < 30 or x > 1050.
		if (y > getHeight() - bottomTabHeight
				&& (x < sidePadding || x > getWidth() - sidePadding))
			return true;
		else
			return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean addViewInLayout(View child, int index,
			android.view.ViewGroup.LayoutParams params,
			boolean preventRequestLayout) {
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	public void attachViewToParent(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		super.attachViewToParent(child, index, params);
	}

	@Override
	public void detachViewFromParent(View child) {
		super.detachViewFromParent(child);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// The bar background and divider are drawn before the children, so the tabs paint over
		// them; the status-bar cover follows the children, so it hides the top of the content.
		if (bottomBackground != null) {
			bottomBackground.draw(canvas);
		}
		canvas.drawLine(0, getHeight() - bottomTabHeight, getWidth(),
				getHeight() - bottomTabHeight, bottomLinePaint);
		super.dispatchDraw(canvas);
		canvas.drawRect(0, 0, getRight(), statusBarHeight, statusBarPaint);
		// Cleared after one call, so each listener set fires once, at the end of the next complete
		// draw.
		if (onCompleteDrawListener != null) {
			onCompleteDrawListener.onCompleteDraw();
			onCompleteDrawListener = null;
		}
	}

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		// The layer is drawn right after the last tab, so it covers the content and the tabs
		// inside its band, while children added after the tabs paint over it.
		if (bottomLayerDrawable != null && tabViews != null
				&& child == tabViews.get(tabViews.size() - 1)) {
			bottomLayerDrawable.draw(canvas);
		}
		return more;
	}

	@SuppressLint("RtlHardcoded")
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The bar background fills the bottom bottomTabHeight rows, and the layer fills the
		// shadowUpHeight band just above them.
		bottomBackground.setBounds(0, getMeasuredHeight() - bottomTabHeight,
				getMeasuredWidth(), getMeasuredHeight());
		bottomLayerDrawable.setBounds(0, getMeasuredHeight() - bottomTabHeight
				- shadowUpHeight, getMeasuredWidth(), getMeasuredHeight()
				- bottomTabHeight);
		final int count = getChildCount();
		int tabCount = (tabViews == null ? 0 : tabViews.size());
		// Child index of the first tab. With no tabs, indexOfChild(null) returns -1, so neither of
		// the first two branches matches and every child takes the gravity path.
		int checkWidth = indexOfChild(getTab(0));
		final int parentLeft = getPaddingLeft();
		final int parentRight = right - left - getPaddingRight();
		final int parentTop = getPaddingTop();
		final int parentBottom = bottom - top - getPaddingBottom();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				if (i < checkWidth) {
					// 添加内容布局
					child.layout(0, 0, child.getMeasuredWidth(),
							child.getMeasuredHeight());
				} else if (i >= checkWidth && i < checkWidth + tabCount) {
					// 添加按钮布局
					int index = tabViews.indexOf(child);
					// Example: width 1080, 20dp = 60 px, and 4 tabs each 240 wide; the tab at
					// index 2 spans x 540 to 780, flush with the bottom.
					child.layout(Util.dipToPixel(getContext(), 20) + child.getMeasuredWidth() * index,
							getMeasuredHeight() - child.getMeasuredHeight(),
							Util.dipToPixel(getContext(), 20) +  child.getMeasuredWidth()
									* (index + 1), getMeasuredHeight());
				} else {
					final LayoutParams lp = (LayoutParams) child
							.getLayoutParams();
					final int width = child.getMeasuredWidth();
					final int height = child.getMeasuredHeight();
					int childLeft;
					int childTop;
					int gravity = lp.gravity;
					// -1 is FrameLayout's unspecified gravity, treated as top-start.
					if (gravity == -1) {
						gravity = Gravity.TOP | Gravity.START;
					}

					final int absoluteGravity;
					if (Build.VERSION.SDK_INT >= 17) {
						absoluteGravity = Gravity.getAbsoluteGravity(gravity,
								getLayoutDirection());
					} else {
						// Below API 17 start and end map to left and right; the vertical gravity
						// still applies.
						absoluteGravity = gravity;
					}
					// Vertical gravity comes from the raw value, since only the horizontal part
					// depends on the layout direction.
					final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

					switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
					case Gravity.CENTER_HORIZONTAL:
						// Example: parentLeft 0, parentRight 1080, width 200 gives 440, shifted by
						// leftMargin minus rightMargin.
						childLeft = (parentRight - parentLeft - width) / 2 + parentLeft
								+ lp.leftMargin - lp.rightMargin;
						break;
					case Gravity.RIGHT:
						childLeft = parentRight - width - lp.rightMargin;
						break;
					case Gravity.LEFT:
					default:
						childLeft = parentLeft + lp.leftMargin;
					}

					switch (verticalGravity) {
					case Gravity.TOP:
						childTop = parentTop + lp.topMargin;
						break;
					case Gravity.CENTER_VERTICAL:
						childTop = (parentBottom - parentTop - height) / 2 + parentTop
								+ lp.topMargin - lp.bottomMargin;
						break;
					case Gravity.BOTTOM:
						childTop = parentBottom - height - lp.bottomMargin;
						break;
					default:
						childTop = parentTop + lp.topMargin;
					}
					child.layout(childLeft, childTop, childLeft + width,
							childTop + height);
				}
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getChildCount();
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int tabCount = (tabViews == null ? 0 : tabViews.size());
		int checkWidth = indexOfChild(getTab(0));
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Content is placed at (0,0) with the height minus the bar, so it ends exactly where
			// the tab bar begins.
			if (i < checkWidth) {
				// 添加内容布局
				child.measure(MeasureSpec.makeMeasureSpec(parentWidth,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						parentHeight - bottomTabHeight, MeasureSpec.EXACTLY));
			} else if (i >= checkWidth && i < checkWidth + tabCount) {
				// 添加按钮布局
				child.measure(
						MeasureSpec.makeMeasureSpec(
								(parentWidth - Util.dipToPixel(getContext(), 40)) / tabCount, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(bottomTabHeight,
								MeasureSpec.EXACTLY));
			} else {
				// Uses measureChild, so these children's margins do not reduce the space they are
				// offered.
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
		// Always takes the sizes from the specs, whatever their mode.
		setMeasuredDimension(parentWidth, parentHeight);

	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	public void onThemeChanged(boolean night) {
		bottomBackground = ThemeManager.getInstance().getDrawable(
				R.drawable.bottombar_bg);
		bottomLayerDrawable = ThemeManager.getInstance().getDrawable(
				R.drawable.local_book_bottom_layer);
		shadowUpHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
		// New drawables have no bounds until the next layout, so the bounds are reapplied from the
		// current measured size.
		bottomBackground.setBounds(0, getMeasuredHeight() - bottomTabHeight,
				getMeasuredWidth(), getMeasuredHeight());
		bottomLayerDrawable.setBounds(0, getMeasuredHeight() - bottomTabHeight
				- shadowUpHeight, getMeasuredWidth(), getMeasuredHeight()
				- bottomTabHeight);
		// The cover colour is refreshed for the new theme.
		statusBarPaint.setColor(StatusBarHelper.getStatusBarCoverColor());
		
		invalidate();
	}
	
	public void setOnCompleteDrawListener(OnCompleteDrawListener listener) {
		this.onCompleteDrawListener = listener;
	}
	/**
	 * explain while blocked, child invalidations are ignored; unblocking schedules a redraw
	 */
	@Override
	public void setInvalidateBlocked(boolean block) {
		invalidateBlocked=block;
		// Child redraw requests made while blocked were dropped, so the first child (the content)
		// and this layout are invalidated on the next animation frame.
		if (!block) {
			if(this.getChildCount()>0)  
                ViewCompat.postInvalidateOnAnimation(this.getChildAt(0));  
			ViewCompat.postInvalidateOnAnimation(this);  
		}

	}
	
	/**
	 * 完成绘制监听器
	 *
	 */
	public interface OnCompleteDrawListener {
		/**
		 * Called from dispatchDraw after the children and the status-bar cover have been drawn.
		 */
		void onCompleteDraw();
	}
}

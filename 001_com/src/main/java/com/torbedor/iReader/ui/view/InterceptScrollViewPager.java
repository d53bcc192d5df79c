/*
 * A ViewPager whose horizontal paging can be suspended by a global flag read from APP, and which
 * shifts itself vertically through translationY. While the flag is off, intercepting is refused
 * and move events are swallowed. Every non-move event turns the flag back on, so a suspension
 * lasts only until the gesture ends. The vertical shift comes from three shared fields: mOffset,
 * mScroll and mIsCanSpread. setOffset, setScrollTo and setIsCanSpread update these fields, then
 * resetTranslationY applies them, and getOffset reports the same choice.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class InterceptScrollViewPager extends ViewPager {

	// 这个vp是否可以上滑
	private boolean mIsCanSpread = true;
	private float mOffset;
	private float mScroll;//滚动
	public int mScrollTag;

	public InterceptScrollViewPager(Context context) {
		super(context);
		init(context);
	}

	public InterceptScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// One pixel below 50dp. setScrollTo clamps mScroll to this value and treats reaching it as
		// the point where spreading becomes allowed again.
		mScrollTag = Util.dipToPixel(getResources(), 50) - 1;
	}

	@Override
	public boolean canScroll(View v, boolean checkV, int dx, int dy, int x) {
		// Returning false tells ViewPager that no child can scroll horizontally, so a drag that
		// starts over a horizontally scrollable child still pages.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// 不允许滑动时不拦截，抬起或取消后恢复
		if (!APP.getEnableScrollToRigh()) {
			// Down, up, cancel and pointer events all restore the flag; only moves within the
			// suspended gesture stay blocked.
			if (ev.getAction() != MotionEvent.ACTION_MOVE) {
				APP.setEnableScrollToRight(true);
			}
			return false;
		} else {
			// Exceptions from ViewPager's own interception are logged and treated as "not
			// intercepted".
			try {
				return super.onInterceptTouchEvent(ev);
			} catch (Throwable e) {
				LOG.e(e);
			}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// 不允许滑动时消费事件，抬起或取消后恢复
		if(!APP.getEnableScrollToRigh()){
			// While suspended, moves are consumed without paging. The closing ACTION_UP is still
			// handed to ViewPager so it receives the end of the gesture.
			if(ev.getAction() != MotionEvent.ACTION_MOVE){
				APP.setEnableScrollToRight(true);
				if(ev.getAction() == MotionEvent.ACTION_UP){
					return super.onTouchEvent(ev);
				}
			}
				return true;
		} else {
			try {
				return super.onTouchEvent(ev);
			} catch (Throwable e) {
				LOG.e(e);
			}
		}

		return false;
	}

	/**
	 * 设置是否可以查看详情
	 */
	public void setIsCanSpread(boolean isCanSpread) {
		mIsCanSpread = isCanSpread;
		// Allowing spread clears mScroll, so the translation then follows mOffset alone.
		if (mIsCanSpread) {
			mScroll = 0;
		}
		resetTranslationY();
	}

	/**
	 * 设置向上Y方向需要偏移的值
	 */
	public void setOffset(float offset) {
		mOffset = offset;
		// Only a positive offset is applied, and only while spread is allowed; otherwise the
		// current translation is left as it is, whereas resetTranslationY would zero it.
		if (mOffset > 0 && mIsCanSpread)
			setTranslationY(mOffset);
	}

	public void setScrollTo(float scroll) {
		// Clamped to [0, mScrollTag]: -5 becomes 0. On reaching the tag the same value is copied
		// into mOffset and spread is enabled, so the translation switches source but keeps its
		// size.
		mScroll = scroll;
		if (mScroll < 0)
			mScroll = 0;
		if (mScroll >= mScrollTag) {
			mScroll = mScrollTag;
			mOffset = mScrollTag;
			mIsCanSpread = true;
		}
		resetTranslationY();
	}

	public boolean isScrollTop() {
		// True only while spread is disabled and the scroll is still below the tag.
		return !mIsCanSpread && !(mScroll >= mScrollTag);
	}

	private void resetTranslationY() {
		// mOffset takes priority when spread is allowed; mScroll applies only while it is not;
		// anything else resets the view to its laid-out position.
		if (mOffset > 0 && mIsCanSpread) {
			setTranslationY(mOffset);
		} else if (mScroll > 0 && !mIsCanSpread) {
			setTranslationY(mScroll);
		} else {
			setTranslationY(0);
		}
	}

	/**
	 * 获取向上Y方向偏移的值
	 */
	public float getOffset() {
		// Same branch order as resetTranslationY, so this matches the translation that method
		// would apply.
		if (mOffset > 0 && mIsCanSpread) {
			return mOffset;
		} else if (mScroll > 0 && !mIsCanSpread) {
			return mScroll;
		} else {
			return 0;
		}
	}

	public float getScrollOffset() {
		// While spread is allowed, 0 is returned even if mScroll still holds a value.
		if (!mIsCanSpread) {
			return mScroll;
		} else {
			return 0;
		}
	}

	@Override
	public void attachViewToParent(View arg0, int arg1, ViewGroup.LayoutParams arg2) {
		// Re-declared public so code outside ViewGroup subclasses can attach, add and detach
		// pages; behaviour is only delegated.
		super.attachViewToParent(arg0, arg1, arg2);
	}

	@Override
	public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	public void detachViewFromParent(View child) {
		super.detachViewFromParent(child);
	}

	public boolean isCanSpread() {
		return mIsCanSpread;
	}
}

/*
 * Popup base that makes its window focusable and outside-touchable and sends key and touch events
 * on the content view to handleKey and the subclass's handleTouch. Each constructor hands the
 * content view to PopupWindow and then runs setupView, and each show method sets the window
 * focusable again before showing. handleKey dismisses on a menu or search key press and on a back
 * key release.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopWindow extends PopupWindow implements View.OnClickListener {


	/*监听popupWindow中的Key事件*/
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			handleKey(keyCode, event);
			return true;
		}
	};

	/*popupWindow的触摸事件交给handleTouch处理*/
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			handleTouch(v, event);
			return true;
		}
	};
	
	/**
	 * 设置PopupWindow参数
	 * @param contentView
	 */
	private void setupView(View contentView) {
		setFocusable(true);
		setOutsideTouchable(true);
		contentView.setOnKeyListener(keyListener);
		contentView.setOnTouchListener(touchListener);
		// Calls the update override below, which only sets focus flags on the window and content
		// view and does not call PopupWindow.update.
		update();
	}
	
	/**
	 * 用于初始化PopupWindow中的组件
	 */
	public abstract void initialize();
	
	/**
	 * 绑定popupWindow
	 * @param contentView
	 */
	public abstract void bindView(View contentView);


	/**
	 * Inflating with a null parent means the layout params of the layout's root element are not
	 * applied.
	 */
	public static View inflateView(Context context, int resId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(resId, null);
	}

	public BasePopWindow(View contentView) {
		// Defaults to full width, content height and a focusable window.
		super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setupView(contentView);
	}
	

	public BasePopWindow(View contentView, int width, int height) {
		super(contentView, width, height, true);
		setupView(contentView);
	}
	
	public BasePopWindow(View contentView, int width, int height, boolean focusble){
		super(contentView, width, height, focusble);
		setupView(contentView);
	}


	
	@Override
	public void onClick(View v) {
		
	}

	
	public void handleKey(int keyCode, KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				dismiss();
				break;
			}
			break;
		case KeyEvent.ACTION_UP:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				dismiss();
				break;
			}
		}
	}

	/**
	 * 处理PopWindow内容区域的触摸事件
	 *
	 * @param v
	 * @param event
	 */
	public abstract void handleTouch(View v, MotionEvent event);

	@Override
	public void dismiss() {
		super.dismiss();
	}

	public void showAtBottom(View view) {
		setFocusable(true);
		super.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}



	public void showAtY(View view, int y) {
		setFocusable(true);
		super.showAtLocation(view, Gravity.NO_GRAVITY, 0, y);
	}


	public int getContentHeight(){//得到popwindown 的高度，使用前必须先调用show方法，不然该值不正确！
		return getContentView().getHeight();
	}
	/**
	 * Only negative indexes count as invalid; there is no upper bound.
	 */
	public boolean isInvalidIndex(int index){
		if (index < 0)
			return true;
		return false;
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		setFocusable(true);
		super.showAsDropDown(anchor, xoff, yoff);
	}

    @Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		setFocusable(true);
		super.showAtLocation(parent, gravity, x, y);
	}

	@Override
	public void update() {
		setFocusable(true);
		getContentView().setFocusableInTouchMode(true);
		getContentView().setFocusable(true);
	}

	@Override
	public void showAsDropDown(View anchor) {
		setFocusable(true);
		super.showAsDropDown(anchor);
	}
}

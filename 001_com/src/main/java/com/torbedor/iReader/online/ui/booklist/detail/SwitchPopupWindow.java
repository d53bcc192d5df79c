/*
 * Shows two text options, open and close, and forwards a click on either to one
 * SwitchClickListener set by the caller. Every constructor calls bindView after the superclass
 * constructor, so both text views exist before any setter is used. handleTouch dismisses the popup
 * when a press lands outside its bounds.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.ui.view.widget.base.BasePopWindow;
import com.torbedor.read.edu.R;

/**
 * Popup with open and close switch options.
 */
public class SwitchPopupWindow extends BasePopWindow {
	

	private SwitchClickListener listener;
	private TextView openTextView;
	private TextView closeTextView;

    /**
     * The field is initialised before each constructor body runs, so it is already set when
     * bindView attaches it to both options; clicks before setIOnClickListener are dropped.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(SwitchPopupWindow.this.listener!=null){
				SwitchPopupWindow.this.listener.onClick(v);
			}
		}
	};



	public SwitchPopupWindow(View view) {
		super(view);
		bindView(view);
	}

	public SwitchPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		bindView(contentView);
	}

	public SwitchPopupWindow(View contentView, int width, int height,
			boolean isFocusable) {
		super(contentView, width, height, isFocusable);
		bindView(contentView);
	}

	public static SwitchClickListener getClickListener(SwitchPopupWindow popupWindow) {
		return popupWindow.listener;
	}

	@Override
	public void initialize() {

	}

	
	@Override
	public void bindView(View contentView) {
		openTextView = (TextView)contentView.findViewById(R.id.switch_open_tv);
		closeTextView = (TextView)contentView.findViewById(R.id.switch_close_tv);
		openTextView.setOnClickListener(clickListener);
		closeTextView.setOnClickListener(clickListener);
	}



	public TextView getCloseTv() {
		return closeTextView;
	}
	public TextView getOpenTv() {
		return openTextView;
	}
	/**
	 * Coordinates are relative to the popup; with a width of 300, x of 300 counts as inside and
	 * 301 as outside.
	 */
	public boolean isOutside(int x, int y) {
		if (y < 0 || x < 0 || y > this.getHeight() || x > this.getWidth()) {
			return true;
		}
		return false;
	}
	
	@Override
	public void handleTouch(View v, MotionEvent event) {
		if (!this.isShowing()) {
			return;
		}
		// Only the initial press is checked, and only while the popup is showing; moves and
		// releases never dismiss it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isOutside((int)event.getX(), (int)event.getY())) {
				dismiss();				
			}
		}
	}

	public void setCloseText(String string) {
		closeTextView.setText(string);
		
	}

	public void setIOnClickListener(SwitchClickListener listener) {
		this.listener = listener;
		
	}

	public void setOpenText(String string) {
		openTextView.setText(string);
		
	}

	public interface SwitchClickListener{
		public void onClick(View v);
	}
}

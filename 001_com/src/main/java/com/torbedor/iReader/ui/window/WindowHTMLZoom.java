package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.read.edu.R;

import app.core.CheckListener;

/**
 * Zoom panel of the HTML/CHM reader: zoom-out (tag -1) and zoom-in (tag 1) buttons and the
 * two-finger zoom switch. The listeners must be set before build().
 */
public class WindowHTMLZoom extends WindowBase {

	private View.OnClickListener zoomClickListener;
	private CheckListener checkListener;

	public WindowHTMLZoom(Context context) {
		super(context);
	}

	public WindowHTMLZoom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowHTMLZoom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void build(int display_style) {
		super.build(display_style);
		enableAnimation();
		ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.pop_read_zoom, null);
		View zoomOut = group.findViewById(R.id.zoom_out);
		zoomOut.setTag(-1);
		zoomOut.setOnClickListener(zoomClickListener);
		View zoomIn = group.findViewById(R.id.zoom_in);
		zoomIn.setTag(1);
		zoomIn.setOnClickListener(zoomClickListener);
		CheckBox twoFinger = (CheckBox) group.findViewById(R.id.zoom_two_finger);
		twoFinger.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
		twoFinger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (checkListener != null) {
					checkListener.onCheck(buttonView, isChecked);
				}
			}
		});
		addButtom(group);
	}

	public void setZoomClickListener(View.OnClickListener listener) {
		zoomClickListener = listener;
	}

	public void setListenerCheck(CheckListener listener) {
		checkListener = listener;
	}
}

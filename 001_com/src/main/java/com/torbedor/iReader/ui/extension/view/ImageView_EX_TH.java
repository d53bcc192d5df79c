/*
 * Keeps the background and image resource ids read from XML and applies each one through the
 * current skin. When the skin is not the default, each setter asks the theme for a replacement
 * drawable and otherwise falls back to the plain resource. setTheme reapplies both stored ids, so
 * calling it after a skin change refreshes the view.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class ImageView_EX_TH extends ImageView {

	private int backgroundResId;
	private int imageResId;

	public ImageView_EX_TH(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// If reading the attributes fails, the error is logged and both ids stay 0, so the two
		// setters below then change nothing.
		try {
			TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.r2);
			if (a.hasValue(3))
				backgroundResId = a.getResourceId(3, 0);
			if (a.hasValue(2))
				imageResId = a.getResourceId(2, 0);
			a.recycle();
		} catch (Exception e) {
			LOG.e(e);
		}
		setImageResource(imageResId);
		setBackgroundResource(backgroundResId);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// Zero is ignored, so an unset attribute neither clears the current background nor
		// overwrites the stored id.
		if (resid == 0)
			return;
		backgroundResId = resid;
		try {
			// A theme lookup that throws is swallowed, and control falls through to the plain
			// resource.
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				Drawable backgroundDrawable = APP.mITheme.theme(resid);
				if (backgroundDrawable != null) {
					setBackgroundDrawable(backgroundDrawable);
					return;
				}
			}
		} catch (Exception e) {
		}
		super.setBackgroundResource(resid);
	}

	@Override
	public void setImageResource(int resId) {
		if (resId == 0)
			return;
		imageResId = resId;
		try {
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				Drawable drawable = APP.mITheme.theme(resId);
				if (drawable != null) {
					super.setImageDrawable(drawable);
					return;
				}
			}
		} catch (Exception e) {
		}
		// Also reached when the theme has no replacement drawable.
		super.setImageResource(resId);
	}
	/**
	 * 设置主题
	 */
	public void setTheme() {
		setBackgroundResource(backgroundResId);
		setImageResource(imageResId);
	}
}
